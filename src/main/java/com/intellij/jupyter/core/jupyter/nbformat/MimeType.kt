package com.intellij.jupyter.core.jupyter.nbformat

/** Output MIME types of cell results, as named in nbformat output bundles. */
enum class MimeType(val value: String) {
  /**
   * Each value is the key as written in an output's data bundle.
   */
  TEXT_PLAIN("text/plain"),
  TEXT_HTML("text/html"),
  TEXT_MARKDOWN("text/markdown"),
  TEXT_LATEX("text/latex"),
  IMAGE_PNG("image/png"),
  IMAGE_JPEG("image/jpeg"),
  IMAGE_SVG("image/svg+xml"),
  APPLICATION_JSON("application/json"),
  APPLICATION_JAVASCRIPT("application/javascript"),
  WIDGET_VIEW("application/vnd.jupyter.widget-view+json"),
  UNKNOWN(""),
}
