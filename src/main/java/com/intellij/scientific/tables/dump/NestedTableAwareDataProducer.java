/*
 * Loads a table from a data source in full, including every row of dynamic nested tables that are
 * only partly loaded. processRequest switches to the top-level view of the retriever, temporarily
 * enlarges its chunk size and hands each loaded chunk of rows and columns to
 * NestedTablesProcessing. That callback starts a LoadNestedTableRowsTask for each partly loaded
 * nested cell. The task enters the nested table, loads its rows chunk by chunk, handles deeper
 * nested cells first, and then inserts each chunk.
 */
package com.intellij.scientific.tables.dump;

import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataProducer;
import com.intellij.database.datagrid.DynamicNestedTable;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataRequest;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.datagrid.HierarchicalColumnsDataGridModel;
import com.intellij.database.datagrid.NestedTable;
import com.intellij.database.datagrid.NestedTablesDataGridModel.NestedTableCellCoordinate;
import com.intellij.scientific.tables.DSGridLoader;
import com.intellij.scientific.tables.DSTableRawData;
import com.intellij.scientific.tables.NestedTableDataRetrieverFromDataSource;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.ContainerUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

import kotlin.Unit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Data producer whose request promise gets its result only after the whole table, nested levels
 * included, has been loaded.
 */
public class NestedTableAwareDataProducer implements DataProducer {

  /**
   * Retriever given at construction; each request starts from its top-level view rather than from
   * whichever nested level it points at.
   */
  private final @NotNull NestedTableDataRetrieverFromDataSource myTableDataRetrieverFromDataSource;

  public NestedTableAwareDataProducer(@NotNull NestedTableDataRetrieverFromDataSource tableDataRetrieverFromDataSource) {
    myTableDataRetrieverFromDataSource = tableDataRetrieverFromDataSource;
  }

  @Override
  public void processRequest(@NotNull GridDataRequest request) {
    // The request must also receive the loaded data; if it cannot, the promise fails and nothing
    // is loaded.
    DataConsumer consumer = request instanceof DataConsumer ? (DataConsumer)request : null;
    if (consumer == null) {
      request.getPromise().setError("GridDataRequest must implement DataConsumer. request: " + request);
      return;
    }

    NestedTableDataRetrieverFromDataSource tableDataRetriever = myTableDataRetrieverFromDataSource.asTopLevelTableDataRetrieverFromDataSource();
    increaseChunkSizeAndLoad(tableDataRetriever, consumer);

    request.getPromise().setResult(null);
  }

  private static void increaseChunkSizeAndLoad(@NotNull NestedTableDataRetrieverFromDataSource tableDataRetriever,
                                               @NotNull DataConsumer consumer) {
    int chunkSize = tableDataRetriever.getChunkSize();
    // The chunk size only ever grows here: 50,000 rows gives 500, replacing a chunk size of 100,
    // while 5,000 rows gives 50 and the existing 100 stays.
    int newChunkSize = tableDataRetriever.getNRows() / 100;
    if (newChunkSize > chunkSize) {
      tableDataRetriever.setChunkSize(newChunkSize);
    }
    DataProducerHelper.loadData(tableDataRetriever, consumer, new NestedTablesProcessing(tableDataRetriever));
    // Puts the original chunk size back once loading has returned, so later loads through this
    // retriever use it again.
    tableDataRetriever.setChunkSize(chunkSize);
  }

  /**
   * Callback run on each loaded chunk, with the rows of that chunk and the table's columns.
   */
  private static class NestedTablesProcessing implements BiConsumer<@NotNull List<GridRow>, @NotNull List<GridColumn>> {

    private final NestedTableDataRetrieverFromDataSource myTableDataRetriever;

    private NestedTablesProcessing(NestedTableDataRetrieverFromDataSource tableDataRetriever) {
      myTableDataRetriever = tableDataRetriever;
    }

    @Override
    public void accept(@NotNull List<GridRow> rows, @NotNull List<GridColumn> columns) {
      for (GridRow row : rows) {
        for (GridColumn column : columns) {
          Object cellValue = column.getValue(row);
          if (cellValue instanceof DynamicNestedTable nestedTable) {
            // A nested table whose loaded row count equals its total is already complete and is
            // skipped.
            if (nestedTable.getRowsNum() != nestedTable.getTotalRowsNum()) {
              LoadNestedTableRowsTask task = new LoadNestedTableRowsTask(myTableDataRetriever);
              // The path starts with the single top-level cell that holds the nested table.
              task.accept(List.of(new NestedTableCellCoordinate(row, column)), nestedTable);
            }
          }
        }
      }
    }
  }

  /**
   * Task which loads all the rows in the nested table, including nested tables inside. Tasks are executed sequentially,
   * meaning we directly receive raw data from the data source and parse it.
   */
  public static class LoadNestedTableRowsTask implements BiConsumer<@NotNull List<NestedTableCellCoordinate>, @NotNull NestedTable> {

    private final @NotNull NestedTableDataRetrieverFromDataSource myTableDataRetriever;

    public LoadNestedTableRowsTask(@NotNull NestedTableDataRetrieverFromDataSource tableDataRetriever) {
      myTableDataRetriever = tableDataRetriever;
    }

    @Override
    public void accept(@NotNull List<NestedTableCellCoordinate> path, @NotNull NestedTable nestedTable) {
      // Nested cells have no grid columns of their own, so leaf columns are derived from the
      // nested table's column hierarchy.
      HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode root = nestedTable.getColumnsHierarchy();
      List<DummyGridColumnImpl> nestedTableColumns = getLeafColumns(root);

      // Only the last coordinate is used to enter the table; the full path is kept so deeper tasks
      // can extend it.
      NestedTableDataRetrieverFromDataSource innerDataRetriever = myTableDataRetriever.enterNestedTable(ContainerUtil.getLastItem(path), nestedTable);
      // Nested tables use a tenth of their row count, so 2,000 rows raises the chunk size to 200
      // if that is larger than the current size.
      int newChunkSize = innerDataRetriever.getNRows() / 10;
      if (newChunkSize > innerDataRetriever.getChunkSize()) {
        innerDataRetriever.setChunkSize(newChunkSize);
      }
      // Single-element array so the lambda can update it; it holds both the index of the next
      // chunk's first row and the position where that chunk is inserted.
      int[] rowsLoaded = {0};
      innerDataRetriever.loadInChunks(null,
                                      0,
                                      innerDataRetriever.getNRows(),
                                      null,
                                      (rawData, endOfTableReached) -> {
                                        // A null chunk is ignored and leaves the offset unchanged.
                                        DSTableRawData data = ((DSTableRawData)rawData);
                                        if (data != null) {
                                          List<GridRow> rows = DSGridLoader.Companion.createRows(data, rowsLoaded[0]);
                                          for (GridRow row : rows) {
                                            for (GridColumn column : nestedTableColumns) {
                                              Object value = column.getValue(row);
                                              if (value instanceof DynamicNestedTable nested
                                                  && nested.getRowsNum() != nested.getTotalRowsNum()) {
                                                // Depth-first recursion: the deeper table is loaded
                                                // through this table's retriever, with the path
                                                // extended by one coordinate, before the current
                                                // chunk is inserted.
                                                new LoadNestedTableRowsTask(innerDataRetriever)
                                                  .accept(ContainerUtil.append(path, new NestedTableCellCoordinate(row, column)), nested);
                                              }
                                            }
                                          }
                                          // Chunks arrive in order, so inserting at the running
                                          // offset appends them one after another.
                                          nestedTable.insertRows(rowsLoaded[0], rows);
                                          rowsLoaded[0] += rows.size();
                                        }
                                        // The callback has a Kotlin function type, so it must
                                        // return Unit.
                                        return Unit.INSTANCE;
                                      });
    }

    /**
     * Flattens the hierarchy into its leaf columns, each carrying the chain of child indexes from
     * the root.
     */
    private static @NotNull List<DummyGridColumnImpl> getLeafColumns(@NotNull HierarchicalColumnsDataGridModel.@NotNull ColumnNamesHierarchyNode root) {
      List<DummyGridColumnImpl> leafColumns = new ArrayList<>();
      List<HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode> children = root.getChildren();
      for (int idx = 0; idx < children.size(); idx++) {
        // Each child of the root starts its own path; the root itself is not part of any index.
        constructLeafColumnsRecursively(children.get(idx), new int[]{idx}, leafColumns);
      }
      return leafColumns;
    }

    private static void constructLeafColumnsRecursively(@NotNull HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode node,
                                                        int[] path,
                                                        @NotNull List<DummyGridColumnImpl> result) {
      // Example: if the root has children A and B, and B has children x and y, the leaves get the
      // paths [0], [1,0] and [1,1].
      if (node.getChildren().isEmpty()) {
        result.add(new DummyGridColumnImpl(path, node));
      }
      for (int i = 0; i < node.getChildren().size(); i++) {
        HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode n = node.getChildren().get(i);
        // ArrayUtil.append gives each child its own extended path, so siblings never share an
        // array.
        constructLeafColumnsRecursively(n, ArrayUtil.append(path, i), result);
      }
    }

    /**
     * Minimal column for reading nested cells; only the value, the column number and the name are
     * supported.
     */
    private static final class DummyGridColumnImpl implements GridColumn {

      private final int[] myHierarchicalIdx;
      private final HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode myNode;

      private DummyGridColumnImpl(int[] path, HierarchicalColumnsDataGridModel.ColumnNamesHierarchyNode node) {
        myHierarchicalIdx = path;
        myNode = node;
      }

      @Override
      public @Nullable Object getValue(@NotNull GridRow row) {
        // Walks the row's values along the stored index chain to reach the leaf value.
        return HierarchicalColumnsDataGridModel.extractValueByHierarchicalIndex(GridRow.getValues(row), myHierarchicalIdx);
      }

      @Override
      public int getColumnNumber() {
        // Index of the leaf within its parent, so a leaf with the path [1,1] reports 1.
        return myHierarchicalIdx[myHierarchicalIdx.length - 1];
      }

      @Override
      public int getType() {
        // Type information is not available from the hierarchy, so callers must not ask for it.
        throw new IllegalStateException("Should not be called");
      }

      @Override
      public @NotNull String getName() {
        return myNode.getName();
      }

      @Override
      public @Nullable String getTypeName() {
        throw new IllegalStateException("Should not be called");
      }
    }
  }
}
