// Stand-in for the data grid's extractor factories: comma-separated values, quoted where needed.
package com.intellij.database.extractors;

import com.intellij.database.datagrid.CoreGrid;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.util.Out;

import java.util.List;
import java.util.stream.Collectors;

public final class DataExtractorFactories {
  private static final DataExtractorFactory CSV = new DataExtractorFactory() {
    @Override
    public String getName() {
      return "CSV";
    }

    @Override
    public DataExtractor createExtractor(ObjectFormatter formatter, ExtractionConfig config) {
      return new DataExtractor() {
        @Override
        public String getFileExtension() {
          return "csv";
        }

        @Override
        public void writeHeader(Out out, List<? extends GridColumn> columns) {
          out.appendText(columns.stream().map(c -> quote(c.getName())).collect(Collectors.joining(",")) + "\n");
        }

        @Override
        public void writeRow(Out out, GridRow row, List<? extends GridColumn> columns) {
          out.appendText(columns.stream().map(c -> {
            Object value = c.getValue(row);
            return value == null ? "" : quote(formatter.objectToString(value, c));
          }).collect(Collectors.joining(",")) + "\n");
        }
      };
    }
  };

  public static DataExtractorFactory getCsv() {
    return CSV;
  }

  public static boolean getSkipGeneratedColumns(CoreGrid<?, ?> grid) {
    return false;
  }

  public static boolean getSkipComputedColumns(CoreGrid<?, ?> grid) {
    return false;
  }

  private static String quote(String value) {
    if (value.contains(",") || value.contains("\"") || value.contains("\n")) return "\"" + value.replace("\"", "\"\"") + "\"";
    return value;
  }
}
