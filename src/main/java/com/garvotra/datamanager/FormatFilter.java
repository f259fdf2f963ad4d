package com.garvotra.datamanager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Hands each row to the registered DataFormatters before it is written, and converts what they
 * return through the table's Schema.
 */
public class FormatFilter implements DataFilter{

   List<DataFormatter> formatters = new ArrayList();
   private Schemas schemas;

   public FormatFilter(Schemas schemas){
      this.schemas = schemas;
   }

   public void addDataFormatter(DataFormatter f){
      formatters.add(f);
   }

   /**
    * Returns true if any formatter changed a row.
    */
   public boolean run(RootNode rootNode) {
      boolean changed = false;
      for (DataNode node : rootNode.getChildren()) {
         Map<String, Object> data = new HashMap<String, Object>();
         for (Map.Entry<String, DataObject> e : node.getValues().entrySet()) {
            data.put(e.getKey(), e.getValue() == null ? null : e.getValue().getValue());
         }
         Map<String, Object> before = new HashMap<String, Object>(data);
         for (DataFormatter f : formatters) {
            data = f.tidyData(node.getTable(), data);
         }
         if (!data.equals(before)) {
            Map<String, DataObject> converted = schemas.getSchema(node.getTable()).convertToDataObject(data);
            node.getValues().clear();
            node.getValues().putAll(converted);
            changed = true;
         }
      }
      return changed;
   }

}
