// Stand-in for the data grid's formatter of cell values as text.
package com.intellij.database.extractors;

import com.intellij.database.datagrid.GridColumn;

public interface ObjectFormatter {
  String objectToString(Object value, GridColumn column);
}
