// Stand-in for the host platform's default tab row border.
package com.intellij.ui.tabs.impl

import com.intellij.ui.tabs.JBTabs
import com.intellij.ui.tabs.JBTabsBorder

class JBDefaultTabsBorder(tabs: JBTabs) : JBTabsBorder(tabs)
