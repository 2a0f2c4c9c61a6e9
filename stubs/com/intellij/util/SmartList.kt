// Stand-in for the host platform's small-list container.
package com.intellij.util

class SmartList<E>() : ArrayList<E>() {
  constructor(element: E) : this() {
    add(element)
  }
}
