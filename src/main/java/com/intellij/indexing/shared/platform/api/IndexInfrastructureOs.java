/*
 * Maps the running platform to one of three OS constants and converts between those constants and
 * their lower-case text names. getOs reads the SystemInfo flags, getOsName gives the text form,
 * find does the reverse lookup ignoring case, and textValues collects every name.
 */
package com.intellij.indexing.shared.platform.api;

import com.intellij.openapi.util.SystemInfo;

import java.util.Set;
import java.util.TreeSet;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum IndexInfrastructureOs {
  windows,
  mac,
  linux;

  @NotNull
  public static Set<String> textValues() {
    // A TreeSet keeps the names in natural string order, so the result is "linux", "mac",
    // "windows".
    Set<String> result = new TreeSet<>();
    for (IndexInfrastructureOs os : values()) {
      result.add(os.getOsName());
    }
    return result;
  }

  @NotNull
  public String getOsName() {
    if (this == windows) {
      return "windows";
    }
    if (this == mac) {
      return "mac";
    }
    if (this == linux) {
      return "linux";
    }
    throw new RuntimeException("Unknown OS: " + this);
  }

  @NotNull
  public static IndexInfrastructureOs getOs() {
    if (SystemInfo.isWindows) {
      return windows;
    }
    if (SystemInfo.isMac) {
      return mac;
    }
    // FreeBSD is reported as linux.
    if (SystemInfo.isLinux || SystemInfo.isFreeBSD) {
      return linux;
    }
    throw new Error("Unknown OS. " + SystemInfo.getOsNameAndVersion());
  }

  @Nullable
  public static IndexInfrastructureOs find(@NotNull String capabilityName) {
    // Matching ignores case, so "Mac" finds mac, while "solaris" finds nothing and yields null.
    for (IndexInfrastructureOs value : values()) {
      if (value.getOsName().equalsIgnoreCase(capabilityName)) {
        return value;
      }
    }
    return null;
  }
}
