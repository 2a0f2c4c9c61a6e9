/*
 * Sorts profiler configuration migrators ascending by indexNumber, so a migrator with index 1
 * comes before one with 2.
 */
package com.intellij.profiler.api.configurations

import java.util.Comparator

class ProfilerConfigurationsMigratorHandlerMigrateAllLambdaInlinedSortedByClosure22x1 : Comparator<ProfilerConfigurationsMigrator> {
    override fun compare(a: ProfilerConfigurationsMigrator, b: ProfilerConfigurationsMigrator) =
        compareValues(a.indexNumber, b.indexNumber)
}
