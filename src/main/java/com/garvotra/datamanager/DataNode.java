/*
 * One row in the data tree: a table name, a map of column values, and insertion-ordered sets of
 * parent and child nodes. The links are one-sided, so addChild and addParent each change only this
 * node's own set, and a caller must link both ends, as SqlDataManager.addData does.
 */
package com.garvotra.datamanager;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * One row of one table, linked to its parents and children in the data tree.
 *
 * @see DataFilter
 */
public class DataNode {

   private String table;
   private Map<String, DataObject> values;
   /**
    * Because equals is not overridden, nodes are compared by identity; adding the same node twice
    * leaves one entry and keeps its first position.
    */
   private Set<DataNode> parents = new LinkedHashSet<DataNode>();
   private Set<DataNode> children = new LinkedHashSet<DataNode>();

   public DataNode(String table, Map<String, DataObject> values) {
      this.table = table;
      this.values = values;
   }

   public String getTable() {
      return table;
   }

   /**
    * The row's values by column; changes to the map change the row.
    */
   public Map<String, DataObject> getValues() {
      return values;
   }

   /**
    * Returns a copy, so the caller may unlink parents while iterating it.
    */
   public Set<DataNode> getParents() {
      return new LinkedHashSet<DataNode>(parents);
   }

   /**
    * Returns a copy, in the order the children were added.
    */
   public Set<DataNode> getChildren() {
      return new LinkedHashSet<DataNode>(children);
   }

   public void addParent(DataNode parent) {
      parents.add(parent);
   }

   public void removeParent(DataNode parent) {
      parents.remove(parent);
   }

   /**
    * Only this node's set changes; the child does not learn of its parent unless addParent is
    * called on it.
    */
   public void addChild(DataNode child) {
      children.add(child);
   }

   public void removeChild(DataNode child) {
      children.remove(child);
   }
}
