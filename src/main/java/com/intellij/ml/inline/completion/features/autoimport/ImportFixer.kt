package com.intellij.ml.inline.completion.features.autoimport

/** Adds the imports an inserted suggestion needs. */
interface ImportFixer {
  /** Adds none. */
  object EMPTY : ImportFixer
}
