/*
 * Holds one experiment's settings for serialization: language, target, optional editor type and a
 * bucket-to-group mapping. The mapping is computed once at construction from userFraction, groups
 * and seed, which are plain constructor parameters and not stored. userFractions is then derived
 * from that stored mapping, so the two always agree.
 */
package com.intellij.ml.inline.completion.experiment.extendable

import com.fasterxml.jackson.annotation.JsonIgnore
import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.annotation.JsonProperty
import org.jetbrains.annotations.ApiStatus

@ApiStatus.Internal
class ProcessedExperimentData @JvmOverloads constructor(
  @JsonInclude(JsonInclude.Include.NON_NULL)
  val language: String,
  @JsonProperty("target")
  val targetVersion: String,
  userFraction: Double,
  groups: List<Int>,
  seed: Long,
  @JsonInclude(JsonInclude.Include.NON_NULL)
  val editorType: String? = null,
) {
  /**
   * This must be declared before userFractions because that initializer reads it. For example, 64
   * buckets mapped to group 1 give a userFractions entry of 64 / 256.0 * 100 = 25.0.
   */
  @PrettySerialized
  val bucketMapping: List<Int> = bucketMapping(userFraction, groups, seed)

  // Percentage of the 256 buckets assigned to each group; -1 collects the buckets outside any group
  @PrettySerialized
  val userFractions = groups.associateWith { group ->
    bucketMapping.count { it == group } / 256.0 * 100
  } + mapOf(-1 to (bucketMapping.count { it == -1 } / 256.0 * 100))

  /**
   * Kept out of JSON by the getter annotation; the check is an exact, case-sensitive match on the
   * target.
   */
  @get:JsonIgnore
  val isEAP: Boolean
    get() = targetVersion == "EAP"
}
