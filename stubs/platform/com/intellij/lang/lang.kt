// Stand-in for the IDE platform API (com.intellij.lang).
package com.intellij.lang

import com.intellij.openapi.fileTypes.LanguageFileType

class Language private constructor(val id: String, val associatedFileType: LanguageFileType?) {
    companion object {
        @JvmField
        val KOTLIN = Language("kotlin", LanguageFileType("kt"))

        /**
         * Only "kotlin" is found here, unlike the platform, which finds any registered language.
         */
        @JvmStatic
        fun findLanguageByID(id: String?): Language? = KOTLIN.takeIf { it.id == id }
    }
}
