/*
 * Creates a product table in the SQLite file named by the first argument, starts the memory
 * tracker as a daemon thread and builds an SQLite data manager over the same file. A reject filter
 * and a formatting filter are attached before any row is added, so all three rows pass through
 * them at commit. The table is then read back over the example's own JDBC connection in id order,
 * and the tracker's average is printed last.
 */
import com.garvotra.common.MemoryTracker;
import com.garvotra.datamanager.DataFormatter;
import com.garvotra.datamanager.DataManagerFactory;
import com.garvotra.datamanager.FormatFilter;
import com.garvotra.datamanager.RejectFilter;
import com.garvotra.datamanager.sql.SqlDataManager;
import com.garvotra.scraper.ScrapingSession;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.BasicConfigurator;

/**
 * Stores a few rows in an SQLite file through a data manager, with a RejectFilter and a
 * FormatFilter, then prints what the table holds and the average heap use.
 * Run: java -cp target/updater.jar example/Example.java example.db
 */
public class Example {

   public static void main(String[] args) throws Exception {
      BasicConfigurator.configure();
      String file = args[0];
      // The table must exist before the data manager first reads its schemas, which happens by the
      // getSchemas call below at the latest; SqlDataManager reads them only once, so a table
      // created after that would be unknown to it.
      Connection con = DriverManager.getConnection("jdbc:sqlite:" + file);
      con.createStatement().execute("CREATE TABLE IF NOT EXISTS product (id INTEGER PRIMARY KEY AUTOINCREMENT, name VARCHAR(50), price INTEGER)");

      MemoryTracker tracker = MemoryTracker.getInstance();
      // As a daemon the tracker thread does not keep the JVM running once main returns.
      tracker.setDaemon(true);
      tracker.start();

      SqlDataManager dm = DataManagerFactory.getSqliteDataManager(new ScrapingSession("example"), file, "", "");
      // The (?i) flag makes the regex case-insensitive, so it matches any name containing "test",
      // such as "test item".
      RejectFilter.register(dm).addReject("product", "name", "(?i).*test.*");
      FormatFilter format = new FormatFilter(dm.getSchemas());
      format.addDataFormatter(new DataFormatter() {
         public Map tidyData(String table, Map<String, Object> data) {
            // Trims and upper-cases the name, so " apple " becomes "APPLE"; every row below sets a
            // name, which this call needs.
            data.put("name", data.get("name").toString().trim().toUpperCase());
            return data;
         }
      });
      dm.addDataFilter(format);

      // Prices are given as text; addData converts each value through the table's schema, so "3"
      // is stored as an INTEGER.
      String[][] rows = {{" apple ", "3"}, {"test item", "0"}, {"pear", "5"}};
      for (String[] row : rows) {
         Map<String, Object> data = new HashMap<String, Object>();
         data.put("name", row[0]);
         data.put("price", row[1]);
         dm.addData("product", data);
      }
      // Nothing reaches the table before commit, which runs the filters and then inserts what is
      // left.
      dm.commit();

      ResultSet rs = con.createStatement().executeQuery("SELECT id, name, price FROM product ORDER BY id");
      while (rs.next()) {
         System.out.println(rs.getInt("id") + " " + rs.getString("name") + " " + rs.getInt("price"));
      }
      con.close();
      // Gives the tracker thread a little more time to run before its average is read.
      Thread.sleep(100);
      System.out.println("Average heap reserved: " + tracker.getAverageMemoryUsage() + "%");
   }
}
