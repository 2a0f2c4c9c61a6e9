/*
 * Holds icon constants for table column types and dataframe kinds. Each constant is loaded through
 * one shared helper, which asks the platform IconManager for a rasterized icon from an SVG
 * resource found on this class's class loader.
 */
package com.intellij.scientific.tables;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class ScientificTablesIcons {
  /**
   * The path is resolved against this class's class loader, and cacheKey and flags are passed
   * through to IconManager unchanged.
   */
  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, ScientificTablesIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Each nested holder is initialized on its own, so its icons load only when that group is first
   * accessed.
   */
  public static final class ColumnTypes {
    public static final @NotNull Icon BoolType = load("icons/columnTypes/boolType.svg", 244314856, 2);
    public static final @NotNull Icon NumericType = load("icons/columnTypes/numericType.svg", 308673445, 2);
    public static final @NotNull Icon ObjectType = load("icons/columnTypes/objectType.svg", 1339064488, 2);
    public static final @NotNull Icon StringType = load("icons/columnTypes/stringType.svg", 581567328, 2);
    public static final @NotNull Icon TemporalType = load("icons/columnTypes/temporalType.svg", -239481041, 2);
  }

  /**
   * Groups the dataframe-library icons, loaded together when this holder is first accessed.
   */
  public static final class Dataframes {
    public static final @NotNull Icon NumPy = load("icons/dataframes/numPy.svg", -950957593, 2);
    public static final @NotNull Icon Pandas = load("icons/dataframes/pandas.svg", -1432595650, 2);
    public static final @NotNull Icon Polars = load("icons/dataframes/polars.svg", 1244997887, 2);
    public static final @NotNull Icon PyTorch = load("icons/dataframes/pyTorch.svg", 68886620, 0);
    public static final @NotNull Icon TensorFlow = load("icons/dataframes/tensorFlow.svg", -1761181004, 2);
  }
}
