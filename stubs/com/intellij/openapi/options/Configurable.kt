// Stand-in for the host platform's settings pages.
package com.intellij.openapi.options

import com.intellij.openapi.Disposable
import com.intellij.openapi.ui.DialogPanel
import com.intellij.openapi.util.Disposer
import javax.swing.JComponent

interface Configurable : UnnamedConfigurable {
  fun getDisplayName(): String
  fun getHelpTopic(): String? = null

  /** A page registered once that decides itself whether it belongs to the project or the application. */
  interface VariableProjectAppLevel {
    fun isProjectLevel(): Boolean
  }

  /** A page built from extensions; it is rebuilt when these extension points change. */
  interface WithEpDependencies {
    fun getDependencies(): Collection<com.intellij.openapi.extensions.BaseExtensionPointName<*>>
  }
}

interface SearchableConfigurable : Configurable {
  fun getId(): String
}

class ConfigurationException @JvmOverloads constructor(message: String?, val title: String? = null) : Exception(message)

/** A page whose content is a UI DSL panel; apply, reset and isModified go through the panel's bindings. */
abstract class DslConfigurableBase : UnnamedConfigurable {
  protected var disposable: Disposable? = null
    private set
  private var panel: DialogPanel? = null

  abstract fun createPanel(): DialogPanel

  final override fun createComponent(): JComponent {
    disposable = Disposer.newDisposable()
    return createPanel().also { panel = it }
  }

  override fun isModified(): Boolean = panel?.isModified() ?: false

  override fun apply() {
    panel?.apply()
  }

  override fun reset() {
    panel?.reset()
  }

  override fun disposeUIResources() {
    disposable?.let { Disposer.dispose(it) }
    disposable = null
    panel = null
  }
}

abstract class BoundConfigurable(private val displayName: String, private val helpTopic: String? = null)
  : DslConfigurableBase(), Configurable {
  override fun getDisplayName(): String = displayName
  override fun getHelpTopic(): String? = helpTopic
}

abstract class BoundSearchableConfigurable(displayName: String, helpTopic: String, private val id: String = helpTopic)
  : BoundConfigurable(displayName, helpTopic), SearchableConfigurable {
  override fun getId(): String = id
}
