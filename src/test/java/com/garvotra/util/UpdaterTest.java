/*
 * Tests for Updater: a valid zip is unpacked over the working directory, the update folder is
 * emptied and the given version is saved, while a corrupt zip changes nothing. handleLocalUpdate
 * is checked twice through the static General.WORKING_DIR: once on an empty folder, where it only
 * creates update/, and once on a prepared directory, where it applies the pending zip. Each test
 * builds a fresh directory with workingDir().
 */
package com.garvotra.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UpdaterTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   /** A working directory holding lib/a.txt ("old") and update/update.zip with a newer lib. */
   private File workingDir() throws Exception {
      File dir = tmp.newFolder();
      new File(dir, "resource/conf").mkdirs();
      new File(dir, "lib").mkdirs();
      new File(dir, "update").mkdirs();
      write(new File(dir, "lib/a.txt"), "old");
      ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "update/update.zip")));
      // The zip has no entry for lib/deep/, so extraction must create missing parent folders
      // itself; assertApplied checks this through lib/deep/b.txt.
      zip.putNextEntry(new ZipEntry("lib/"));
      zip.putNextEntry(new ZipEntry("lib/a.txt"));
      zip.write("new".getBytes(StandardCharsets.UTF_8));
      zip.putNextEntry(new ZipEntry("lib/deep/b.txt"));
      zip.write("b".getBytes(StandardCharsets.UTF_8));
      zip.close();
      return dir;
   }

   private static void write(File file, String text) throws Exception {
      Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
   }

   private static String read(File file) throws Exception {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
   }

   private static void assertApplied(File dir) throws Exception {
      assertEquals("new", read(new File(dir, "lib/a.txt")));
      assertEquals("b", read(new File(dir, "lib/deep/b.txt")));
      // An empty update folder shows that the zip was removed after being applied.
      assertEquals(0, new File(dir, "update").list().length);
   }

   @Test
   public void updateAppliesZipAndSavesVersion() throws Exception {
      File dir = workingDir();
      // The working directory ends with a separator, the same form the later test puts in
      // General.WORKING_DIR.
      new Updater().update(new File(dir, "update/update.zip"), dir.getPath() + File.separator, "2.0", false);

      assertApplied(dir);
      Properties saved = new Properties();
      saved.load(new FileInputStream(new File(dir, Updater.propertiesFilePath)));
      assertEquals("2.0", saved.getProperty("Version"));
   }

   @Test
   public void updateWithCorruptZipChangesNothing() throws Exception {
      File dir = workingDir();
      File zip = new File(dir, "update/update.zip");
      // Writing plain text over the zip makes it unreadable; the zip must stay, lib/a.txt must
      // keep "old", and no version file may appear.
      write(zip, "not a zip");
      new Updater().update(zip, dir.getPath() + File.separator, "2.0", false);

      assertTrue(zip.exists());
      assertEquals("old", read(new File(dir, "lib/a.txt")));
      assertFalse(new File(dir, Updater.propertiesFilePath).exists());
   }

   @Test
   public void handleLocalUpdateAppliesPendingZipOnly() throws Exception {
      File dir = workingDir();
      File zip = new File(dir, "update/update.zip");
      File empty = tmp.newFolder();
      // General.WORKING_DIR is static and shared, so this test changes it for any code that reads
      // it afterwards.
      General.WORKING_DIR = empty.getPath() + File.separator;
      new Updater().handleLocalUpdate();
      assertTrue(new File(empty, "update").isDirectory());
      assertFalse(new File(empty, "lib").exists());

      // A saved version of 1.5 is written first; the second run must then consume the zip and
      // apply it.
      write(new File(dir, Updater.propertiesFilePath), "Version=1.5\n");
      General.WORKING_DIR = dir.getPath() + File.separator;
      new Updater().handleLocalUpdate();
      assertFalse(zip.exists());
      assertApplied(dir);
   }
}
