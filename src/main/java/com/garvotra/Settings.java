/*
 * Loads the program's properties lazily: the first getProperties call reads the file found at the
 * working directory followed by Updater.propertiesFilePath, and every later call returns that same
 * object.
 */
package com.garvotra;

import com.garvotra.util.General;
import com.garvotra.util.Updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

/**
 * The program's properties, loaded once from its working directory.
 */
public class Settings {

   private static Logger log = Logger.getLogger(Settings.class);

   /**
    * Stays null until the first getProperties call, which is what triggers the load.
    */
   private static Properties properties = null;

   public static Properties getProperties() {
      if (properties == null) {
         properties = new Properties();
         try (FileInputStream in = new FileInputStream(new File(General.WORKING_DIR + Updater.propertiesFilePath))) {
            properties.load(in);
         } catch (IOException e) {
            // After a read failure the empty or partly filled Properties is still returned, and
            // because it is no longer null the file is never read again.
            log.error("An error occurred while loading the properties file.  The error was: " + e.getMessage());
         }
      }
      return properties;
   }
}
