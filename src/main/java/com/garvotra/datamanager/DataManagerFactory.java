/*
 * Builds SqlDataManager instances backed by a DBCP BasicDataSource pool for MySQL, SQL Server via
 * jTDS, Oracle, SQLite and PostgreSQL. Each public factory turns its host, database and optional
 * query string into a JDBC URL with getSqlConnectionPath. It then passes that URL, the matching
 * driver class and the credentials to initDataSource. Finally it wraps the resulting pool together
 * with the scraping session.
 */
package com.garvotra.datamanager;

import com.garvotra.datamanager.sql.SqlDataManager;
import com.garvotra.scraper.ScrapingSession;

import org.apache.commons.dbcp.BasicDataSource;

public class DataManagerFactory {
   public static final String MYSQL = "MySql";
   public static final String MYSQLDRIVER = "com.mysql.jdbc.Driver";
   public static final String MSSQL = "MsSql"; 
   public static final String MSSQLDRIVER = "net.sourceforge.jtds.jdbc.Driver";
   public static final String ORACLE = "Oracle"; 
   public static final String ORACLEDRIVER = "oracle.jdbc.driver.OracleDriver";
   public static final String SQLITE = "SqLite";
   public static final String SQLITEDRIVER = "org.sqlite.JDBC";
   public static final String POSTGRESQL = "PostgreSql";
   public static final String POSTGRESQLDRIVER = "org.postgresql.Driver";

   /**
    * Default MySQL query string, applied by getMySqlDataManager when the caller passes a null
    * query string.
    */
   public static final String UTF8ENCODING = "useUnicode=true&characterEncoding=utf-8";
   public static final String LATIN1ENCODING = "useUnicode=true&characterEncoding=latin1";

   public static final String USERNAME = "databaseUsername";
   public static final String PASSWORD = "databasePassword";
   public static final String DATABASE = "databaseName";
   public static final String DRIVER = "databaseDriver";
   public static final String PATH = "databasePath";
   public static final String ENCODING = "databaseEncoding";

   private static String getSqlConnectionPath(String type, String hostpath, String database, String queryString) {
      // A hostpath that already starts with "jdbc" is treated as a complete URL and returned
      // unchanged, ignoring type, database and query string.
      if (hostpath.startsWith("jdbc")) return hostpath;
      String url = "";
      // A non-blank query string gets a leading "?"; only MySQL, SQL Server and PostgreSQL append
      // it, while Oracle and SQLite ignore it.
      if (queryString != null && !queryString.trim().equals("")) {
         queryString = "?"+queryString;
      } else {
         queryString = "";
      }
      if (type.equals(MYSQL)) {
         url = "jdbc:mysql://" + hostpath + "/" + database + queryString;
      } else if (type.equals(MSSQL)) {
         url = "jdbc:jtds:sqlserver://" + hostpath + "/" + database + queryString;
      } else if (type.equals(ORACLE)) {
         // Oracle thin syntax puts the database after a colon, so "host:1521" and "ORCL" give
         // "jdbc:oracle:thin:@host:1521:ORCL".
         url = "jdbc:oracle:thin:@" + hostpath + ":" + database;
      } else if (type.equals(SQLITE)) {
         url = "jdbc:sqlite:" + hostpath;
      } else if (type.equals(POSTGRESQL)){
         url = "jdbc:postgresql://" + hostpath + "/" + database + queryString;
      }
      return url;
   }

   /**
    * max becomes the pool's limit on simultaneously active connections.
    */
   private static BasicDataSource initDataSource(String driver, String username, String password, String url, int max) {
      BasicDataSource ds = new BasicDataSource();
      ds.setDriverClassName(driver);
      ds.setUsername(username);
      ds.setPassword(password);
      ds.setUrl(url);
      ds.setMaxActive(max);
      return ds;
   }

   public static SqlDataManager getMsSqlDataManager(ScrapingSession session, String path, String database, String username, String password,
           String queryString) {
      String jdbcPath = getSqlConnectionPath(MSSQL, path, database, queryString);
      BasicDataSource ds = initDataSource(MSSQLDRIVER, username, password, jdbcPath, 100);
      return new SqlDataManager(ds, session);
   }

   public static SqlDataManager getMySqlDataManager(ScrapingSession session, String path, String database, String username,
           String password, String queryString) {
      String qs;
      // Only null triggers the UTF-8 default; an empty or blank string is kept and produces a URL
      // with no query string.
      if (queryString == null){
         qs = DataManagerFactory.UTF8ENCODING;
      } else {
         qs = queryString;
      }
      String jdbcPath = getSqlConnectionPath(MYSQL, path, database, qs);
      BasicDataSource ds = initDataSource(MYSQLDRIVER, username, password, jdbcPath, 100);
      return new SqlDataManager(ds, session);
   }

   public static SqlDataManager getOracleDataManager(ScrapingSession session, String path, String database, String username, String password,
           String queryString) {
      String jdbcPath = getSqlConnectionPath(ORACLE, path, database, queryString);
      BasicDataSource ds = initDataSource(ORACLEDRIVER, username, password, jdbcPath, 100);
      return new SqlDataManager(ds, session);
   }

   public static SqlDataManager getPostreSqlDataManager(ScrapingSession session, String path, String database, String username, String password, String queryString){
      String jdbcPath = getSqlConnectionPath(POSTGRESQL, path, database, queryString);
      BasicDataSource ds = initDataSource(POSTGRESQLDRIVER, username, password, jdbcPath, 100);
      return new SqlDataManager(ds, session);
   }

   public static SqlDataManager getSqliteDataManager(ScrapingSession session, String file, String username, String password) {
      String jdbcPath = getSqlConnectionPath(SQLITE, file, null, null);
      // The SQLite pool is capped at one active connection, whereas the other factories allow 100;
      // the database argument is null because the SQLite URL uses only the file.
      BasicDataSource ds = initDataSource(SQLITEDRIVER, username, password, jdbcPath, 1);
      return new SqlDataManager(ds, session);
   }
}
