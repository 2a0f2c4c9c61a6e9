// Stand-in for the data grid's index of a row or column in the model.
package com.intellij.database.datagrid;

public final class ModelIndex<T> {
  private final int myValue;

  private ModelIndex(int value) {
    myValue = value;
  }

  public static <T> ModelIndex<T> of(int value) {
    return new ModelIndex<>(value);
  }

  public int asInteger() {
    return myValue;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof ModelIndex<?> other && other.myValue == myValue;
  }

  @Override
  public int hashCode() {
    return myValue;
  }

  @Override
  public String toString() {
    return String.valueOf(myValue);
  }
}
