/*
 * Starts the tracker as a daemon, waits half a second, and checks that the average heap use lies
 * above 0 and at most 100 percent.
 */
package com.garvotra.common;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MemoryTrackerTest {

   @Test
   public void averageOfStartedTrackerIsAPercentage() throws Exception {
      MemoryTracker tracker = MemoryTracker.getInstance();
      tracker.setDaemon(true);
      tracker.start();
      // The wait gives the tracker thread time to run before its average is read.
      Thread.sleep(500);
      float average = tracker.getAverageMemoryUsage();
      assertTrue("average " + average, average > 0 && average <= 100);
      tracker.dumpSamples();
   }
}
