/*
 * Loads all rows of a retriever chunk by chunk into a DataConsumer. The first non-null chunk
 * builds the columns, which are set only once. Rows in each chunk are numbered from the running
 * row count, and an optional callback sees each chunk's rows together with the columns before they
 * are added. A null chunk ends the load and reports the total row count.
 */
package com.intellij.scientific.tables.dump;

import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataRequest;
import com.intellij.database.datagrid.GridRow;
import com.intellij.scientific.tables.DSGridLoader;
import com.intellij.scientific.tables.DSTableRawData;
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DataProducerHelper {
  /**
   * An empty context object, shared by every consumer call within one load.
   */
  public static class DSContext implements GridDataRequest.Context {

  }

  public static void loadData(@NotNull DSTableDataRetrieverFromDataSource tableDataRetriever, @NotNull DataConsumer consumer) {
    loadData(tableDataRetriever, consumer, null);
  }

  public static void loadData(@NotNull DSTableDataRetrieverFromDataSource tableDataRetriever, @NotNull DataConsumer consumer,
                              @Nullable BiConsumer<List<GridRow>, List<GridColumn>> additionalCellsProcessing) {
    GridDataRequest.Context context = new DSContext();
    // Single-element arrays let the lambda update these values, since locals captured by a lambda
    // must be effectively final.
    int[] rowsLoaded = {0};
    boolean[] columnsSet = {false};
    // Holds the column list built from the first chunk, so later chunks pass the same columns to
    // the callback.
    List<List<GridColumn>> columns = new ArrayList<>();
    columns.add(new ArrayList<>());
    // Asks for rows 0 through getNRows(). For example, chunks of 100 and then 50 rows get start
    // indices 0 and 100, and afterLastRowAdded receives 150.
    tableDataRetriever.loadInChunks(null,  0, tableDataRetriever.getNRows(), null, (DSTableRawData data, Boolean isEof) -> {
      if (data != null) {
        List<GridRow> rows = DSGridLoader.Companion.createRows(data, rowsLoaded[0]);
        if (!columnsSet[0]) {
          columnsSet[0] = true;
          columns.set(0, DSGridLoader.Companion.createColumns(tableDataRetriever, rows, tableDataRetriever.getNColumns()));
          consumer.setColumns(context, columns.get(0).toArray(new GridColumn[0]));
        }
        if (additionalCellsProcessing != null) {
          additionalCellsProcessing.accept(rows, columns.get(0));
        }
        consumer.addRows(context, rows);
        rowsLoaded[0] = rowsLoaded[0] + rows.size();
      } else {
        // a null chunk signals that all rows have been delivered
        consumer.afterLastRowAdded(context, rowsLoaded[0]);
      }
      // The callback is a Kotlin function type, so it must return Unit.
      return Unit.INSTANCE;
    });
  }
}
