// Stand-in for the data grid's model whose column headers form a tree; leaf columns read values by a path of indices.
package com.intellij.database.datagrid;

import java.util.List;

public class HierarchicalColumnsDataGridModel extends NestedTablesDataGridModel {
  private ColumnNamesHierarchyNode myRoot;

  /**
   * The model passed is ignored here; the platform's model reads rows and columns through it.
   */
  public HierarchicalColumnsDataGridModel(NestedTablesDataGridModel model) {
  }

  public void setColumnsHierarchy(ColumnNamesHierarchyNode root) {
    myRoot = root;
  }

  public ColumnNamesHierarchyNode getColumnsHierarchy() {
    return myRoot;
  }

  /** The value at [path] inside [values]: the first index picks a value, each next one a part of it. */
  public static Object extractValueByHierarchicalIndex(Object[] values, int[] path) {
    Object value = values;
    for (int index : path) {
      if (value instanceof Object[] array) value = index < array.length ? array[index] : null;
      else if (value instanceof List<?> list) value = index < list.size() ? list.get(index) : null;
      else if (value instanceof GridRow row) value = row.getValue(index);
      else return null;
    }
    return value;
  }

  public interface ColumnNamesHierarchyNode {
    String getName();

    List<ColumnNamesHierarchyNode> getChildren();
  }

  public interface HierarchicalGridColumn extends GridColumn {
    List<String> getFullyQualifiedName();
  }

  public interface ExtractorHierarchicalGridColumn extends GridColumn {
    boolean isMatchesSelection();
  }
}
