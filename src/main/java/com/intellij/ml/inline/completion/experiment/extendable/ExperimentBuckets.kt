package com.intellij.ml.inline.completion.experiment.extendable

import kotlin.random.Random

/** Marks a value that is written out in a readable form. */
@Target(AnnotationTarget.FIELD, AnnotationTarget.PROPERTY)
@Retention(AnnotationRetention.RUNTIME)
annotation class PrettySerialized

/**
 * The group of each of the 256 user buckets: [userFraction] of the buckets, picked by [seed], are
 * shared out among [groups] in turn; the others get -1.
 */
fun bucketMapping(userFraction: Double, groups: List<Int>, seed: Long): List<Int> {
  val buckets = (0 until 256).shuffled(Random(seed))
  // With userFraction 0.3, 256 * 0.3 = 76.8 gives 76 buckets. Fractions outside 0..1 are clamped,
  // and an empty group list puts no bucket in.
  val inExperiment = if (groups.isEmpty()) 0 else (256 * userFraction.coerceIn(0.0, 1.0)).toInt()
  val mapping = MutableList(256) { -1 }
  // With groups [1, 2], the shuffled buckets get 1, 2, 1, 2 and so on. The same seed always gives
  // the same mapping.
  buckets.take(inExperiment).forEachIndexed { i, bucket -> mapping[bucket] = groups[i % groups.size] }
  return mapping
}
