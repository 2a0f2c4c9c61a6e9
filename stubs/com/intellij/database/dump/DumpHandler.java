// Stand-in for the data grid's dump handler: writes a source's data to a file.
package com.intellij.database.dump;

import java.nio.file.Path;

public interface DumpHandler<T> {
  /** Writes the data and gives the file written. */
  Path performDump() throws Exception;
}
