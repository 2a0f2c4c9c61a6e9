// Stand-in for the host platform's component manager: the service and message-bus owner.
package com.intellij.openapi.components

import com.intellij.openapi.Disposable
import com.intellij.openapi.util.UserDataHolder
import com.intellij.util.messages.MessageBus
import kotlinx.coroutines.CoroutineScope

interface ComponentManager : UserDataHolder, Disposable {
  val messageBus: MessageBus
  val isDisposed: Boolean
  val coroutineScope: CoroutineScope

  fun <T : Any> getService(serviceClass: Class<T>): T?
  fun <T : Any> getServiceIfCreated(serviceClass: Class<T>): T?
}
