// Stand-in for the data wrangler plug-in's project service: only its coroutine scope is used here.
package com.intellij.dataWrangler.impl.service

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineScope

@Service(Service.Level.PROJECT)
class DataWranglerService(val project: Project, val coroutineScope: CoroutineScope)
