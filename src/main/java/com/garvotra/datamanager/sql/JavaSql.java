/*
 * Turns a java.sql.Types code into its JDBC type name through the JDBCType enum.
 */
package com.garvotra.datamanager.sql;

import java.sql.JDBCType;

public class JavaSql {

   /**
    * Returns the name of a java.sql.Types value, such as "VARCHAR"; an unknown value throws
    * IllegalArgumentException.
    */
   public static String sqlTypeToName(final int type) {
      return JDBCType.valueOf(type).getName();
   }
}
