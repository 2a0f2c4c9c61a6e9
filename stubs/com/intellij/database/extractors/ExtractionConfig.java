// Stand-in for the data grid's extraction settings.
package com.intellij.database.extractors;

public final class ExtractionConfig {
  private final boolean myTransposed;
  private final boolean myAddGeneratedColumns;
  private final boolean myAddComputedColumns;

  ExtractionConfig(boolean transposed, boolean addGenerated, boolean addComputed) {
    myTransposed = transposed;
    myAddGeneratedColumns = addGenerated;
    myAddComputedColumns = addComputed;
  }

  public boolean isTransposed() { return myTransposed; }
  public boolean isAddGeneratedColumns() { return myAddGeneratedColumns; }
  public boolean isAddComputedColumns() { return myAddComputedColumns; }

  public static final class Builder {
    private boolean myTransposed;
    private boolean myAddGeneratedColumns = true;
    private boolean myAddComputedColumns = true;

    public Builder setTransposed(boolean value) { myTransposed = value; return this; }
    public Builder setAddGeneratedColumns(boolean value) { myAddGeneratedColumns = value; return this; }
    public Builder setAddComputedColumns(boolean value) { myAddComputedColumns = value; return this; }
    public ExtractionConfig build() { return new ExtractionConfig(myTransposed, myAddGeneratedColumns, myAddComputedColumns); }
  }
}
