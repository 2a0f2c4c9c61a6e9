// Stand-in for the chart library's data frame: named columns of equal length.
package com.intellij.charts.dataframe

import com.intellij.charts.dataframe.columns.Column

interface DataFrame {
  val columns: List<Column>
}

class DataFrameImpl(override val columns: List<Column>) : DataFrame
