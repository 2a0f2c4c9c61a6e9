package com.intellij.jupyter.core.editor.handlers

/** Why the code of a data-input cell is generated: to save it, to check it after loading, to run it, or to turn the cell into code. */
enum class DataInputCodeGenerationContext { BEFORE_SAVE, AFTER_LOADING, FOR_EXECUTION, FOR_CONVERSION }
