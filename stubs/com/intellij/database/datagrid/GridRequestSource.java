// Stand-in for the data grid's request source: where a load came from, with a callback done when it ends.
package com.intellij.database.datagrid;

import com.intellij.openapi.util.ActionCallback;

public class GridRequestSource {
  public interface RequestPlace {
  }

  private final RequestPlace myPlace;
  private final ActionCallback myCallback = new ActionCallback();

  public GridRequestSource(RequestPlace place) {
    myPlace = place;
  }

  public RequestPlace getPlace() {
    return myPlace;
  }

  public ActionCallback getActionCallback() {
    return myCallback;
  }
}
