/*
 * Holds per-batch migration statuses, each with its configurations, plus the new migration status.
 */
package com.intellij.profiler.api.configurations

class MigrationResult(private val result: List<Status>, val newMigrationStatus: MigrationStatus) {
    abstract class Status(open val configurations: List<ProfilerConfigurationState>)
    class Success(configurations: List<ProfilerConfigurationState>) : Status(configurations)
    class Failure(
        val exception: Exception,
        configurations: List<ProfilerConfigurationState>
    ) : Status(configurations)

    fun createAggregatedExceptionIfAny(): ProfilerConfigurationMigrationException? {
        val failures = result.filterIsInstance<Failure>()
        /**
         * Returns null when nothing failed; otherwise one exception whose suppressed list holds
         * each failure's exception in order.
         */
        return if (failures.isEmpty()) null
        else ProfilerConfigurationMigrationException().apply {
            failures.forEach { addSuppressed(it.exception) }
        }
    }

    /**
     * Includes configurations from failed and successful statuses alike.
     */
    val resultConfigurations: List<ProfilerConfigurationState> get() = result.flatMap { it.configurations }
}
