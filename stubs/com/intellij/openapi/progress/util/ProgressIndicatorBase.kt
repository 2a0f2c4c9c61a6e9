// Stand-in for the host platform's base progress indicator, under the name its package gives it.
package com.intellij.openapi.progress.util

typealias ProgressIndicatorBase = com.intellij.openapi.progress.ProgressIndicatorBase
