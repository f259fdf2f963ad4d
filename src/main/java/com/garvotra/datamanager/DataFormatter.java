package com.garvotra.datamanager;

import java.util.Map;

/**
 * Most datacontainers have set data formats that are difficult to push through
 * to a database program. A DataFormatter is the opportunity for the programmer
 * to modify data before it is persisted.
 */
public interface DataFormatter {


   /**
    * Receives one table's column-value map and returns the map to persist.
    */
   public Map tidyData(String table, Map<String, Object> data);
}
