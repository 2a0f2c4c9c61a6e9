// Stand-in for the data grid's set of model indices.
package com.intellij.database.datagrid;

import java.util.ArrayList;
import java.util.List;

public final class ModelIndexSet<T> {
  private final int[] myValues;

  private ModelIndexSet(int[] values) {
    myValues = values;
  }

  public static <T> ModelIndexSet<T> of(int... values) {
    return new ModelIndexSet<>(values.clone());
  }

  public static <T> ModelIndexSet<T> range(int from, int to) {
    int[] values = new int[Math.max(0, to - from)];
    for (int i = 0; i < values.length; i++) values[i] = from + i;
    return new ModelIndexSet<>(values);
  }

  public int size() {
    return myValues.length;
  }

  public int[] asArray() {
    return myValues.clone();
  }

  public List<ModelIndex<T>> asList() {
    List<ModelIndex<T>> list = new ArrayList<>();
    for (int v : myValues) list.add(ModelIndex.of(v));
    return list;
  }
}
