// Stand-in for the host platform's builder of popup placement options.
package com.intellij.openapi.ui.popup

import com.intellij.ui.awt.AnchoredPoint

class PopupShowOptionsBuilder {
  var popupAnchor: AnchoredPoint.Anchor = AnchoredPoint.Anchor.TOP_LEFT
    private set
  var componentPoint: AnchoredPoint? = null
    private set

  fun withDefaultPopupAnchor(anchor: AnchoredPoint.Anchor): PopupShowOptionsBuilder = apply { popupAnchor = anchor }

  fun withComponentPoint(point: AnchoredPoint): PopupShowOptionsBuilder = apply { componentPoint = point }
}
