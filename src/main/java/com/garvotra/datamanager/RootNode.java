/*
 * The root of the data tree, with no table name and an empty value map. Filters see each added row
 * as one of its children, and getChildren(table) picks out the rows of a single table.
 */
package com.garvotra.datamanager;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The top of the data tree: each row added to a DataManager is one of its children.
 */
public class RootNode extends DataNode {

   public RootNode() {
      super(null, new HashMap<String, DataObject>());
   }

   /**
    * Returns a new set of the children of one table, compared without regard to case.
    */
   public Set<DataNode> getChildren(String table) {
      Set<DataNode> tableChildren = new LinkedHashSet<DataNode>();
      for (DataNode child : getChildren()) {
         // The match ignores case, so a lookup for "PRODUCT" finds the rows of product.
         if (child.getTable().equalsIgnoreCase(table)) {
            tableChildren.add(child);
         }
      }
      return tableChildren;
   }
}
