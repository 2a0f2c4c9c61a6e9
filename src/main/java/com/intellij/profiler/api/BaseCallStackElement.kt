package com.intellij.profiler.api

/** One frame of a sampled stack; equal frames are merged into one node of a call tree. */
abstract class BaseCallStackElement {
  /**
   * Also serves as toString and as the text the copy action puts on the clipboard.
   */
  abstract fun fullName(): String

  /** The source elements this frame stands for; a frame read from a plain dump knows none. */
  open fun navigatables(project: com.intellij.openapi.project.Project): Array<com.intellij.psi.NavigatablePsiElement> = emptyArray()

  override fun toString(): String = fullName()
}

/** What the values of a call tree count, and how they are shown. */
interface ValueMetric {
  val name: String

  /** The unit written after a value; none for plain counts. */
  val unit: String get() = ""

  /**
   * Gives the number only; the printers add the name or the unit.
   */
  fun format(value: Long): String

  /** How the thread list shows each thread's share of this metric. */
  fun getThreadMetric(): com.intellij.profiler.ui.threadview.ThreadMetric<Float>? = com.intellij.profiler.ui.threadview.PercentageThreadMetric
}

object SamplesCountMetric : ValueMetric {
  /**
   * Has no unit, so the optional-units printer shows the bare count.
   */
  override val name: String get() = "Samples"

  override fun format(value: Long): String = value.toString()
}
