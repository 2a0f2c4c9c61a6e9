// Stand-in for the chart library's data frame columns.
package com.intellij.charts.dataframe.columns

abstract class Column(val name: String) {
  abstract val size: Int

  /** The value at [index] as a number, or null when it is none. */
  abstract fun numberAt(index: Int): Double?
}

class DoubleColumn(name: String, val values: MutableList<Double?>) : Column(name) {
  override val size: Int get() = values.size
  override fun numberAt(index: Int): Double? = values[index]
}

class IntColumn(name: String, val values: MutableList<Int?>) : Column(name) {
  override val size: Int get() = values.size
  override fun numberAt(index: Int): Double? = values[index]?.toDouble()
}

class LongColumn(name: String, val values: MutableList<Long?>) : Column(name) {
  override val size: Int get() = values.size
  override fun numberAt(index: Int): Double? = values[index]?.toDouble()
}

class StringColumn(name: String, val values: MutableList<String?>) : Column(name) {
  override val size: Int get() = values.size
  override fun numberAt(index: Int): Double? = null
}
