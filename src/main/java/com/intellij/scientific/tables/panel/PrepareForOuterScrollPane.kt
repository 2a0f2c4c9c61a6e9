/*
 * Container listener that, for each child added, finds its table under DS_TABLE_DATA_KEY and sets
 * its visible row count to Int.MAX_VALUE.
 */
package com.intellij.scientific.tables.panel

import com.intellij.ide.DataManager
import java.awt.event.ContainerAdapter
import java.awt.event.ContainerEvent
import javax.swing.JComponent

object PrepareForOuterScrollPane : ContainerAdapter() {
  override fun componentAdded(e: ContainerEvent) {
    // Children whose data context has no table are skipped.
    DS_TABLE_DATA_KEY.getData(DataManager.getInstance().getDataContext(e.child as JComponent))
      ?.setVisibleRowCount(Int.MAX_VALUE)
  }
}
