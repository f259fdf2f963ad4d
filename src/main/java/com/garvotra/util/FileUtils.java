/*
 * Static file helpers that unzip an archive beside itself, copy a folder tree, and delete a file
 * or a whole folder tree. Copying logs and skips a file it cannot copy, and neither delete reports
 * a failure.
 */
package com.garvotra.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.log4j.Logger;

public class FileUtils {

   private static Logger log = Logger.getLogger(FileUtils.class);

   /**
    * Extracts the zip, folders included, into the folder that holds it.
    */
   public static void unzipFile(File file) throws IOException {
      // Using the absolute path means a bare name such as "a.zip" still has a parent folder;
      // without it, getParentFile would be null.
      File dir = file.getAbsoluteFile().getParentFile();
      ZipFile zip = new ZipFile(file);
      try {
         Enumeration<? extends ZipEntry> entries = zip.entries();
         while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            // Entry names keep their folders, so "lib/a.jar" is written to lib/a.jar under dir.
            File target = new File(dir, entry.getName());
            if (entry.isDirectory()) {
               target.mkdirs();
            } else {
               // Parent folders are made first, because a file's entry can come before its
               // folder's entry, or have none.
               target.getParentFile().mkdirs();
               InputStream in = zip.getInputStream(entry);
               Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
               in.close();
            }
         }
      } finally {
         zip.close();
      }
   }

   public static void deleteFile(File file) {
      file.delete();
   }

   /**
    * Copies what from holds into to, recursively, replacing files. A file that cannot be copied
    * is logged and skipped.
    */
   public static void copyDir(File from, File to) {
      to.mkdirs();
      // from must be a readable folder, since listFiles returns null otherwise.
      for (File source : from.listFiles()) {
         File target = new File(to, source.getName());
         if (source.isDirectory()) {
            // The recursive call's mkdirs creates the target subfolder.
            copyDir(source, target);
         } else {
            try {
               Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            } catch (IOException e) {
               log.error("Could not copy " + source + " to " + target + ": " + e.getMessage());
            }
         }
      }
   }

   /**
    * Removes a folder and all it holds.
    */
   public static void deleteDir(File dir) {
      // listFiles is null for a plain file, which ends the recursion; a folder's contents are
      // removed before the folder, since File.delete fails on a non-empty folder.
      File[] files = dir.listFiles();
      if (files != null) {
         for (File file : files) {
            deleteDir(file);
         }
      }
      dir.delete();
   }
}
