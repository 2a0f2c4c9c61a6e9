// Stand-in for the data grid's dump handler: asks the producer for all data and writes it with the extractor.
package com.intellij.database.dump;

import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataGrid;
import com.intellij.database.datagrid.DataProducer;
import com.intellij.database.datagrid.GridColumn;
import com.intellij.database.datagrid.GridDataRequest;
import com.intellij.database.datagrid.GridRow;
import com.intellij.database.extractors.BaseObjectFormatter;
import com.intellij.database.extractors.DataExtractor;
import com.intellij.database.extractors.DataExtractorFactory;
import com.intellij.database.extractors.ExtractionConfig;
import com.intellij.database.run.actions.DumpSourceNameProvider;
import com.intellij.database.util.Out;
import com.intellij.openapi.project.Project;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class BaseGridHandler implements DumpHandler<DataGrid> {
  private final DataGrid myGrid;
  private final DumpSourceNameProvider<DataGrid> myNameProvider;
  private final ExtractionHelper myManager;
  private final DataExtractorFactory myFactory;
  private final ExtractionConfig myConfig;

  protected BaseGridHandler(Project project, DataGrid grid, DumpSourceNameProvider<DataGrid> nameProvider, ExtractionHelper manager,
                            DataExtractorFactory factory, ExtractionConfig config) {
    myGrid = grid;
    myNameProvider = nameProvider;
    myManager = manager;
    myFactory = factory;
    myConfig = config;
  }

  protected abstract DataProducer getProducer(DataGrid source, int subQueryIndex, int resultSetIndex);

  protected abstract DataProducer createProducer(DataGrid grid, int index);

  @Override
  public Path performDump() throws Exception {
    DataExtractor extractor = myFactory.createExtractor(new BaseObjectFormatter(), myConfig);
    Out out = new Out();
    Request request = new Request(out, extractor);
    getProducer(myGrid, 0, 0).processRequest(request);
    if (request.myPromise.getError() != null) throw new IllegalStateException(request.myPromise.getError());
    String name = myNameProvider.getName(myGrid);
    Path file = myManager.getTargetFile(name == null || name.isBlank() ? "table" : name, extractor.getFileExtension());
    Files.writeString(file, out.getString());
    return file;
  }

  private static final class Request implements GridDataRequest, DataConsumer {
    private final Promise myPromise = new Promise();
    private final Out myOut;
    private final DataExtractor myExtractor;
    private List<GridColumn> myColumns = new ArrayList<>();

    private Request(Out out, DataExtractor extractor) {
      myOut = out;
      myExtractor = extractor;
    }

    @Override public Promise getPromise() { return myPromise; }

    @Override
    public void setColumns(Context context, GridColumn[] columns) {
      myColumns = Arrays.asList(columns);
      myExtractor.writeHeader(myOut, myColumns);
    }

    @Override
    public void addRows(Context context, List<? extends GridRow> rows) {
      for (GridRow row : rows) myExtractor.writeRow(myOut, row, myColumns);
    }

    @Override
    public void afterLastRowAdded(Context context, int total) {
    }
  }
}
