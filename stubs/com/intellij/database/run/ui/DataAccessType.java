// Stand-in for the data grid's choice of model: with the user's edits or as loaded.
package com.intellij.database.run.ui;

public enum DataAccessType { DATA_WITH_MUTATIONS, DATABASE_DATA }
