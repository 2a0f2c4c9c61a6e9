// Stand-in for the host platform's updatable file-based index.
package com.intellij.util.indexing.impl

interface UpdatableIndex<Key, Value, Input>
