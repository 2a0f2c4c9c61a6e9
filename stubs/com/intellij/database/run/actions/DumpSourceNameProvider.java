// Stand-in for the data grid's name of a dump source.
package com.intellij.database.run.actions;

public interface DumpSourceNameProvider<T> {
  String getName(T source);

  String getQueryText(T source);
}
