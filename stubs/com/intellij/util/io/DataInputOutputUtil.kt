// Stand-in for the host platform's compact number reader/writer; this one writes fixed-width numbers.
package com.intellij.util.io

import java.io.DataInput
import java.io.DataOutput
import java.nio.ByteBuffer

object DataInputOutputUtil {
  @JvmStatic
  fun writeINT(out: DataOutput, value: Int) = out.writeInt(value)

  @JvmStatic
  fun writeLONG(out: DataOutput, value: Long) = out.writeLong(value)

  @JvmStatic
  fun readINT(input: DataInput): Int = input.readInt()

  @JvmStatic
  fun readINT(input: ByteBuffer): Int = input.getInt()

  @JvmStatic
  fun readLONG(input: DataInput): Long = input.readLong()

  @JvmStatic
  fun readLONG(input: ByteBuffer): Long = input.getLong()
}
