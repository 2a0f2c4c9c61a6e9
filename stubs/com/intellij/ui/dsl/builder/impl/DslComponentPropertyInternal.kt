// Stand-in for the host platform's internal UI DSL client properties.
package com.intellij.ui.dsl.builder.impl

object DslComponentPropertyInternal {
  const val PREFERRED_COLUMNS_LABEL_WORD_WRAP: String = "dsl.preferredColumnsLabelWordWrap"
}
