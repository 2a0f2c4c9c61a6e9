// Stand-in for the data grid's appearance settings, kept on the grid.
package com.intellij.database.datagrid;

public class DataGridAppearance {
  private int myVisibleRowCount = 15;
  private int myAdditionalRows;
  private boolean myTransparentColumnHeaderBackground;
  private boolean myTransparentRowHeaderBackground;
  private String myAnonymousColumnName = "";
  private boolean myAllowMultilineColumnLabels;
  private boolean myStriped;
  private boolean myShowHorizontalLines;
  private boolean myHoveredRowBgHighlighting;
  private boolean mySpaceForHorizontalScrollbar;

  public void setResultViewVisibleRowCount(int count) { myVisibleRowCount = count; }
  public void setResultViewAdditionalRowsCount(int count) { myAdditionalRows = count; }
  public boolean isTransparentColumnHeaderBackground() { return myTransparentColumnHeaderBackground; }
  public void setTransparentColumnHeaderBackground(boolean value) { myTransparentColumnHeaderBackground = value; }
  public boolean isTransparentRowHeaderBackground() { return myTransparentRowHeaderBackground; }
  public void setTransparentRowHeaderBackground(boolean value) { myTransparentRowHeaderBackground = value; }
  public String getAnonymousColumnName() { return myAnonymousColumnName; }
  public void setAnonymousColumnName(String name) { myAnonymousColumnName = name; }
  public boolean isResultViewAllowMultilineColumnLabels() { return myAllowMultilineColumnLabels; }
  public void setResultViewAllowMultilineColumnLabels(boolean value) { myAllowMultilineColumnLabels = value; }
  public boolean isResultViewStriped() { return myStriped; }
  public void setResultViewStriped(boolean value) { myStriped = value; }
  public boolean isResultViewSetShowHorizontalLines() { return myShowHorizontalLines; }
  public void setResultViewSetShowHorizontalLines(boolean value) { myShowHorizontalLines = value; }
  public boolean isHoveredRowBgHighlightingEnabled() { return myHoveredRowBgHighlighting; }
  public void setHoveredRowBgHighlightingEnabled(boolean value) { myHoveredRowBgHighlighting = value; }
  public void addSpaceForHorizontalScrollbar(boolean value) { mySpaceForHorizontalScrollbar = value; }
}
