// Stand-in for the data grid's producer, which answers a data request.
package com.intellij.database.datagrid;

public interface DataProducer {
  void processRequest(GridDataRequest request);
}
