// Stand-in for the data grid's column descriptor attributes.
package com.intellij.database.datagrid.mutating

interface ColumnDescriptor {
  enum class Attribute { HIGHLIGHTED }
}
