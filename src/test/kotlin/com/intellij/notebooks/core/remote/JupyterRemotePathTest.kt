/*
 * Checks how JupyterRemotePath splits an authority from its path, drops empty and dot segments,
 * and keeps getParent, resolve and isParentForOrEqual consistent with one another. It also covers
 * paths that are an authority alone, ordering, and the escaping of local paths for remote use.
 */
package com.intellij.notebooks.core.remote

import com.intellij.util.Urls
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JupyterRemotePathTest {
  @Test
  fun `paths are parsed, normalised and resolved`() {
    // The doubled slash is dropped, "." is removed and "data/.." cancels out, which leaves
    // work/notes/a.ipynb.
    val path = JupyterRemotePath.parse("server:8888//work/./data/../notes/a.ipynb")!!
    assertEquals("server:8888", path.authority)
    assertEquals("work/notes/a.ipynb", path.jupyterPath)
    assertEquals("a.ipynb", path.name)
    assertEquals(JupyterRemotePath.get("server:8888", "work", "notes"), path.getParent())
    assertEquals(path, path.getParent()!!.resolve("a.ipynb"))
    assertTrue(path.getParent()!!.isParentForOrEqual(path))
    assertFalse(path.isParentForOrEqual(path.getParent()!!))
    // A URL's host and port become the authority, and its path follows after a single slash.
    assertEquals("server:8888/tmp/x", JupyterRemotePath.parse(Urls.parse("http://server:8888/tmp/x")!!)!!.fullPath)
  }

  @Test
  fun `authority alone, ordering and empty input`() {
    val authority = JupyterRemotePath.getAuthority("host")
    assertTrue(authority.isAuthority)
    assertNull(authority.name)
    assertNull(authority.getParent())
    // "///" has neither an authority nor any segment, so parsing gives null.
    assertNull(JupyterRemotePath.parse("///"))
    val a = JupyterRemotePath.get("host", "a")
    assertTrue(authority < a)
    assertTrue(a < JupyterRemotePath.get("host", "b"))
    // A trailing slash makes no difference when paths are compared.
    assertEquals(0, a.compareTo(JupyterRemotePath.parse("host/a/")!!))
  }

  @Test
  fun `local paths are escaped for remote use`() {
    assertEquals("/home/me/my file_1-2.csv", escapeLocalPathForRemoteUsage("/home/me/my file_1-2.csv"))
    // The colon, the non-ASCII letters and the percent sign are percent-encoded as UTF-8, while
    // slashes and letters stay as they are.
    assertEquals("C%3A/data/%C3%A9t%C3%A9%25.csv", escapeLocalPathForRemoteUsage("C:/data/été%.csv"))
  }
}
