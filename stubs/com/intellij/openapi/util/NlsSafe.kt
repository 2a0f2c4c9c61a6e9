// Stand-in for the host platform's marker of texts that need no translation.
package com.intellij.openapi.util

@Retention(AnnotationRetention.SOURCE)
annotation class NlsSafe
