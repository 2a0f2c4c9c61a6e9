// Stand-in for the host platform's outcome of an action run.
package com.intellij.openapi.actionSystem

/**
 * No instance can be made here, unlike the host, which offers PERFORMED and IGNORED results.
 */
class AnActionResult private constructor(val isPerformed: Boolean)
