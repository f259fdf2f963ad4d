/*
 * The constructor creates and initializes a fresh Ant Project and attaches it, which the Java task
 * needs before it can be configured and executed.
 */
package com.garvotra.util;

import org.apache.tools.ant.Project;
import org.apache.tools.ant.taskdefs.Java;

/**
 * Ant's Java task with an Ant Project of its own, so that it runs outside an Ant build.
 */
public class JavaLauncher extends Java {

   public JavaLauncher() {
      Project project = new Project();
      project.init();
      setProject(project);
   }
}
