// Stand-in for the data import's type guessing from text values.
package com.intellij.database.dbimport;

import java.util.List;

public final class CsvImportUtil {
  /** The first of [more] that accepts every non-empty value; [fallback] when none does or there are no values. */
  public static TypeMerger getPreferredTypeMergerBasedOnContent(List<String> values, TypeMerger fallback, TypeMerger... more) {
    List<String> present = values.stream().filter(v -> v != null && !v.isEmpty()).toList();
    if (present.isEmpty()) return fallback;
    for (TypeMerger merger : more) {
      if (present.stream().allMatch(merger::accepts)) return merger;
    }
    return fallback;
  }
}
