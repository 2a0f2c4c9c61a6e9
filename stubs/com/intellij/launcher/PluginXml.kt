// Part of the host stand-in's launcher: reads META-INF/plugin.xml into plain entries.
package com.intellij.launcher

import org.w3c.dom.Element
import javax.xml.parsers.DocumentBuilderFactory

/** One XML element of plugin.xml: its tag, attributes and child elements. */
class XmlEntry(val tag: String, val attributes: Map<String, String>, val children: List<XmlEntry>) {
  operator fun get(name: String): String? = attributes[name]
}

/** What plugin.xml declares, sorted by kind. Extensions are keyed by their qualified extension point name. */
class PluginXml(root: XmlEntry) {
  val id: String = root.children.firstOrNull { it.tag == "id" }?.get("#text")?.trim() ?: "com.intellij"
  val extensionPoints = mutableMapOf<String, XmlEntry>()
  val extensions = mutableListOf<Pair<String, XmlEntry>>()
  val applicationListeners = mutableListOf<XmlEntry>()
  val projectListeners = mutableListOf<XmlEntry>()
  val actions = mutableListOf<XmlEntry>()
  val resourceBundle: String? = root.children.firstOrNull { it.tag == "resource-bundle" }?.get("#text")?.trim()

  init {
    for (section in root.children) {
      when (section.tag) {
        "extensionPoints" -> section.children.forEach { ep ->
          val name = ep["qualifiedName"] ?: "$id.${ep["name"]}"
          extensionPoints[name] = ep
        }
        "extensions" -> {
          val ns = section["defaultExtensionNs"] ?: "com.intellij"
          section.children.forEach { extensions.add("$ns.${it.tag}" to it) }
        }
        "applicationListeners" -> applicationListeners.addAll(section.children)
        "projectListeners" -> projectListeners.addAll(section.children)
        "actions" -> actions.addAll(section.children)
      }
    }
  }

  fun extensions(qualifiedName: String): List<XmlEntry> = extensions.filter { it.first == qualifiedName }.map { it.second }

  companion object {
    fun load(classLoader: ClassLoader): PluginXml {
      val resources = classLoader.getResources("META-INF/plugin.xml").toList()
      require(resources.isNotEmpty()) { "META-INF/plugin.xml is not on the classpath" }
      val factory = DocumentBuilderFactory.newInstance()
      val root = resources.first().openStream().use { factory.newDocumentBuilder().parse(it).documentElement }
      return PluginXml(toEntry(root))
    }

    private fun toEntry(element: Element): XmlEntry {
      val attributes = LinkedHashMap<String, String>()
      for (i in 0 until element.attributes.length) {
        val attribute = element.attributes.item(i)
        attributes[attribute.nodeName] = attribute.nodeValue
      }
      val children = mutableListOf<XmlEntry>()
      val text = StringBuilder()
      for (i in 0 until element.childNodes.length) {
        when (val node = element.childNodes.item(i)) {
          is Element -> children.add(toEntry(node))
          is org.w3c.dom.Text -> text.append(node.data)
        }
      }
      if (text.isNotBlank()) attributes["#text"] = text.toString()
      return XmlEntry(element.tagName, attributes, children)
    }
  }
}
