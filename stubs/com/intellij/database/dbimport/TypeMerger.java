// Stand-in for the data import's column type: accepts the values it can hold.
package com.intellij.database.dbimport;

import java.util.function.Predicate;

public interface TypeMerger {
  String getName();

  boolean accepts(String value);

  final class Simple implements TypeMerger {
    private final String myName;
    private final Predicate<String> myAccepts;

    public Simple(String name, Predicate<String> accepts) {
      myName = name;
      myAccepts = accepts;
    }

    @Override public String getName() { return myName; }
    @Override public boolean accepts(String value) { return myAccepts.test(value); }
  }
}
