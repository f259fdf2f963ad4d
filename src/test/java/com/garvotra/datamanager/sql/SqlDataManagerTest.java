/*
 * Runs SqlDataManager against a fresh SQLite file for each test, holding item and category tables
 * with an auto-increment key, a NOT NULL name, a default and a foreign key. The test's own
 * connection checks what commit wrote. Together the tests cover filters before writing, schemas
 * read from metadata, refusal of unknown names, rollback of the whole commit, and driver loading
 * for the server databases.
 */
package com.garvotra.datamanager.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garvotra.datamanager.DataFormatter;
import com.garvotra.datamanager.DataManagerFactory;
import com.garvotra.datamanager.FormatFilter;
import com.garvotra.datamanager.RejectFilter;
import com.garvotra.datamanager.Schema;
import com.garvotra.scraper.ScrapingSession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SqlDataManagerTest {

   @Rule
   public TemporaryFolder tmp = new TemporaryFolder();

   private String file;
   private Connection con;
   private SqlDataManager dm;

   @Before
   public void setUp() throws Exception {
      // TemporaryFolder gives each test a new file and deletes it afterwards.
      file = tmp.newFile("test.db").getPath();
      con = DriverManager.getConnection("jdbc:sqlite:" + file);
      con.createStatement().execute("CREATE TABLE category (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(20))");
      con.createStatement().execute("CREATE TABLE item (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50) NOT NULL, "
              + "qty INTEGER DEFAULT 7, category_id INTEGER REFERENCES category(id))");
      // The tables exist before the manager is built, because it reads the schemas only once, on
      // first use.
      dm = DataManagerFactory.getSqliteDataManager(new ScrapingSession("test"), file, "", "");
   }

   @After
   public void tearDown() throws Exception {
      con.close();
   }

   /**
    * The rows set no id, so auto increment assigns it, and no category_id, so that column is left
    * out of the insert.
    */
   private static Map<String, Object> row(String name, Object qty) {
      Map<String, Object> data = new HashMap<String, Object>();
      data.put("name", name);
      data.put("qty", qty);
      return data;
   }

   private int count(String table) throws SQLException {
      ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM " + table);
      rs.next();
      return rs.getInt(1);
   }

   @Test
   public void commitWritesRowsAfterRejectAndFormatFilters() throws Exception {
      // "bad.*" matches "bad one" but not "good", so only the good row, upper-cased by the
      // formatter, is expected.
      RejectFilter.register(dm).addReject("item", "name", "bad.*");
      FormatFilter format = new FormatFilter(dm.getSchemas());
      format.addDataFormatter(new DataFormatter() {
         public Map tidyData(String table, Map<String, Object> data) {
            data.put("name", data.get("name").toString().toUpperCase());
            return data;
         }
      });
      dm.addDataFilter(format);
      dm.addData("item", row("bad one", "1"));
      // "ITEM" is accepted because the schema lookup ignores case.
      dm.addData("ITEM", row("good", "42"));
      dm.commit();

      ResultSet rs = con.createStatement().executeQuery("SELECT name, qty FROM item");
      assertTrue(rs.next());
      assertEquals("GOOD", rs.getString("name"));
      // The text "42" comes back as 42 because the schema converts it to INTEGER.
      assertEquals(42, rs.getInt("qty"));
      assertFalse(rs.next());
      // the tree is emptied by the commit
      dm.commit();
      // Still one row, so nothing was written twice.
      assertEquals(1, count("item"));
   }

   @Test
   public void schemaIsReadFromTheDatabase() {
      Schema item = dm.getSchemas().getSchema("Item");
      assertEquals(Types.INTEGER, item.getSqlType("qty"));
      assertEquals("id", item.getAutoIncrementColumn());
      assertEquals("[id]", item.getPrimaryKeyColumns().toString());
      assertEquals("1", item.getAttribute("id", Schema.PK_SEQUENCE));
      assertEquals("typeNoNulls", item.getAttribute("name", Schema.ISNULLABLE));
      // The column default "7" is expected back as the Integer 7.
      assertEquals(7, item.getDefaultValues().get("qty").getValue());
      String[] fk = item.getForeignKeys().iterator().next();
      // The array holds the local column, the referenced table and the referenced column, in that
      // order.
      assertEquals("category_id category id", fk[0] + " " + fk[1] + " " + fk[2]);
   }

   @Test
   public void unknownColumnOrTableThrows() {
      Map<String, Object> data = row("x", 1);
      data.put("colour", "red");
      try {
         dm.addData("item", data);
         fail("unknown column accepted");
      } catch (IllegalArgumentException expected) { }
      try {
         dm.addData("nothing", row("x", 1));
         fail("unknown table accepted");
      } catch (IllegalArgumentException expected) { }
   }

   @Test
   public void failingInsertRollsBackTheWholeCommit() throws Exception {
      Map<String, Object> category = new HashMap<String, Object>();
      category.put("name", "fruit");
      dm.addData("category", category);
      dm.addData("item", row("apple", 1));
      // The null name breaks NOT NULL on the third insert, after the category and apple rows have
      // been inserted.
      dm.addData("item", row(null, 2));
      try {
         dm.commit();
         fail("a NULL name was written");
      } catch (SQLException expected) { }
      // Both tables are empty, so the earlier inserts were undone with the failing one.
      assertEquals(0, count("category"));
      assertEquals(0, count("item"));
   }

   @Test
   public void serverDataManagersLoadTheirDrivers() {
      ScrapingSession session = new ScrapingSession("drivers");
      SqlDataManager[] managers = {
         DataManagerFactory.getMySqlDataManager(session, "localhost:1", "db", "u", "p", null),
         DataManagerFactory.getMsSqlDataManager(session, "localhost:1", "db", "u", "p", null),
         DataManagerFactory.getOracleDataManager(session, "localhost:1", "db", "u", "p", null),
         DataManagerFactory.getPostreSqlDataManager(session, "localhost:1", "db", "u", "p", null)};
      // Port 1 is expected to refuse the connection, so getSchemas must fail; the test requires
      // only that the failure does not say the JDBC driver could not be loaded, a message that
      // getSchemas passes on in its own.
      for (SqlDataManager manager : managers) {
         try {
            manager.getSchemas();
            fail("no server listens on port 1");
         } catch (IllegalStateException e) {
            assertFalse(e.getMessage(), e.getMessage().contains("Cannot load JDBC driver"));
         }
      }
      // PostgreSQL's query string reaches the driver, which checks sslmode before connecting
      try {
         DataManagerFactory.getPostreSqlDataManager(session, "localhost:1", "db", "u", "p", "sslmode=unknown").getSchemas();
         fail("no server listens on port 1");
      } catch (IllegalStateException e) {
         // Expects an error that names sslmode rather than a connection failure.
         assertTrue(e.getMessage(), e.getMessage().contains("sslmode"));
      }
   }
}
