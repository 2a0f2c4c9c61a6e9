// Stand-in for the data grid's extraction target: the file a dump of a named source goes to.
package com.intellij.database.dump;

import java.nio.file.Path;

public interface ExtractionHelper {
  Path getTargetFile(String sourceName, String extension);

  static ExtractionHelper toFolder(Path folder) {
    return (name, extension) -> folder.resolve(name.replaceAll("[^A-Za-z0-9._-]+", "_") + "." + extension);
  }
}
