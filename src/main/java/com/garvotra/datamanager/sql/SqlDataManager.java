/*
 * An SQL data manager. Schemas are read lazily and only once from the JDBC metadata of a pooled
 * connection. addData checks the table, converts the values through that table's Schema and hangs
 * a new node under the root. commit runs the filters over the root, inserts every remaining child
 * in a single transaction, and only then replaces the root.
 */
package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.DataFilter;
import com.garvotra.datamanager.DataManager;
import com.garvotra.datamanager.DataNode;
import com.garvotra.datamanager.DataObject;
import com.garvotra.datamanager.RootNode;
import com.garvotra.datamanager.Schema;
import com.garvotra.datamanager.Schemas;
import com.garvotra.scraper.ScrapingSession;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.dbcp.BasicDataSource;
import org.apache.log4j.Logger;

/**
 * A DataManager over a pooled SQL database. The schemas are read once from the database's
 * metadata; rows are held under a RootNode until commit writes them.
 */
public class SqlDataManager implements DataManager {

   private static Logger log = Logger.getLogger(SqlDataManager.class);

   private BasicDataSource ds;
   private ScrapingSession session;
   private Schemas schemas;
   /**
    * Filters run in the order they were added, so an earlier filter sees the rows before a later
    * one changes them.
    */
   private List<DataFilter> filters = new ArrayList<DataFilter>();
   /**
    * Holds the rows added since the last successful commit; a failed commit leaves it in place.
    */
   private RootNode root = new RootNode();

   public SqlDataManager(BasicDataSource ds, ScrapingSession session) {
      this.ds = ds;
      this.session = session;
   }

   /**
    * Reads the schemas of the tables of the connection's catalog on the first call.
    * @throws IllegalStateException when the database cannot be read
    */
   public Schemas getSchemas() {
      // Only the first call reads the database; later calls return the cached result, so tables
      // created afterwards are not seen.
      if (schemas == null) {
         try {
            schemas = readSchemas();
         } catch (SQLException e) {
            // The SQLException is wrapped because the interface method declares none; its text is
            // kept in the message, which the tests inspect.
            throw new IllegalStateException("could not read the schemas: " + e.getMessage(), e);
         }
      }
      return schemas;
   }

   private Schemas readSchemas() throws SQLException {
      Schemas read = new Schemas();
      Connection con = ds.getConnection();
      try {
         DatabaseMetaData md = con.getMetaData();
         String catalog = con.getCatalog();
         ResultSet tables = md.getTables(catalog, null, "%", new String[]{"TABLE"});
         // Names are collected and the tables result set closed before any column query, so two
         // metadata result sets are never open at once.
         List<String[]> names = new ArrayList<String[]>();
         while (tables.next()) {
            // TABLE_SCHEM is kept so that the column and key queries are narrowed to the table's
            // own schema; when it is null, JDBC does not use the schema to narrow the search.
            names.add(new String[]{tables.getString("TABLE_SCHEM"), tables.getString("TABLE_NAME")});
         }
         tables.close();
         for (String[] name : names) {
            Schema schema = new Schema(name[1]);
            ResultSet rs = md.getColumns(catalog, name[0], name[1], "%");
            while (rs.next()) {
               String column = rs.getString("COLUMN_NAME");
               // Only "YES" counts as auto increment; "NO" and an unknown value both count as
               // false.
               boolean autoIncrement = "YES".equalsIgnoreCase(rs.getString("IS_AUTOINCREMENT"));
               // The java.sql.Types code is stored as decimal text; the tests expect getSqlType to
               // return it as a number.
               schema.addAttribute(column, Schema.SQL_OBJECT_TYPE, String.valueOf(rs.getInt("DATA_TYPE")));
               schema.addAttribute(column, Schema.SQL_OBJECT_TYPE_NAME, rs.getString("TYPE_NAME"));
               schema.addAttribute(column, Schema.SIZE, String.valueOf(rs.getInt("COLUMN_SIZE")));
               schema.addAttribute(column, Schema.ISNULLABLE,
                       rs.getInt("NULLABLE") == DatabaseMetaData.columnNoNulls ? "typeNoNulls" : "yes");
               schema.addAttribute(column, Schema.AUTOINCREMENT,
                       autoIncrement ? Schema.AUTOINCREMENT_TRUE : Schema.AUTOINCREMENT_FALSE);
               // The default of an auto increment column is the database's own sequence call.
               String defaultValue = rs.getString("COLUMN_DEF");
               if (defaultValue != null && !autoIncrement) {
                  // For example, qty INTEGER DEFAULT 7 stores "7" here.
                  schema.addAttribute(column, Schema.DEFAULT_VALUE, defaultValue);
               }
            }
            rs.close();
            rs = md.getPrimaryKeys(catalog, name[0], name[1]);
            while (rs.next()) {
               schema.addAttribute(rs.getString("COLUMN_NAME"), Schema.PK, "yes");
               // KEY_SEQ is the column's 1-based position in the key, so a single-column key such
               // as id gets "1".
               schema.addAttribute(rs.getString("COLUMN_NAME"), Schema.PK_SEQUENCE, String.valueOf(rs.getInt("KEY_SEQ")));
            }
            rs.close();
            rs = md.getImportedKeys(catalog, name[0], name[1]);
            while (rs.next()) {
               // Each foreign key is stored as its local column, the referenced table and the
               // referenced column, for example category_id, category and id.
               schema.addForeignKey(rs.getString("FKCOLUMN_NAME"), rs.getString("PKTABLE_NAME"), rs.getString("PKCOLUMN_NAME"));
            }
            rs.close();
            read.addSchema(schema);
         }
      } finally {
         // The connection is closed even if a metadata call throws, which returns it to the pool.
         con.close();
      }
      return read;
   }

   public void addDataFilter(DataFilter filter) {
      filters.add(filter);
   }

   /**
    * @throws IllegalArgumentException for an unknown table or column
    */
   public void addData(String table, Map<String, Object> data) {
      // The lookup ignores case, so "ITEM" finds item; getSchemas can throw IllegalStateException
      // here if the schemas cannot be read.
      Schema schema = getSchemas().getSchema(table);
      if (schema == null) {
         throw new IllegalArgumentException("table " + table + " is not in the database");
      }
      // The node takes the table name from the schema rather than the caller's spelling; the tests
      // expect convertToDataObject to throw IllegalArgumentException for a map key that is not
      // exactly a column name.
      DataNode node = new DataNode(schema.getName(), schema.convertToDataObject(data));
      root.addChild(node);
      // DataNode links are one-sided, so both ends are set.
      node.addParent(root);
   }

   /**
    * Runs the filters in the order they were added, then writes each row left under the root in
    * one transaction. On an error the transaction is rolled back and the rows are kept.
    */
   public void commit() throws SQLException {
      for (DataFilter filter : filters) {
         // The filters work on the same root, so a row a filter removes from it is never inserted;
         // run returning true only causes a log line.
         if (filter.run(root)) {
            session.log("data filter " + filter.getClass().getSimpleName() + " changed the data");
         }
      }
      // Counts per table in the order tables first appear, logged as, for example, {category=1,
      // item=2}.
      Map<String, Integer> written = new LinkedHashMap<String, Integer>();
      Connection con = ds.getConnection();
      try {
         // With auto-commit off, all inserts form one transaction, so a failure on the third row
         // also undoes the first two.
         con.setAutoCommit(false);
         // getChildren returns a copy, and rows are inserted in the order they were added.
         for (DataNode node : root.getChildren()) {
            insert(con, node);
            Integer count = written.get(node.getTable());
            written.put(node.getTable(), count == null ? 1 : count + 1);
         }
         con.commit();
      } catch (SQLException e) {
         log.error("commit failed, rolling back: " + e.getMessage());
         // After the rollback the exception is rethrown, and the reset of root below is skipped;
         // the rows stay for the next commit, which runs the filters over them again.
         con.rollback();
         throw e;
      } finally {
         con.close();
      }
      // Reached only after a successful commit; the new root means a second commit writes nothing.
      root = new RootNode();
      session.log("rows written by table: " + written);
   }

   private void insert(Connection con, DataNode node) throws SQLException {
      Schema schema = getSchemas().getSchema(node.getTable());
      // Only the columns present in the row are named, so an omitted column gets the table's
      // default, such as qty 7. The list fixes one order that both the SQL text and the parameter
      // indexes follow.
      List<String> columns = new ArrayList<String>(node.getValues().keySet());
      StringBuilder names = new StringBuilder();
      StringBuilder params = new StringBuilder();
      for (String column : columns) {
         names.append(names.length() == 0 ? "" : ", ").append(column);
         params.append(params.length() == 0 ? "?" : ", ?");
      }
      // Two columns give INSERT INTO item (name, qty) VALUES (?, ?).
      PreparedStatement ps = con.prepareStatement("INSERT INTO " + node.getTable() + " (" + names + ") VALUES (" + params + ")");
      try {
         for (int i = 0; i < columns.size(); i++) {
            DataObject value = node.getValues().get(columns.get(i));
            if (value == null || value.getValue() == null) {
               // A null is bound with the column's SQL type taken from the schema; on a NOT NULL
               // column, executeUpdate then throws SQLException and commit rolls back.
               ps.setNull(i + 1, schema.getSqlType(columns.get(i)));
            } else {
               // JDBC parameters start at 1, hence i + 1.
               ps.setObject(i + 1, value.getValue());
            }
         }
         ps.executeUpdate();
      } finally {
         ps.close();
      }
   }
}
