// Stand-in for the host platform's component manager: the service and message-bus owner, a Java interface as the host's.
package com.intellij.openapi.components;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.util.UserDataHolder;
import com.intellij.util.messages.MessageBus;
import kotlinx.coroutines.CoroutineScope;

public interface ComponentManager extends UserDataHolder, Disposable {
  MessageBus getMessageBus();

  boolean isDisposed();

  CoroutineScope getCoroutineScope();

  <T> T getService(Class<T> serviceClass);

  <T> T getServiceIfCreated(Class<T> serviceClass);
}
