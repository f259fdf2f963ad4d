package com.garvotra.datamanager;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * <p>Handles the schemas associated with DataContainer tables.</p>
 *
 * <p>Attributes define characteristics about the content or relationships of the
 * schema:</p>
 *
 * <li>defaultValue - String: default value passed if column is NULL</li>
 * <li>type - Integer: SQL datatype</li>
 * <li>typeName - String: string version of SQL datatype (varies by implementation)</li>
 * <li>fkTableName - String: name of the foreign key table</li>
 * <li>fkColumnName - String: name of the foreign key column</li>
 * <li>isNullable - column allows NULL entries</li>
 * <li>uniqueLookup - this column acts as a unique lookup value for the row</li>
 *
 */
public class Schema {

   public static final String DEFAULT_VALUE = "defaultValue";
   public static final String SQL_OBJECT_TYPE = "type";
   public static final String SQL_OBJECT_TYPE_NAME = "typeName";
   public static final String FK_TABLE = "fkTableName";
   public static final String FK_COLUMN = "fkColumnName";
   public static final String AUTOINCREMENT = "auto increment";
   public static final String PK = "primary key";
   public static final String PK_SEQUENCE = "pk_seq";
   public static final String AUTOINCREMENT_TRUE = "yes";
   public static final String AUTOINCREMENT_FALSE = "no";
   public static final String ISNULLABLE = "isNullable";
   public static final String SIZE = "size";
   public static final String FK_DELETE_RULE = "fkDeleteRule";
   public static final String UNIQUE_LOOKUP = "uniqueLookup";

   private static Logger log = Logger.getLogger(Schema.class);

   //attributes is a map of maps: the inner map is a list of attributes, the outer map if the list of 
   //references to the attribute lists by columns name
   //ie columns.get("id").get("defaultValue") --> returns default value of column 'id'
   private Map<String, Map<String, String>> columns = new HashMap<String, Map<String, String>>();

   private String name;

   /**
    *
    * @param name
    * @param columns Map object of Map pairs. The inner map defines the attributes name and value.
    * @see DataManager
    */
   public Schema(String name, Map<String, Map<String, String>> columns) {
      initialize(name);
      // Copies only the outer map; the inner attribute maps stay shared with the caller's map.
      this.columns = new HashMap<String, Map<String, String>>(columns);
   }

   /**
    * Copy constructor.
    * @param name Name of the new Schema object
    * @param source Schema object to clone
    */
   public Schema(String name, Schema source) {
      initialize(name);
      Set<String> columns = source.getColumns();
      for (String column : columns) {
         // Each attribute map is copied, so attribute changes on the new schema never reach the
         // source.
         this.columns.put(column, new HashMap(source.getAttributes(column)));
      }
   }

   /**
    * Instantiates a blank Schema.
    * @param name
    */
   public Schema(String name) {
      initialize(name);
      columns = new HashMap();
   }

   private void initialize(String name) {
      this.name = name;
   }

   /**
    * Appends a column name without declaring attributes
    * @param column
    */
   public void addColumn(String column){
      columns.put(column, new HashMap<String, String>());
   }

   /**
    * Appends a column map
    * @param column
    * @param attributes map object of the column's attributes
    */
   public void addColumn(String column, Map<String, String> attributes){
      // Stores the caller's map as is; later addAttribute calls write into that same map.
      columns.put(column, attributes);
   }
   
   /**
    * Adds a single map entry to the schema. If the column does not exist,
    * it will be created.
    * @param column
    * @param attributeName
    * @param attributeValue
    */
   public void addAttribute(String column, String attributeName, String attributeValue){
      if (column == null || attributeName == null || attributeValue == null){
         throw new IllegalArgumentException("one or more parameters was null");
      }
      // Exact-case lookup, unlike getAttribute, so "ID" and "id" become separate columns here.
      Map<String, String> attributeMap = columns.get(column);
      if (attributeMap == null){
         attributeMap = new HashMap();
         columns.put(column, attributeMap);
      }
      attributeMap.put(attributeName, attributeValue);
   }

   public void addForeignKey(String column, String fkTableName, String fkColumnName){
      if (column == null || fkTableName == null || fkColumnName == null){
         throw new IllegalArgumentException("one or more parameters was null");
      }
      // A foreign key is just these two attributes; getForeignKeys reports a column only when both
      // are set.
      addAttribute(column, FK_COLUMN, fkColumnName);
      addAttribute(column, FK_TABLE, fkTableName);
   }
   /**
    * Returns a map of default values named by column. Returns empty map if no
    * defaults exist.
    * @return Map valued with default column values where exist
    */
   public Map<String, DataObject> getDefaultValues() {
      HashMap<String, DataObject> defaultValues = new HashMap<String, DataObject>();
      for (String column : columns.keySet()) {
         String defaultValue = getAttribute(column, DEFAULT_VALUE);
         // Empty and the literal text "null" both count as having no default.
         if (defaultValue == null || defaultValue.equals("") || defaultValue.equals("null")) {
            continue;
         }

         String objectTypeString = getAttribute(column, SQL_OBJECT_TYPE);
         int objectType = DataObject.OBJECT;
         
         try {
            // A missing or non-numeric type makes parseInt throw NumberFormatException. That is
            // logged, and the default is then built with type OBJECT.
            objectType = DataObject.sqlTypeConvert(Integer.parseInt(objectTypeString));
         } catch (NumberFormatException e) {
            log.error("unknown data type for column " + name + ":" + column + " object type=" + objectTypeString);
            log.error("setting object type as ");
            objectType = DataObject.OBJECT;
         }

         DataObject datum = DataObject.getDataObject(defaultValue, objectType);
         defaultValues.put(column, datum);
      }

      return defaultValues;
   }

   public String getAutoIncrementColumn(){
      for (Map.Entry<String, Map<String, String>> e : columns.entrySet()) {
         String column = e.getKey();
         // The name is returned lowercased, so it can differ from the stored key's case. Several
         // "yes" columns yield whichever HashMap iteration meets first.
         column = column.toLowerCase();
         String pk = e.getValue().get(AUTOINCREMENT);
         if (pk != null && pk.toLowerCase().equals(AUTOINCREMENT_TRUE)) {
            return column;
         }
      }
      return null;
   }
   
   /**
    * Return a set of the columns that make up the primary key.
    */
   public Set<String> getPrimaryKeyColumns() {
      HashSet<String> pks = new HashSet<String>();

      for (Map.Entry<String, Map<String, String>> e : columns.entrySet()) {
         String column = e.getKey();
         // Any non-null primary key attribute marks the column, whatever its value.
         String pk = e.getValue().get(PK);
         if (pk != null) {
            pks.add(column);
         }
      }
      return pks;
   }

   /**
    * Return a list of tables that this table is dependend on
    * @return
    */
   public Set<String> getFKTables() {
      // Several columns pointing at one table yield that table once.
      HashSet<String> fks = new HashSet<String>();
      
      for (Map.Entry<String, Map<String, String>> e : columns.entrySet()) {
         String fk = e.getValue().get(FK_TABLE);
         if (fk != null) {
            fks.add(fk);
         }
      }
      return fks;
   }

   /**
    * Return the foreign keys of this table, each as column, foreign table and foreign column
    * @return
    */
   public Set<String[]> getForeignKeys() {
      // Each entry is {column, fkTable, fkColumn}. Arrays compare by identity, so the set never
      // merges equal entries, but each column adds at most one.
      HashSet<String[]> fks = new HashSet<String[]>();

      for (Map.Entry<String, Map<String, String>> e : columns.entrySet()) {
         String fkTable = e.getValue().get(FK_TABLE);
         String fkColumn = e.getValue().get(FK_COLUMN);
         if (fkTable != null && fkColumn != null) {
            String[] key = new String[3];
            key[0] = e.getKey();
            key[1] = fkTable;
            key[2] = fkColumn;
            fks.add(key);
         }
      }
      return fks;
   }

   /**
    * Return a list of columns that are labeled as foreign keys
    * @return
    */
   public Set<String> getForeignKeyColumns() {
      HashSet<String> fkColumns = new HashSet<String>();

      for (Map.Entry<String, Map<String, String>> e : columns.entrySet()) {
         String fkTable = e.getValue().get(FK_TABLE);
         String fkColumn = e.getValue().get(FK_COLUMN);
         if (fkTable != null && fkColumn != null) {
            fkColumns.add(e.getKey());
         }
      }
      return fkColumns;
   }

   /**
    * Converts objects passed to the method to DataObjects.
    * @param data a key-value map of column name and their data. The
    *  map keys are matched to the current Schema columns and each value is
    *  converted using the column's SQL datatype. If a key cannot be found,
    *  an IllegalArgumentException is thrown.
    * @return
    */
   public Map<String, DataObject> convertToDataObject(Map<String, Object> data) {
      Map<String, DataObject> returnMap = new HashMap<String, DataObject>();

      // Keys are checked exact-case, so a key differing only in case throws here although the
      // single-column overload would accept it.
      for (String column : data.keySet()) {
         if (!getColumns().contains(column)) {
            throw new IllegalArgumentException("column " + column + " in whereData is invalid");
         }

         DataObject d = convertToDataObject(column, data.get(column));
         returnMap.put(column, d);
      }

      return returnMap;
   }

   public DataObject convertToDataObject(String column, Object o) {
      //determine whether this is a valid column
      boolean contains = false;
      Set<String> schema_columns = columns.keySet();
      for (String schema_column : schema_columns) {
         if (schema_column.toLowerCase().equals(column.toLowerCase())) {
            contains = true;
            break;
         }
      }
      if (!contains) {
         return null;
      }

      // An existing DataObject is returned unchanged, without checking it against the column type.
      if (o instanceof DataObject) {
         return (DataObject) o;
      }

      String objectTypeString = getAttribute(column, SQL_OBJECT_TYPE);
      // With no type, or an unparsable one, conversion falls back to DataObject.getInstance.
      if (objectTypeString != null) {
         try {
            int objectType = DataObject.sqlTypeConvert(Integer.parseInt(objectTypeString));
            return DataObject.getDataObject(o, objectType);
         } catch (NumberFormatException e) {
            log.error("Error converting objectType " + objectTypeString + " to Integer", e);
         }
      }

      return DataObject.getInstance(o);
   }

   public int getSqlType(String column) {
      //determine whether this is a valid column
      boolean contains = false;
      Set<String> schema_columns = columns.keySet();
      for (String schema_column : schema_columns) {
         if (schema_column.toLowerCase().equals(column.toLowerCase())) {
            contains = true;
            break;
         }
      }
      if (!contains) {
         throw new IllegalArgumentException("column " + column + " not defined in schema");
      }

      // A column without a type attribute makes parseInt throw NumberFormatException.
      String objectTypeString = getAttribute(column, SQL_OBJECT_TYPE);

      return Integer.parseInt(objectTypeString);
   }

   public Class getDataObjectClass(String column){
      int sqlType = getSqlType(column);
      return DataObject.getObjectClass(sqlType);
   }

   public Set<String> getColumns(){
      // Live key set of the backing map; removing a name from it removes that column.
      return columns.keySet();
   }

   public Map<String, String> getAttributes(String column) {
      // Exact-case lookup. An unknown column makes the HashMap copy constructor throw
      // NullPointerException.
      return new HashMap<String, String>(columns.get(column));
   }

   public String getAttribute(String column, String attribute) {
      Map<String, String> columnMap = null;
      // First case-insensitive match wins. When keys differ only by case, which one is found
      // depends on HashMap order.
      for (String key : columns.keySet()) {
         if (key.toLowerCase().equals(column.toLowerCase())) {
            columnMap = columns.get(key);
            break;
         }
      }
      if (columnMap != null) {
         return columnMap.get(attribute);
      } else {
         return null;
      }
   }

   public String getName() {
      return name;
   }

   @Override
   public String toString() {
      StringBuilder value = new StringBuilder();
      value.append("Schema Identifier: ").append(name).append("\n");
      value.append("Table name: ").append(name).append("\n");
      Set<String> columnNames = columns.keySet();
      for (String columnName : columnNames) {
         value.append("\tColumn name: ").append(columnName).append("\n");
         value.append("\t\tAttributes:\n");
         //print out attributes
         Map<String, String> attributes = columns.get(columnName);
         Set<String> attributeNames = attributes.keySet();
         for (String attributeName : attributeNames) {
            value.append("\t\t\t");

            Object attributeValue = attributes.get(attributeName);
            if (attributeValue instanceof Schema) {
               value.append(attributeName).append(" : <").append(((Schema) attributeValue).name);
            } else {
               value.append(attributeName).append(" : ").append(attributeValue);
            }

            value.append("\n");
         }
      }
      return value.toString();
   }
}
