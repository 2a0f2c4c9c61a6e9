// Stand-in for the data grid's extraction config builder function.
package com.intellij.database.extractors

fun builder(): ExtractionConfig.Builder = ExtractionConfig.Builder()
