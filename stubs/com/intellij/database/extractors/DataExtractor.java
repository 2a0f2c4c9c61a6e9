// Stand-in for the data grid's extractor: writes columns and rows as text.
package com.intellij.database.extractors;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.util.Out;

import java.util.List;

public interface DataExtractor {
  String getFileExtension();

  void writeHeader(Out out, List<? extends GridColumn> columns);

  void writeRow(Out out, GridRow row, List<? extends GridColumn> columns);
}
