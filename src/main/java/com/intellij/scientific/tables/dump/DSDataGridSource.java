/*
 * Adapts a grid and its table data retriever into a dump source, choosing the name provider and
 * the data producer by the retriever's kind. A nested-table retriever names the dump by its
 * top-level init expression and gets a nested-aware producer. Any other retriever is named by its
 * current table expression and is read through DSDataProducer. Both name providers return an empty
 * query text.
 */
package com.intellij.scientific.tables.dump;

import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataProducer;
import com.intellij.database.run.actions.DumpSource;
import com.intellij.database.run.actions.DumpSourceNameProvider;
import com.intellij.scientific.tables.NestedTableDataRetrieverFromDataSource;
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DSDataGridSource extends DumpSource.DataGridSource {
  /**
   * Set once at construction; its runtime type decides the branch taken in both getNameProvider
   * and createProducer.
   */
  private final DSTableDataRetrieverFromDataSource myTableDataRetrieverFromDataSource;

  public DSDataGridSource(@NotNull DataGrid grid, @NotNull DSTableDataRetrieverFromDataSource tableDataRetriever) {
    super(grid);
    myTableDataRetrieverFromDataSource = tableDataRetriever;
  }

  @Override
  public @NotNull DumpSourceNameProvider<DataGrid> getNameProvider() {
    if (myTableDataRetrieverFromDataSource instanceof NestedTableDataRetrieverFromDataSource) {
      return new NestedTableDumpSourceNameProvider((NestedTableDataRetrieverFromDataSource)myTableDataRetrieverFromDataSource);
    }
    // A new provider is built on each call, and it reads the table expression only when getName
    // runs, so the name follows the retriever's state at that time.
    return new DumpSourceNameProvider<DataGrid>() {
      @NotNull
      @Override
      public String getName(@NotNull DataGrid source) {
        return myTableDataRetrieverFromDataSource.getCurrentTableExpression();
      }

      @Override
      public @NotNull String getQueryText(@NotNull DataGrid source) {
        return "";
      }
    };
  }

  public @NotNull DSTableDataRetrieverFromDataSource getTableDataRetrieverFromDataSource() {
    return myTableDataRetrieverFromDataSource;
  }

  /**
   * Names the dump after the top-level init expression rather than the current one, and that name
   * may be null.
   */
  private static class NestedTableDumpSourceNameProvider implements DumpSourceNameProvider<DataGrid> {
    private final NestedTableDataRetrieverFromDataSource myNestedTableDataRetriever;

    private NestedTableDumpSourceNameProvider(@NotNull NestedTableDataRetrieverFromDataSource nestedTableDataRetriever) {
      myNestedTableDataRetriever = nestedTableDataRetriever;
    }

    @Override
    public @Nullable String getName(@NotNull DataGrid source) {
      return myNestedTableDataRetriever.getTopLevelInitExpression();

    }

    @Override
    public @Nullable String getQueryText(@NotNull DataGrid source) {
      return "";
    }
  }

  @Override
  public @NotNull DataProducer createProducer() {
    // Uses the same type test as getNameProvider, so a dump's name and its rows come from the same
    // kind of retriever.
    if (myTableDataRetrieverFromDataSource instanceof NestedTableDataRetrieverFromDataSource nestedTableDataRetriever) {
      return new NestedTableAwareDataProducer(nestedTableDataRetriever);
    } else {
      return new DSDataProducer(myTableDataRetrieverFromDataSource);
    }
  }
}
