package com.intellij.cwm.plugin.driver

import com.jetbrains.rd.ide.model.LxRobotEvent
import kotlinx.coroutines.CoroutineScope

/**
 * Sends [event] through the robot event call of the host's robot model.
 */
internal class RobotHostServiceImplSendEventClosure(
  private val host: RobotHostServiceImpl,
  private val event: LxRobotEvent
) : suspend (CoroutineScope) -> Unit {

  override suspend fun invoke(scope: CoroutineScope) {
    host.luxRobotModel.robotEvent.startSuspending(event)
  }
}
