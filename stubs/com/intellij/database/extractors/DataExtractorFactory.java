// Stand-in for the data grid's extractor factory.
package com.intellij.database.extractors;

public interface DataExtractorFactory {
  String getName();

  DataExtractor createExtractor(ObjectFormatter formatter, ExtractionConfig config);
}
