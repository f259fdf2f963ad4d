/*
 * Builds a Schema that describes a SQL table by recording columns and string attributes for each
 * column, checking names and preconditions before every change. A column must first be added
 * through addColumn, because the primary-key, foreign-key, not-null and auto-increment methods
 * look the column up and reject or ignore unknown names. Each column stores its java.sql.Types
 * code as a decimal string under "type", and the auto-increment checks parse it back. getSchema
 * hands out the same Schema being built, so later calls keep changing it.
 */
package com.garvotra.datamanager.sql;

import com.garvotra.datamanager.Schema;

import java.util.List;

public class SqlCreateSchema { 
  /**
   * Created in the constructor and changed by every add method, and every check reads its state
   * back from here.
   */
  Schema schema;
	
  public SqlCreateSchema(final String name) { 
    if(name == null) { throw new IllegalArgumentException("name cannot be null"); }
    // The whole name must be word characters, so "order_2" passes and "order-2" throws.
    if(!isGoodName(name)) { throw new IllegalArgumentException("name must be made of letters, underscore ('_'), and numbers only"); }
    schema = new Schema(name);
  }
  
  public void addPks(List<String> columns) { 
    // pk_seq continues from the existing primary keys: with two already set, adding ["a","b"]
    // gives a=3 and b=4. An unknown column throws partway through, and the columns before it stay
    // marked.
    int numPks = schema.getPrimaryKeyColumns().size();
    for(String column : columns) {
      if(!columnExists(column)) { throw new IllegalArgumentException("column " + column + " has not been added to the schema"); }
      numPks++;
      schema.addAttribute(column, "primary key", "yes");
      schema.addAttribute(column, "pk_seq", String.valueOf(numPks));
      notNull(column);
    }
  }
  
  public void addPk(final String column, boolean autoIncrement) { 
    addPk(column);
    // addColumn stored the type as a decimal string, so it parses back to a java.sql.Types code.
    // For a non-integer type, autoIncrement is ignored without an exception.
    int type = Integer.parseInt(schema.getAttribute(column, "type"));
    if(autoIncrement && isIntegerType(type)) { 
      schema.addAttribute(column, "auto increment", "yes");  
    }
  }
  
  public void addPk(final String column) { 
    int numPks = schema.getPrimaryKeyColumns().size();
    
    if(!columnExists(column)) { throw new IllegalArgumentException("column " + column + " has not been added to the schema"); }
    
    schema.addAttribute(column, "primary key", "yes");
    // The new key gets the next sequence number after the current primary-key count, as in addPks.
    schema.addAttribute(column, "pk_seq", String.valueOf(numPks+1));
    notNull(column);

  }
  
  private static boolean isGoodName(final String name) {
    if(name.matches("[\\w]+")) { return true; }
    return false;
  }
  
  private static boolean isIntegerType(int type) { 
    if(type == java.sql.Types.INTEGER  
        || type == java.sql.Types.BIGINT
        || type == java.sql.Types.TINYINT
        || type == java.sql.Types.SMALLINT
       ) { return true; }
    return false;
  }
  
  private boolean columnExists(final String column) { 
    if(schema.getColumns().contains(column)) { return true; }
    return false;
  }
  
  private boolean isPk(final String column) { 
    if(columnExists(column) && schema.getAttribute(column, "primary key") != null) { return true; }
    return false;
  }
   
  
  public void addColumn(final String name, final int type) { 
    if(isGoodName(name)) { 
      schema.addColumn(name);
      String typeName = JavaSql.sqlTypeToName(type);
      schema.addAttribute(name, "type", String.valueOf(type));
      schema.addAttribute(name, "typeName", typeName);
      // New columns start nullable, and notNull later overwrites this attribute.
      schema.addAttribute(name, "isNullable", "yes"); 
    }
    else { 
      throw new IllegalArgumentException(name + " is not a valid column name");
    }
  }
  
  public void addForeignKey(final String column, final String fkTable, final String fkColumn) { 
    if(!columnExists(column)) { throw new IllegalArgumentException("column " + column + " has not been added to the schema"); }
    schema.addForeignKey(column, fkTable, fkColumn);
  }
  
  public void setDefaultValue(final String column) { 
    
  }
  
  public void addColumn(final String name, final int type, final int size) { 
    addColumn(name, type);
    if(size > 0) { schema.addAttribute(name, "size", String.valueOf(size)); }
    else { 
      throw new IllegalArgumentException("size must be greater than zero");
    }
  }

  public void addAutoIncrement(final String column) {   
    // The scan for an existing auto increment runs before the pk and type checks, so this method
    // allows it on only one column per schema.
    if(schema.getColumns().contains(column)) {
      String pk = schema.getAttribute(column, "primary key");
      for(String c : schema.getColumns()) { 
        String ai = schema.getAttribute(c, "auto increment");
        if(ai != null) { 
          throw new IllegalArgumentException("autoincrement already defined on " + c);
        }
      }
      if(pk == null) { 
        throw new IllegalArgumentException("autoincrement can only be defined on a pk column");
      }
      int type = Integer.parseInt(schema.getAttribute(column, "type"));
      if(!isIntegerType(type)) {
        throw new IllegalArgumentException("autoincrement can only be defined on a numeric column");
      }
      else { 
        schema.addAttribute(column, "auto increment", "yes");
      }
    }
    else { 
      throw new IllegalArgumentException(column + " is not defined");
    }
  }
  
  public void addIndex(final String column) { 
    
  }
  
  /**
   * An unknown column is ignored here rather than rejected. The primary-key methods call this to
   * mark their key columns non-nullable.
   */
  public void notNull(final String column) { 
    if(columnExists(column)) { 
      schema.addAttribute(column, "isNullable", "typeNoNulls");
    }
  }
  
  public Schema getSchema() { 
    return schema;
  }
}
