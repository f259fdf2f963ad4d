/*
 * Tests SqlCreateSchema and the Schema it builds: column types, sizes, nullability and keys, how
 * the primary key sequence grows, where auto increment is accepted, which names and sizes are
 * refused, and how values are converted by column type. Every refusal is expected as an
 * IllegalArgumentException.
 */
package com.garvotra.datamanager.sql;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.garvotra.datamanager.Schema;

import java.sql.Types;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class SqlCreateSchemaTest {

   /**
    * Passes only if the runnable throws IllegalArgumentException; the AssertionError from fail is
    * not one, so it is not caught, and any other exception escapes and fails the test.
    */
   private static void assertThrows(Runnable r) {
      try {
         r.run();
         fail("no IllegalArgumentException");
      } catch (IllegalArgumentException expected) { }
   }

   @Test
   public void buildsSchemaWithKeysAndSizes() {
      SqlCreateSchema create = new SqlCreateSchema("item");
      create.addColumn("id", Types.INTEGER);
      create.addColumn("name", Types.VARCHAR, 40);
      create.addColumn("category_id", Types.INTEGER);
      // The test expects addPk with true to make id both the key and the auto increment column,
      // with PK_SEQUENCE "1".
      create.addPk("id", true);
      create.addForeignKey("category_id", "category", "id");
      create.notNull("name");
      Schema schema = create.getSchema();

      assertEquals("VARCHAR", schema.getAttribute("name", Schema.SQL_OBJECT_TYPE_NAME));
      assertEquals("40", schema.getAttribute("name", Schema.SIZE));
      assertEquals("typeNoNulls", schema.getAttribute("name", Schema.ISNULLABLE));
      assertEquals("id", schema.getAutoIncrementColumn());
      assertEquals("1", schema.getAttribute("id", Schema.PK_SEQUENCE));
      assertEquals("[category]", schema.getFKTables().toString());
      // An INTEGER column is expected to map to Integer, as in DataObject.getObjectClass.
      assertEquals(Integer.class, schema.getDataObjectClass("category_id"));
   }

   @Test
   public void pkSequenceContinuesAndStopsAtUnknownColumn() {
      final SqlCreateSchema create = new SqlCreateSchema("t");
      create.addColumn("a", Types.INTEGER);
      create.addColumn("b", Types.INTEGER);
      create.addPk("a");
      // b becomes key position 2 before the unknown c throws, so addPks keeps the entries it had
      // already applied.
      assertThrows(new Runnable() { public void run() { create.addPks(Arrays.asList("b", "c")); } });
      assertEquals("2", create.getSchema().getAttribute("b", Schema.PK_SEQUENCE));
      assertThrows(new Runnable() { public void run() { create.addPk("c"); } });
   }

   @Test
   public void autoIncrementOnlyOnceAndOnlyOnIntegerPk() {
      final SqlCreateSchema create = new SqlCreateSchema("t");
      create.addColumn("code", Types.VARCHAR);
      create.addColumn("id", Types.BIGINT);
      create.addColumn("n", Types.INTEGER);
      // On a VARCHAR key the true flag adds no auto increment, yet it does not throw, unlike
      // addAutoIncrement on the same column.
      create.addPk("code", true);
      assertNull(create.getSchema().getAutoIncrementColumn());
      assertThrows(new Runnable() { public void run() { create.addAutoIncrement("code"); } });
      // n is an INTEGER column but not yet a key, so it is refused.
      assertThrows(new Runnable() { public void run() { create.addAutoIncrement("n"); } });
      create.addPk("id");
      // A BIGINT key is accepted.
      create.addAutoIncrement("id");
      create.addPk("n");
      // A second auto increment column is refused, even on an integer key.
      assertThrows(new Runnable() { public void run() { create.addAutoIncrement("n"); } });
      assertThrows(new Runnable() { public void run() { create.addAutoIncrement("missing"); } });
   }

   @Test
   public void badNamesAndSizesAreRefused() {
      final SqlCreateSchema create = new SqlCreateSchema("t");
      // A null name, a space in a table name, a hyphen in a column name, a VARCHAR size of 0 and a
      // foreign key on an unknown column are each expected to throw.
      assertThrows(new Runnable() { public void run() { new SqlCreateSchema(null); } });
      assertThrows(new Runnable() { public void run() { new SqlCreateSchema("bad name"); } });
      assertThrows(new Runnable() { public void run() { create.addColumn("a-b", Types.INTEGER); } });
      assertThrows(new Runnable() { public void run() { create.addColumn("c", Types.VARCHAR, 0); } });
      assertThrows(new Runnable() { public void run() { create.addForeignKey("missing", "u", "id"); } });
   }

   @Test
   public void schemaConvertsValuesByColumnType() {
      SqlCreateSchema create = new SqlCreateSchema("t");
      create.addColumn("n", Types.INTEGER);
      create.addColumn("price", Types.DECIMAL);
      create.addColumn("day", Types.DATE);
      Schema schema = create.getSchema();
      // A column added directly to the Schema has no type, so its values are kept as given, and 3L
      // stays a Long.
      schema.addColumn("untyped");

      // Single-value lookups ignore case, so "N" finds n, and " 42" is trimmed to the Integer 42.
      assertEquals(42, schema.convertToDataObject("N", " 42").getValue());
      assertEquals(new java.math.BigDecimal("1.50"), schema.convertToDataObject("price", "1.50").getValue());
      assertEquals(java.sql.Date.valueOf("2026-01-02"), schema.convertToDataObject("day", "2026-01-02").getValue());
      // A null value is still wrapped in a DataObject, while an unknown column gives null instead
      // of throwing.
      assertNull(schema.convertToDataObject("n", null).getValue());
      assertEquals(3L, schema.convertToDataObject("untyped", 3L).getValue());
      assertNull(schema.convertToDataObject("missing", 1));
      // text that is no number is kept as given
      assertEquals("x", schema.convertToDataObject("n", "x").getValue());
      assertEquals("INTEGER", schema.getAttribute("N", Schema.SQL_OBJECT_TYPE_NAME));

      Map<String, Object> data = new HashMap<String, Object>();
      data.put("N", 1);
      try {
         // The map form does not find "N" as n, unlike the single-value lookups above.
         schema.convertToDataObject(data);
         fail("map keys are matched exact-case");
      } catch (IllegalArgumentException expected) { }
   }
}
