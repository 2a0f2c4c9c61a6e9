package com.intellij.profiler.ui.timeline;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics2D;

/**
 * Draws a timeline: the tree cell of each node and each of its intervals on the chart.
 */
public interface TimelineCellRenderer<T, F> {
  /**
   * Rows are tree row indexes; a selected or hovered row is painted with the matching background
   * colour.
   */
  boolean isSelected(int row);

  Color getSelectionBackground();

  boolean isHovered(int row);

  Color getHoverBackground();

  Component getNodeRendererComponent(TimelinePanel<T, ?> panel, T value, boolean isSelected, boolean hasFocus);

  void paint(TimelineComponent<?, F> panel, Graphics2D g, TimelineModel.TimelineInterval<F> node);

  String getTooltipText(TimelineModel.TimelineInterval<F> node);
}
