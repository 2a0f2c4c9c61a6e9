// Stand-in for the host platform's bean copier: copies every read-write property from one bean onto another.
package com.intellij.util.xmlb

import java.beans.Introspector

object XmlSerializerUtil {
  @JvmStatic
  fun <T : Any> copyBean(from: T, to: T) {
    for (property in Introspector.getBeanInfo(from.javaClass).propertyDescriptors) {
      val read = property.readMethod ?: continue
      val write = property.writeMethod ?: continue
      write.invoke(to, read.invoke(from))
    }
  }
}
