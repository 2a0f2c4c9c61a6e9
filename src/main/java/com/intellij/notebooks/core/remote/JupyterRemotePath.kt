/*
 * Models a remote notebook location as a normalized list of segments: the first segment is the
 * authority and the rest form the Jupyter path. The companion parse and get functions split
 * strings on "/" and pass the parts to the private constructor. The constructor drops "." and
 * empty parts and lets ".." pop a segment. Inputs it flags as invalid still produce an object, but
 * each one is logged once through a shared set. Equality, hashing and ordering use only the
 * normalized parts.
 */
package com.intellij.notebooks.core.remote

import com.intellij.openapi.diagnostic.logger
import com.intellij.util.Url
import com.intellij.util.containers.CollectionFactory
import java.util.Collections
import kotlin.jvm.JvmStatic

class JupyterRemotePath private constructor(rawFullPathParts: List<String>) : Comparable<JupyterRemotePath> {
  init {
    require(rawFullPathParts.isNotEmpty()) { "Constructor ${javaClass.simpleName} requires non-empty list as an argument." }
  }

  val fullPathParts: List<String> = buildList {
    var invalid = false

    for (part in rawFullPathParts) {
      when (part) {
        "/" -> invalid = true
        "" -> Unit
        "." -> Unit
        ".." -> if (size > 1) removeLast() else invalid = true
        else -> add(part)
      }
    }

    // An input made only of "." or empty parts normalizes to an empty list and is flagged.
    invalid = invalid || isEmpty()

    // add returns false for a raw list already reported, so each distinct list is logged once; the
    // Throwable captures the creating stack.
    if (invalid && reportedInvalidPaths.add(rawFullPathParts)) {
      logger<JupyterRemotePath>().info("Created an invalid JupyterRemotePath: `" +
                                       rawFullPathParts.joinToString(" / ") { "\"$it\"" } + "` => " +
                                       joinToString(" / ") { "\"$it\"" }, Throwable())
    }
  }

  val authority: String
    get() = fullPathParts[0]

  val name: String?
    get() = if (fullPathParts.size > 1) fullPathParts.last() else null

  val nameOrAuthority: String
    get() = fullPathParts.last()

  val jupyterPathParts: List<String>
    get() = fullPathParts.slice(1..<fullPathParts.size)

  val jupyterPath: String
    get() = jupyterPathParts.joinToString(PATH_SEPARATOR)

  val fullPath: String
    get() = fullPathParts.joinToString(PATH_SEPARATOR)

  /**
   * Computed once: true when only the authority remains.
   */
  val isAuthority: Boolean = jupyterPath.isEmpty()

  fun isParentForOrEqual(otherPath: JupyterRemotePath): Boolean {
    // Segment-wise prefix test: [h, a] is a parent of [h, a, b] but not of [h, ab]. The size check
    // runs first, so the slice stays in range.
    return fullPathParts.size <= otherPath.fullPathParts.size &&
           fullPathParts == otherPath.fullPathParts.slice(fullPathParts.indices)
  }

  fun getParent(): JupyterRemotePath? = if (fullPathParts.size > 1) JupyterRemotePath(fullPathParts.slice(0..fullPathParts.size - 2)) else null
  /**
   * Children pass through the same normalization, so resolve("..") yields the parent.
   */
  fun resolve(vararg childNames: String): JupyterRemotePath = JupyterRemotePath(fullPathParts + childNames)

  override fun toString(): String {
    return fullPath
  }

  override fun equals(other: Any?): Boolean {
    if (this === other) return true
    if (fullPathParts != (other as? JupyterRemotePath)?.fullPathParts) return false
    return true
  }

  override fun hashCode(): Int {
    return fullPathParts.hashCode()
  }

  /**
   * Lexicographic by segment; a strict prefix sorts first, e.g. [h, a] < [h, a, b].
   */
  override fun compareTo(other: JupyterRemotePath): Int {
    val i1 = fullPathParts.iterator()
    val i2 = other.fullPathParts.iterator()
    while (i1.hasNext() && i2.hasNext()) {
      val cmp = i1.next().compareTo(i2.next())
      if (cmp != 0) return cmp
    }
    return when {
      i1.hasNext() -> 1
      i2.hasNext() -> -1
      else -> 0
    }
  }


  companion object {
    const val PATH_SEPARATOR = "/"

    private val reportedInvalidPaths = Collections.newSetFromMap(CollectionFactory.createConcurrentSoftMap<List<String>, Boolean>())

    @JvmStatic
    fun parse(authorityAndPath: String): JupyterRemotePath? {
      // "h//a/" gives [h, a]; an empty or all-slash string gives null.
      val list = authorityAndPath.split(PATH_SEPARATOR).filter { it.isNotEmpty() }
      return if (list.isNotEmpty()) JupyterRemotePath(list) else null
    }

    @JvmStatic
    fun parse(url: Url): JupyterRemotePath? {
      val authority = url.authority ?: return null
      return if (authority.isNotEmpty()) parse(authority, url.path) else null
    }

    @JvmStatic
    fun parse(authority: String, jupyterPath: String): JupyterRemotePath =
      JupyterRemotePath(buildList {
        add(authority)
        addAll(jupyterPath.split(PATH_SEPARATOR).filter { it.isNotEmpty() })
      })

    @JvmStatic
    fun get(authority: String, vararg jupyterPathParts: String): JupyterRemotePath = JupyterRemotePath(listOf(authority, *jupyterPathParts))

    @JvmStatic
    fun getAuthority(authority: String) = get(authority, "")
  }
}
