/*
 * Models one native stack frame as a library, an optional class and a method or function, and
 * parses frame text of the form library`Class::method. read splits the text at the first backtick
 * and then at the last "::", optionally interning each part. fullName and
 * methodWithClassOrFunction rebuild the text with the same two delimiters, so a frame made by read
 * prints back in the shape it was read from.
 */
package com.intellij.profiler.model

import com.intellij.profiler.api.BaseCallStackElement
import com.intellij.util.containers.Interner

data class NativeCall @JvmOverloads constructor(val library: String,
                                                val className: String,
                                                val methodOrFunction: String,
                                                val type: String = "") : BaseCallStackElement() {
  /**
   * Keeps the whole string as methodOrFunction with an empty className, so
   * methodWithClassOrFunction adds no "::" in front of it.
   */
  constructor(library: String,
              methodWithClassOrFunction: String) : this(library, "", methodWithClassOrFunction)

  override fun fullName(): String {
    val builder = StringBuilder()
    if (library.isNotEmpty()) {
      builder.append("$library$LIBRARY_DELIMITER")
    }
    builder.append(methodWithClassOrFunction())
    return builder.toString()
  }

  fun methodWithClassOrFunction(): String {
    val builder = StringBuilder()
    if (className.isNotEmpty()) {
      builder.append("$className$CPP_CLASS_DELIMITER")
    }
    builder.append(methodOrFunction)
    return builder.toString()
  }

  companion object {
    private const val LIBRARY_DELIMITER = "`"
    private const val CPP_CLASS_DELIMITER = "::"

    @JvmOverloads
    fun read(string: String, interner: Interner<String>? = null, type: String = ""): NativeCall? {
      // With no backtick, library becomes "" and substringAfter returns the whole string:
      // "libc.so`malloc" gives "libc.so" and "malloc", while "malloc" gives "" and "malloc".
      val library = string.substringBefore(LIBRARY_DELIMITER, "")
      val call = string.substringAfter(LIBRARY_DELIMITER)

      // Text without a library is kept only if it looks like a C++ name (contains "::") or
      // Objective-C (contains "-[" or "+["), so a bare "malloc" yields null.
      if (library.isEmpty() && !isCPPCall(call) && !isObjCCall(call)) return null

      // Splits at the last "::": "ns::Cls::run" gives className "ns::Cls" and methodOrFunction
      // "run", which methodWithClassOrFunction joins back.
      val className = call.substringBeforeLast(CPP_CLASS_DELIMITER, "")
      val methodOrFunction = call.substringAfterLast(CPP_CLASS_DELIMITER)

      return NativeCall(library.tryIntern(interner), className.tryIntern(interner), methodOrFunction.tryIntern(interner), type)
    }

    fun isCPPCall(call: String) = call.contains(CPP_CLASS_DELIMITER)

    fun isObjCCall(call: String) = call.contains("-[") || call.contains("+[")
  }
}
