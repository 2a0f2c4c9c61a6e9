/*
 * Holds one extra debugger session tab's id, content id, title, optional tooltip and icon, and
 * closeability as a serializable value.
 */
package com.intellij.platform.debugger.impl.rpc

import com.intellij.ide.ui.icons.IconId
import kotlinx.serialization.Serializable

/**
 * Every property type, IconId included, must itself be serializable for the generated serializer
 * to compile.
 */
@Serializable
data class XDebuggerSessionAdditionalTabDto(
  val id: Int,
  val contentId: String,
  val title: String,
  val tooltip: String?,
  val icon: IconId?,
  val closeable: Boolean,
)
