// Stand-in for the data grid's extraction: the header, then each row, of the chosen columns.
package com.intellij.database.extractors;

import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.util.Out;
import com.intellij.openapi.project.Project;

import java.util.ArrayList;
import java.util.List;

public final class GridExtractorsUtilCore {
  /** [allColumns] are the columns at [columns], in that order. */
  public static void extract(Out out, ExtractionConfig config, List<? extends GridColumn> allColumns, DataExtractor extractor,
                             List<? extends GridRow> rows, int... columns) {
    // Config and column indices are ignored here: every column in allColumns is written, unlike
    // the platform, which writes only the chosen columns.
    List<GridColumn> chosen = new ArrayList<>(allColumns);
    extractor.writeHeader(out, chosen);
    for (GridRow row : rows) extractor.writeRow(out, row, chosen);
  }

  public static void extractWithProgress(Project project, Out out, ExtractionConfig config, List<? extends GridColumn> allColumns,
                                         DataExtractor extractor, List<? extends GridRow> rows, int... columns) {
    extract(out, config, allColumns, extractor, rows, columns);
  }
}
