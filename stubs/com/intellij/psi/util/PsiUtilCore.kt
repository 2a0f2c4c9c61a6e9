// Stand-in for the host platform's element helpers: the file an element is in.
package com.intellij.psi.util

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiElement

object PsiUtilCore {
  @JvmStatic
  fun getVirtualFile(element: PsiElement?): VirtualFile? = element?.containingFile?.virtualFile
}
