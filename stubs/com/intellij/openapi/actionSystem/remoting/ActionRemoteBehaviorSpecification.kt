// Stand-in for the host platform's marker of where an action runs in remote development; it changes nothing here.
package com.intellij.openapi.actionSystem.remoting

interface ActionRemoteBehaviorSpecification {
  interface Frontend : ActionRemoteBehaviorSpecification
}
