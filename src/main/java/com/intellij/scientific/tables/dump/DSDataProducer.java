/*
 * Serves a grid data request by streaming all rows of its retriever into the request, which must
 * also be a DataConsumer, and then completes the request's promise.
 */
package com.intellij.scientific.tables.dump;

import com.intellij.database.datagrid.DataConsumer;
import com.intellij.database.datagrid.DataProducer;
import com.intellij.database.datagrid.GridDataRequest;
import com.intellij.scientific.tables.api.DSTableDataRetrieverFromDataSource;

import org.jetbrains.annotations.NotNull;

public class DSDataProducer implements DataProducer {
  private final DSTableDataRetrieverFromDataSource myTableDataRetriever;

  public DSDataProducer(@NotNull DSTableDataRetrieverFromDataSource tableDataRetriever) {
    myTableDataRetriever = tableDataRetriever;
  }

  @Override
  public void processRequest(@NotNull GridDataRequest request) {
    // A request that is not a consumer fails through its promise instead of throwing.
    DataConsumer consumer = request instanceof DataConsumer ? (DataConsumer)request : null;
    if (consumer == null) {
      request.getPromise().setError("GridDataRequest must implement DataConsumer. request: " + request);
      return;
    }
    DataProducerHelper.loadData(myTableDataRetriever, consumer);
    // The promise is completed with a null result only after loadData has returned.
    request.getPromise().setResult(null);
  }
}
