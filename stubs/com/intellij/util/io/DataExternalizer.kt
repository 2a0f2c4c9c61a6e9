// Stand-in for the host platform's value serializer interface.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput
import java.io.IOException

interface DataExternalizer<T> {
  @Throws(IOException::class)
  fun save(out: DataOutput, value: T)

  @Throws(IOException::class)
  fun read(input: DataInput): T
}

interface KeyDescriptor<T> : DataExternalizer<T>
