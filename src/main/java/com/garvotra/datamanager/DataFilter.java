package com.garvotra.datamanager;

/**
 * <p>Allows filtering of unwanted data to the database. The DataFilter is registered
 * with the DataManager. The run method is called before committing data to
 * the database and gives the filter an opportunity to remove unwanted data.</p>

 * <p>Please note that you must properly remove the data node and both relate to it from the rootnode structure, that is,
 * each child-values node must be removed from the parent node and each parent-values node must be removed from the
 * child node that is being removed. DataNode has the hooks to facilitate this. To remove a node correctly:</p>
 * <p>1. get the parent of the node
 * 2. for each parent, remove the child node from the parent
 * 3. for each parent, remove the parent from the node-to-be-removed
 * </p>
 *
 * @code
 *   Set<DataNode> parents = nodeToRemove.getParents();
 *   for (DataNode parent : parents){
 *     parent.removeChild(nodeToRemove);
 *     nodeToRemove.removeParent(parent);
 *   }
 * @endcode
 *
 * @see DataNode
 *
 */
public interface DataFilter {

   /**
    * Called by the DataManager before writing data to the database.
    * Implementation is responsible for processing the data tree.
    */
   public boolean run(RootNode rootNode);
}
