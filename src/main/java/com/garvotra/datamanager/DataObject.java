/*
 * Wraps a column value together with a type code. sqlTypeConvert maps java.sql.Types values to
 * codes and CLASSES maps codes to Java classes, so getObjectClass is the two combined.
 * getDataObject converts a value to the class of a given code, while getInstance keeps the value
 * and infers the code from its class.
 */
package com.garvotra.datamanager;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * A column value and its type. The type is one of DataObject's own codes, which group the
 * java.sql.Types values by the Java class that holds them.
 */
public class DataObject {

   public static final int OBJECT = 0;
   public static final int STRING = 1;
   public static final int INTEGER = 2;
   public static final int LONG = 3;
   public static final int DOUBLE = 4;
   public static final int DECIMAL = 5;
   public static final int BOOLEAN = 6;
   public static final int DATE = 7;
   public static final int TIME = 8;
   public static final int TIMESTAMP = 9;
   public static final int BYTES = 10;

   // The Java class of each type code, indexed by the code.
   private static final Class[] CLASSES = {Object.class, String.class, Integer.class, Long.class,
      Double.class, BigDecimal.class, Boolean.class, Date.class, Time.class, Timestamp.class, byte[].class};

   private Object value;
   private int type;

   private DataObject(Object value, int type) {
      this.value = value;
      this.type = type;
   }

   /**
    * Maps a java.sql.Types value to DataObject's type code. Unknown types map to OBJECT.
    */
   public static int sqlTypeConvert(int sqlType) {
      // For example, Types.SMALLINT gives INTEGER and so Integer.class, while a type such as
      // Types.ARRAY falls to OBJECT.
      switch (sqlType) {
         case Types.CHAR: case Types.VARCHAR: case Types.LONGVARCHAR: case Types.NCHAR:
         case Types.NVARCHAR: case Types.LONGNVARCHAR: case Types.CLOB: case Types.NCLOB:
            return STRING;
         case Types.INTEGER: case Types.SMALLINT: case Types.TINYINT:
            return INTEGER;
         case Types.BIGINT:
            return LONG;
         case Types.REAL: case Types.FLOAT: case Types.DOUBLE:
            return DOUBLE;
         case Types.DECIMAL: case Types.NUMERIC:
            return DECIMAL;
         case Types.BIT: case Types.BOOLEAN:
            return BOOLEAN;
         case Types.DATE:
            return DATE;
         case Types.TIME:
            return TIME;
         case Types.TIMESTAMP:
            return TIMESTAMP;
         case Types.BINARY: case Types.VARBINARY: case Types.LONGVARBINARY: case Types.BLOB:
            return BYTES;
         default:
            return OBJECT;
      }
   }

   /**
    * Returns the Java class that holds values of a java.sql.Types value.
    */
   public static Class getObjectClass(int sqlType) {
      return CLASSES[sqlTypeConvert(sqlType)];
   }

   /**
    * Converts a value to one of DataObject's type codes. Null stays null, and OBJECT keeps the
    * value as given. A value that cannot be read as the type throws IllegalArgumentException.
    */
   public static DataObject getDataObject(Object o, int type) {
      // Null and OBJECT never index CLASSES; for any other code, a value that already has the
      // target class is kept unchanged, and a code outside 0 to 10 throws
      // ArrayIndexOutOfBoundsException.
      if (o == null || type == OBJECT || CLASSES[type].isInstance(o)) {
         return new DataObject(o, type);
      }
      // The text is trimmed, so " 42" parses to 42 for INTEGER; the STRING case uses the untrimmed
      // text instead.
      String text = o.toString().trim();
      switch (type) {
         case STRING:
            return new DataObject(o.toString(), type);
         case INTEGER:
            // A Number is narrowed, so 3.9 becomes 3, whereas the text "3.9" throws
            // NumberFormatException, which is an IllegalArgumentException.
            return new DataObject(o instanceof Number ? ((Number) o).intValue() : Integer.valueOf(text), type);
         case LONG:
            return new DataObject(o instanceof Number ? ((Number) o).longValue() : Long.valueOf(text), type);
         case DOUBLE:
            return new DataObject(o instanceof Number ? ((Number) o).doubleValue() : Double.valueOf(text), type);
         case DECIMAL:
            return new DataObject(new BigDecimal(text), type);
         case BOOLEAN:
            // A Number is true when non-zero, so 2 gives true and 0 gives false; Boolean.valueOf
            // returns true only for "true" in any case and false for all other text, so this case
            // never throws.
            return new DataObject(o instanceof Number ? ((Number) o).intValue() != 0 : Boolean.valueOf(text), type);
         case DATE:
            // Any java.util.Date, including a Timestamp, is copied through its milliseconds; text
            // must follow the yyyy-[m]m-[d]d form that Date.valueOf requires.
            return new DataObject(o instanceof java.util.Date ? new Date(((java.util.Date) o).getTime()) : Date.valueOf(text), type);
         case TIME:
            return new DataObject(o instanceof java.util.Date ? new Time(((java.util.Date) o).getTime()) : Time.valueOf(text), type);
         case TIMESTAMP:
            return new DataObject(o instanceof java.util.Date ? new Timestamp(((java.util.Date) o).getTime()) : Timestamp.valueOf(text), type);
         default:
            // Only BYTES reaches this case; the value's text is encoded as UTF-8.
            return new DataObject(o.toString().getBytes(StandardCharsets.UTF_8), type);
      }
   }

   /**
    * Keeps the value as given and takes its type from its class.
    */
   public static DataObject getInstance(Object o) {
      // The scan starts at STRING because Object.class matches everything and would otherwise hide
      // every other code; null matches no class and so ends as OBJECT.
      for (int type = STRING; type < CLASSES.length; type++) {
         if (CLASSES[type].isInstance(o)) {
            return new DataObject(o, type);
         }
      }
      return new DataObject(o, OBJECT);
   }

   public Object getValue() {
      return value;
   }

   /**
    * The value's text; "null" for no value.
    */
   @Override
   public String toString() {
      return String.valueOf(value);
   }
}
