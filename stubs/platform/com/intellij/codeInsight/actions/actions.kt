// Stand-in for the IDE platform API (com.intellij.codeInsight.actions): formatting does nothing.
package com.intellij.codeInsight.actions

import com.intellij.psi.PsiFile

class ReformatCodeProcessor(file: PsiFile, processChangedTextOnly: Boolean) {
    fun run() {}
}
