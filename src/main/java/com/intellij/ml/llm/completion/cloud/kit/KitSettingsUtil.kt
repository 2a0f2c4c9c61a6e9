package com.intellij.ml.llm.completion.cloud.kit

/** Runs [block] with this text unless it is blank. */
internal inline fun String.letNotBlank(block: (String) -> Unit) {
  // Blank means empty or only white space; [block] then never runs.
  if (isNotBlank()) block(this)
}
