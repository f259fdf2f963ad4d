package com.garvotra.datamanager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Rejects the data node associated with a regular expression match to
 * a column value.
 * </p>
 * <p>
 * This filter looks up nodes by table name from the rootnode. It is flat,
 * that is, it cannot access a parent's or child's values.
 * </p>
 *
 */
public class RejectFilter implements DataFilter{

   private List<Reject> rejects;
   private Schemas schemas;

   /**
    * Private; instances come only from register, which also adds the filter to the DataManager.
    */
   private RejectFilter(Schemas schemas){
      this.schemas = schemas;
      rejects = new ArrayList();
   }

   /**
    * Registers the RejectFilter
    */
   public static RejectFilter register(DataManager dm){
      RejectFilter f = new RejectFilter(dm.getSchemas());
      dm.addDataFilter(f);
      return f;
   }

   /**
    * Adds an reject condition.
    */
   public void addReject(String table, String column, String regex){
      rejects.add(new Reject(table, column, regex));
   }

   /**
    * Implementation of DataFilter
    */
   public boolean run(RootNode root) {
      // Returns true if any node was unlinked by any rule.
      boolean returnVal = false;
      for (Reject r : rejects){
         Set<DataNode> children = root.getChildren(r.table);
         for (DataNode child : children){
            Map<String, DataObject> values = child.getValues();
            boolean reject = false;
            for (String column : values.keySet()){
               // Column names are compared case-sensitively here, unlike Schema's attribute
               // lookups.
               if (!column.equals(r.column)) continue;
               // matches() requires the whole value text to match the pattern. A null value is
               // tested as the text "null".
               Matcher m = r.regex.matcher(String.valueOf(values.get(column)));
               if (m.matches()){
                  reject = true;
                  break;
               }
            }
            if (reject){
               returnVal = true;
               // Unlink in both directions, as DataFilter requires, so the node drops out of the
               // tree.
               Set<DataNode> parents = child.getParents();
               for (DataNode parent : parents){
                  parent.removeChild(child);
                  child.removeParent(parent);
               }
            }
         }
      }

      return returnVal;
   }

   class Reject {
      public String table;
      public String column;
      public Pattern regex;

      public Reject(String table, String column, String regex){
         this.table = table;
         this.column = column;
         // Compiled once when the rule is added, so an invalid pattern throws
         // PatternSyntaxException from addReject.
         this.regex = Pattern.compile(regex);
      }
   }
}
