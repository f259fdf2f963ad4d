/*
 * Applies a downloaded update archive to an installation directory and records the new version in
 * the screen-scraper properties file. update() unzips the archive, deletes it, copies the contents
 * of the "update" subdirectory over the working directory, recreates that subdirectory empty and
 * saves the "Version" property. It runs either in-process through handleLocalUpdate() or in a
 * separate JVM that launchUpdater() starts with main() as the entry point, which also shows a
 * status dialog and ends the JVM when done. load(), save() and getProperties() share the static
 * WORKING_DIR, properties and unreadable fields, so WORKING_DIR must be set before the properties
 * are first read.
 */
package com.garvotra.util;

import com.garvotra.Settings;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.apache.tools.ant.types.Path;

public class Updater
{
    // log4j logger
    public static Logger log = Logger.getLogger(Updater.class);

    public static final String UPDATE_DIRECTORY = "update";
    public static final String UPDATE_FILE = "update.zip";
    /**
     * Prefix for the properties path in load() and save(); update() sets it before its first
     * getProperties() call.
     */
    private static String WORKING_DIR = null;

    private static Properties properties=null;
    // set when the properties file exists but could not be read, so that save() doesn't overwrite it
    private static boolean unreadable = false;
    public static String propertiesFilePath = "resource/conf/screen-scraper.properties";

    public void update(File updateFile, String workingDir, String versionNumber, boolean isStandAlone)
    {
        // bring up the message dialog
        if (isStandAlone)
        {
            // JDialog is non-modal by default, so the constructor returns and the update continues
            // while the dialog stays on screen until System.exit ends the JVM.
            new UpdaterMessageDialog();
            // sleep for 10 seconds before touching any files
            try { Thread.sleep(10000); } catch (Exception e){}
        }
        System.out.println("Performing the update.");
        try
        {
            System.out.println("Update file: " + updateFile.getCanonicalPath());
        }
        catch (Exception e)
        { }
        System.out.println("Working dir: " + workingDir);
        System.out.println("Version number: " + versionNumber);

        // Paths are built by plain concatenation, so workingDir must end with a separator:
        // "/opt/app/" gives "/opt/app/update", but "/opt/app" would give "/opt/appupdate".
        WORKING_DIR = workingDir;

        // unzip the file
        try
        {
            System.out.println("Unzipping the file.");
            FileUtils.unzipFile(updateFile);
            System.out.println("Done unzipping the file.");
        }
        catch (IOException ioe)
        {
            System.err.println("Error: " + ioe.getMessage());
            // leave the zip, the files and the version number as they are
            if (isStandAlone)
            {
                // Status 1 tells the spawning side that the update failed; in-process callers only
                // get the early return.
                System.exit(1);
            }
            return;
        }

        // delete the zip file
        System.out.println("Deleting the file.");
        FileUtils.deleteFile(updateFile);
        System.out.println("Done deleting the file.");

        // copy the unzipped contents of the update directory to the main directory
        System.out.println("Copying the contents of the update dir.");
        FileUtils.copyDir(new File(workingDir + UPDATE_DIRECTORY), new File(workingDir));
        System.out.println("Done copying the contents of the update dir.");

        // remove the update directory and all its contents
        File updateDir = new File(workingDir + UPDATE_DIRECTORY);
        FileUtils.deleteDir(updateDir);

        // recreate the update directory for future updates
        updateDir.mkdir();

        // update the version number in the properties file
        getProperties().setProperty("Version", versionNumber);
        save();

        // exit
        if (isStandAlone)
        {
            System.exit(0);
        }
    }

    public static void launchUpdater(File updateFile, String workingDir, String versionNumber)
    {
        JavaLauncher updaterLauncher = new JavaLauncher();

        updaterLauncher.setClassname("com.garvotra.util.Updater");
        updaterLauncher.setFork(true);

        Path classpath = new Path(updaterLauncher.getProject());
        // The updater runs from updater.jar in the working directory.
        classpath.setPath(workingDir + "updater.jar");
        updaterLauncher.setClasspath(classpath);
		System.out.println("Classpath: " + classpath);

        updaterLauncher.setDir(new File("."));
        try
        {
            // Each value is quoted so that paths containing spaces arrive in main() as exactly one
            // argument each, in the order main() reads them.
            updaterLauncher.setArgs("\"" + updateFile.getCanonicalPath() + "\" " +
                                    "\"" + workingDir + "\" " +
                                    "\"" + versionNumber + "\" ");
        }
        catch (Exception e)
        {
            System.err.println("Exception: " + e.getMessage());
        }

        updaterLauncher.setSpawn(true);
        updaterLauncher.setNewenvironment(true);

        updaterLauncher.execute();
    }


    public static void load()
    {
        // try to load the properties
        try
        {
            // A new Properties object is assigned before reading, so even after a failed load
            // properties is non-null and getProperties() does not retry.
            properties = new Properties();
            unreadable = false;
            try (FileInputStream in = new FileInputStream(new File(WORKING_DIR + propertiesFilePath)))
            {
                properties.load(in);
            }
        }
        catch (Exception e)
        {
            // A missing file is not treated as unreadable, so save() may create it; a file that
            // exists but fails to load is protected from being replaced by possibly partial
            // contents.
            unreadable = new File(WORKING_DIR + propertiesFilePath).exists();
            log.error("An error occurred while loading the properties file.  The error was: " + e.getMessage());
        }
    }


    public static void save()
    {
        if (unreadable)
        {
            log.error("The properties file could not be read, so it is not saved.");
            return;
        }
        try (FileOutputStream out = new FileOutputStream(new File(WORKING_DIR + propertiesFilePath)))
        {
            // Failures are only logged, so callers such as update() carry on whether or not the
            // version was written.
            properties.store(out, "This file is manipulated by screen-scraper. Edit it manually at your own risk!");
        }
        catch (Exception e)
        {
            log.error("An error occurred while saving the properties file.  The error was: " + e.getMessage());
        }
    }


    public static Properties getProperties()
    {
        if (properties == null)
        {
            load();
        }

        return properties;
    }


    /**
     * Non-static inner class, so it needs an Updater instance, which update() provides.
     */
    private class UpdaterMessageDialog extends JDialog
    {
        private JLabel lblStatus = null;

        public UpdaterMessageDialog()
        {
            // initialize fields
            lblStatus = new JLabel("Installing the update. Please don't launch screen-scraper until " +
                                   "this message disappears.", SwingConstants.CENTER);
            lblStatus.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));

            // set up the dialog
            setSize(new Dimension(300, 125));
            setResizable(false);
            setTitle("Installing update...");
            getContentPane().add(lblStatus);
            // pack() resizes the dialog to its preferred size, and that packed size is what
            // getCenteredPoint uses below.
            pack();
            setVisible(true);

            // center the dialog
            setLocation(Updater.getCenteredPoint(this));
        }//constructor

    }//end inner class

    
    public static Point getCenteredPoint(Component component)
    {
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension dialogSize = component.getSize();

        // Integer division centres the component, e.g. a 1920x1080 screen and a 400x100 dialog
        // give (760, 490); a component larger than the screen gets negative coordinates.
        return new Point((screenSize.width - dialogSize.width) / 2,
                         (screenSize.height - dialogSize.height) / 2);
    }

	
    public void handleLocalUpdate()
    {
        File updateFile = new File(General.WORKING_DIR + UPDATE_DIRECTORY + File.separator + UPDATE_FILE);

        // make sure the update directory exists
        File updateDirectory = new File(General.WORKING_DIR + UPDATE_DIRECTORY);
        // Created on every call so the directory is there for later downloads even when no update
        // is pending.
        updateDirectory.mkdir();

        // no updates available
        if (!updateFile.exists())
        {
            return;
        }

        // Passes the Version already read through Settings, so the stored version number is
        // written back with that value.
        update(updateFile, General.WORKING_DIR, Settings.getProperties().getProperty("Version"), false);
    }	
    	


    public static void main(String[] argv)
    {
        // the full path to the update file
        String updateFileName = argv[0];

        // the working directory
        String workingDir = argv[1];

        // the version number
        String versionNumber = argv[2];

        // configure log4j from the working directory
        PropertyConfigurator.configure(workingDir + "resource/conf/log4j.properties");

        // handle the update
        Updater updater = new Updater();
        // argv must hold at least three values or the reads above throw; standalone mode shows the
        // dialog and calls System.exit.
        updater.update(new File(updateFileName), workingDir, versionNumber, true);
    }	
	
}
