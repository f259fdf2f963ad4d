/*
 * Keeps the schemas in a TreeMap keyed by name without regard to case, so getSchema("Item") finds
 * item, and a schema whose name differs from an existing one only by case replaces it.
 */
package com.garvotra.datamanager;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The Schema of each table of a DataManager, found by table name without regard to case.
 */
public class Schemas {

   private Map<String, Schema> schemas = new TreeMap<String, Schema>(String.CASE_INSENSITIVE_ORDER);

   public void addSchema(Schema schema) {
      schemas.put(schema.getName(), schema);
   }

   /**
    * Returns the table's Schema, or null for an unknown table.
    */
   public Schema getSchema(String table) {
      return schemas.get(table);
   }

   public Set<String> getTables() {
      // The key set is a live view of the map, sorted by name without regard to case.
      return schemas.keySet();
   }
}
