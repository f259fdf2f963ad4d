/*
 * Declares what a data manager offers: schemas to look up tables and columns, filters to run at
 * commit, rows added one at a time, and a commit that filters and writes them. Rows are held in
 * memory until commit.
 */
package com.garvotra.datamanager;

import java.sql.SQLException;
import java.util.Map;

/**
 * Collects rows for the tables of a database and writes them on commit, after running its
 * DataFilters on them.
 */
public interface DataManager {

   public Schemas getSchemas();

   /**
    * Registers a filter; commit runs the filters in the order they were added.
    */
   public void addDataFilter(DataFilter filter);

   /**
    * Adds one row for a table. Each key of the map must be a column of the table.
    */
   public void addData(String table, Map<String, Object> data);

   /**
    * Runs the filters, then writes the rows that remain in one transaction.
    */
   public void commit() throws SQLException;
}
