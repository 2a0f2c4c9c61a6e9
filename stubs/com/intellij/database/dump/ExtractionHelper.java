// Stand-in for the data grid's extraction target: the file a dump of a named source goes to.
package com.intellij.database.dump;

import java.nio.file.Path;

public interface ExtractionHelper {
  Path getTargetFile(String sourceName, String extension);

  static ExtractionHelper toFolder(Path folder) {
    return (name, extension) -> {
      // A name the file system takes: a long one is cut, and its hash keeps cut names apart.
      String safe = name.replaceAll("[^A-Za-z0-9._-]+", "_");
      if (safe.length() > 120) safe = safe.substring(0, 120) + "_" + Integer.toHexString(name.hashCode());
      return folder.resolve(safe + "." + extension);
    };
  }
}
