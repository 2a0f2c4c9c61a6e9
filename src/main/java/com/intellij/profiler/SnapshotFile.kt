package com.intellij.profiler

import java.io.File

/** A snapshot's file on disk; a temporary one is not kept once the session ends. */
class SnapshotFile(val file: File, val isTemp: Boolean)
