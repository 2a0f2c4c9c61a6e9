// Stand-in for the host platform's data context and data keys.
package com.intellij.openapi.actionSystem

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import java.util.concurrent.ConcurrentHashMap

class DataKey<T : Any> private constructor(val name: String) {
  fun getData(dataContext: DataContext): T? = dataContext.getData(this)

  fun `is`(dataId: String): Boolean = name == dataId

  override fun toString(): String = name

  companion object {
    private val keys = ConcurrentHashMap<String, DataKey<*>>()

    @JvmStatic
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> create(name: String): DataKey<T> = keys.getOrPut(name) { DataKey<T>(name) } as DataKey<T>
  }
}

fun interface DataContext {
  fun getData(dataId: String): Any?

  @Suppress("UNCHECKED_CAST")
  fun <T : Any> getData(key: DataKey<T>): T? = getData(key.name) as T?

  companion object {
    @JvmField
    val EMPTY_CONTEXT: DataContext = DataContext { null }
  }
}

object CommonDataKeys {
  @JvmField val PROJECT: DataKey<Project> = DataKey.create("project")
  @JvmField val VIRTUAL_FILE: DataKey<VirtualFile> = DataKey.create("virtualFile")
  @JvmField val EDITOR: DataKey<com.intellij.openapi.editor.Editor> = DataKey.create("editor")
  @JvmField val VIRTUAL_FILE_ARRAY: DataKey<Array<VirtualFile>> = DataKey.create("virtualFileArray")
}

object PlatformDataKeys {
  @JvmField val CONTEXT_COMPONENT: DataKey<java.awt.Component> = DataKey.create("contextComponent")
  @JvmField val CONTEXT_MENU_POINT: DataKey<java.awt.Point> = DataKey.create("contextMenuPoint")
  @JvmField val COPY_PROVIDER: DataKey<com.intellij.ide.CopyProvider> = DataKey.create("copyProvider")
}

/** Builds a data context from key-value pairs, with an optional parent to fall back on. */
class SimpleDataContext private constructor(private val map: Map<String, Any>, private val parent: DataContext?) : DataContext {
  override fun getData(dataId: String): Any? = map[dataId] ?: parent?.getData(dataId)

  class Builder internal constructor(private val parent: DataContext?) {
    private val map = HashMap<String, Any>()

    fun <T : Any> add(key: DataKey<T>, value: T?): Builder = apply { if (value != null) map[key.name] = value }

    fun build(): DataContext = SimpleDataContext(map, parent)
  }

  companion object {
    @JvmStatic
    fun builder(): Builder = Builder(null)

    @JvmStatic
    fun builder(parent: DataContext?): Builder = Builder(parent)

  }
}
