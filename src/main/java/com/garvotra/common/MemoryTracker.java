/*
 * Samples heap usage every three seconds on its own thread and keeps the last ten samples for
 * averaging. The samples are stored as percentages of the maximum heap. Callers get the shared
 * instance through getInstance and must start it before reading, because run creates the sample
 * array.
 */
package com.garvotra.common;

import org.apache.log4j.Logger;

public class MemoryTracker extends Thread {

   public static Logger log = Logger.getLogger(MemoryTracker.class);

   float[] memorySamples = null;

   private static MemoryTracker memoryTracker = null;

   @Override
   public void run() {
      memorySamples = new float[10];
      for (int i = 0; i < memorySamples.length; i++) {
         memorySamples[i] = 0;
      }
      // An interrupt only cuts the current sleep short; sampling then continues without end.
      while(true){
         recordSample();
         try {
            Thread.sleep(3000);
         } catch (InterruptedException ie) {
            //do nothing
         }
      }
   }


   private void recordSample(){
      Runtime rt = Runtime.getRuntime();
      // Example: 256 MB reserved against a 1024 MB maximum records 25.0.
      float sample = (float)rt.totalMemory() / (float)rt.maxMemory() * 100;
      for (int i=0;i<memorySamples.length;i++){
         if (memorySamples[i] == 0){
            memorySamples[i] = sample;
            return;
         }
      }
      // Once all ten slots hold samples, the oldest at index 0 is dropped and the rest shift left,
      // so the newest always sits last.
      System.arraycopy(memorySamples, 1, memorySamples, 0, memorySamples.length - 1);
      memorySamples[memorySamples.length - 1] = sample;
   }

   public float getAverageMemoryUsage(){
      float totalSamples = 0;
      int numEntries = 0;
      for (int i=0;i<memorySamples.length;i++){
         // Zero marks an empty slot, so only recorded samples enter the average.
         if (memorySamples[i] != 0){
            totalSamples += memorySamples[i];
            numEntries++;
         }
      }
      return totalSamples/numEntries;
   }

   public void dumpSamples(){
      for (int i=0; i<memorySamples.length;i++){
         if (log.isDebugEnabled()){
            log.debug(i + ": " + memorySamples[i]);
         }
      }
   }


   public static MemoryTracker getInstance() {
      if (memoryTracker == null) {
         memoryTracker = new MemoryTracker();
      }
      return memoryTracker;
   }


}
