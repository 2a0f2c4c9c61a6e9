// Stand-in for the host platform's languages: an id and a display name, one instance per id.
package com.intellij.lang

import java.util.concurrent.ConcurrentHashMap

open class Language protected constructor(val id: String, open val displayName: String = id, val baseLanguage: Language? = null) {
  init {
    registered.putIfAbsent(id, this)
  }

  override fun toString(): String = "Language: $id"

  companion object {
    private val registered = ConcurrentHashMap<String, Language>()

    /** The language of files no plug-in knows. */
    @JvmField
    val ANY: Language = object : Language("") {}

    @JvmStatic
    fun findLanguageByID(id: String?): Language? = id?.let { registered[it] }
  }
}
