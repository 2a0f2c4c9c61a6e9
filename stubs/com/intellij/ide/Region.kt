// Stand-in for the host platform's region enumeration.
package com.intellij.ide

enum class Region { NOT_SET, AMERICA, EUROPE, ASIA, CHINA }
