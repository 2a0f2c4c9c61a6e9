// Stand-in for the host platform's elements that can be navigated to.
package com.intellij.psi

/**
 * Adds nothing to PsiElement here.
 */
interface NavigatablePsiElement : PsiElement
