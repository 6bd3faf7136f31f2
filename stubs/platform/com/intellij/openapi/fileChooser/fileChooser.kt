// Stand-in for the IDE platform API (com.intellij.openapi.fileChooser): what a file chooser offers.
package com.intellij.openapi.fileChooser

import com.intellij.openapi.vfs.VirtualFile

class FileChooserDescriptor(val chooseFiles: Boolean, val chooseFolders: Boolean) {
    private var filter: (VirtualFile) -> Boolean = { true }

    fun withFileFilter(filter: (VirtualFile) -> Boolean): FileChooserDescriptor = apply { this.filter = filter }

    fun isFileSelectable(file: VirtualFile): Boolean =
        (if (file.isDirectory) chooseFolders else chooseFiles) && filter(file)
}

object FileChooserDescriptorFactory {
    /**
     * Folders can be chosen too, unlike the platform factory, whose descriptor picks only single
     * files.
     */
    @JvmStatic
    fun createSingleLocalFileDescriptor(): FileChooserDescriptor = FileChooserDescriptor(chooseFiles = true, chooseFolders = true)
}
