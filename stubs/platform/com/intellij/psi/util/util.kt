// Stand-in for the IDE platform API (com.intellij.psi.util).
package com.intellij.psi.util

import com.intellij.openapi.util.Condition
import com.intellij.psi.CommonClassNames
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier

fun PsiElement.parents(withSelf: Boolean): Sequence<PsiElement> =
    generateSequence(if (withSelf) this else parent) { it.parent }

object PsiMethodUtil {
    /** A class that can hold a main method: a top-level or static nested class, no interface. */
    @JvmField
    val MAIN_CLASS = Condition<PsiClass> { !it.isInterface && (it.containingClass == null || it.hasModifierProperty(PsiModifier.STATIC)) }

    /** A static main that takes nothing or a String array. */
    @JvmStatic
    fun isMainMethod(method: PsiMethod): Boolean =
        method.name == "main" && method.hasModifierProperty(PsiModifier.STATIC) && method.parameters.let { params ->
            params.isEmpty() || params.size == 1 &&
                (params[0].type as? PsiArrayType)?.componentType?.equalsToText(CommonClassNames.JAVA_LANG_STRING) == true
        }

    @JvmStatic
    fun hasMainMethod(aClass: PsiClass): Boolean = aClass.methods.any { isMainMethod(it) }
}
