package com.intellij.indexing.shared.download

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.util.messages.Topic

/**
 * Told when the shared indexes of a project should be looked up again, e.g. after the download choices changed.
 */
fun interface SharedIndexRescanListener {
  fun rescanRequested()
}

@JvmField
@Topic.ProjectLevel
val sharedIndexRescanTopic: Topic<SharedIndexRescanListener> =
  Topic(SharedIndexRescanListener::class.java, Topic.BroadcastDirection.NONE)

@Service
class SharedIndexDownloadService {
  fun rescanNow(project: Project) {
    // A disposed project's message bus is not used, so the request is dropped.
    if (project.isDisposed) return
    downloadLogger.info("Shared indexes rescan requested for ${project.name}")
    // syncPublisher runs every listener on this thread before returning.
    project.messageBus.syncPublisher(sharedIndexRescanTopic).rescanRequested()
  }
}
