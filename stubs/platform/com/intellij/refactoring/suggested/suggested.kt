// Stand-in for the IDE platform API (com.intellij.refactoring.suggested): offsets of an element in its file.
package com.intellij.refactoring.suggested

import com.intellij.psi.PsiElement

val PsiElement.startOffset: Int get() = textRange.startOffset

val PsiElement.endOffset: Int get() = textRange.endOffset
