// Stand-in for the data grid's data request, whose promise tells when the producer is done.
package com.intellij.database.datagrid;

public interface GridDataRequest {
  Promise getPromise();

  interface Context {
  }

  final class Promise {
    private volatile boolean myDone;
    private volatile String myError;

    public void setResult(Object result) {
      myDone = true;
    }

    public void setError(String error) {
      myError = error;
      myDone = true;
    }

    public boolean isDone() {
      return myDone;
    }

    public String getError() {
      return myError;
    }
  }
}
