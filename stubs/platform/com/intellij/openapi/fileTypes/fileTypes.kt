// Stand-in for the IDE platform API (com.intellij.openapi.fileTypes).
package com.intellij.openapi.fileTypes

class LanguageFileType(val defaultExtension: String)
