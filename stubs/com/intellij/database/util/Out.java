// Stand-in for the data grid's text output that extractors write to.
package com.intellij.database.util;

public class Out {
  private final StringBuilder myText = new StringBuilder();

  public Out appendText(CharSequence text) {
    myText.append(text);
    return this;
  }

  public String getString() {
    return myText.toString();
  }

  @Override
  public String toString() {
    return getString();
  }
}
