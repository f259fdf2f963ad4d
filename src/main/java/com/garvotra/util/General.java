/*
 * Holds the working directory with a trailing separator, so a file name can be appended directly,
 * as Settings does.
 */
package com.garvotra.util;

import java.io.File;

public class General {

   /**
    * The program's working directory, ending in a separator.
    */
   public static String WORKING_DIR = System.getProperty("user.dir") + File.separator;
}
