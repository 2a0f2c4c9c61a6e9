/*
 * Declares an application-level message bus topic, with broadcast direction NONE, whose
 * subscribers receive the previous and new profiler run configuration lists when that list
 * changes.
 */
package com.intellij.profiler.api.configurations

import com.intellij.util.messages.Topic

interface ProfilerRunConfigurationsManagerListener {
    companion object {
        @Topic.AppLevel
        @JvmStatic
        val TOPIC: Topic<ProfilerRunConfigurationsManagerListener> = Topic(ProfilerRunConfigurationsManagerListener::class.java, Topic.BroadcastDirection.NONE)
    }

    fun profilerRunConfigurationsListChanged(old: List<ProfilerConfigurationState>, new: List<ProfilerConfigurationState>)
}
