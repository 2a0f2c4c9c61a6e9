// Stand-in for the host platform's region setting, kept in memory.
package com.intellij.ide

object RegionSettings {
  @Volatile
  private var region: Region = Region.NOT_SET

  @JvmStatic
  fun getRegion(): Region = region

  @JvmStatic
  fun setRegion(value: Region) {
    region = value
  }
}
