// Stand-in for the data grid's text-document hook-up; only its type guessing is used.
package com.intellij.database.datagrid;

import com.intellij.database.dbimport.TypeMerger;

import java.sql.Types;

public final class DocumentDataHookUp {
  public static final class DataMarkup {
    public static final TypeMerger STRING_MERGER = new TypeMerger.Simple("text", value -> true);
    public static final TypeMerger INTEGER_MERGER = new TypeMerger.Simple("integer", value -> value.matches("[+-]?\\d{1,9}"));
    public static final TypeMerger BIG_INTEGER_MERGER = new TypeMerger.Simple("bigint", value -> value.matches("[+-]?\\d+"));
    public static final TypeMerger DOUBLE_MERGER = new TypeMerger.Simple("double", value -> {
      try {
        Double.parseDouble(value);
        return true;
      }
      catch (NumberFormatException e) {
        return false;
      }
    });

    public static int getType(TypeMerger merger) {
      if (merger == INTEGER_MERGER) return Types.INTEGER;
      if (merger == BIG_INTEGER_MERGER) return Types.BIGINT;
      if (merger == DOUBLE_MERGER) return Types.DOUBLE;
      return Types.VARCHAR;
    }
  }
}
