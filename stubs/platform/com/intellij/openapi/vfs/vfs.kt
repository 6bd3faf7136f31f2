// Stand-in for the IDE platform API (com.intellij.openapi.vfs): an in-memory file tree.
package com.intellij.openapi.vfs

class VirtualFile(val name: String, val parent: VirtualFile?, val isDirectory: Boolean) {
    val children = mutableListOf<VirtualFile>()

    /** The text of a file; its document reads and writes it. */
    var content: String = ""
    var isValid = true
        private set

    val path: String get() = parent?.let { it.path + "/" + name } ?: name
    val extension: String? get() = name.substringAfterLast('.', "").takeIf { '.' in name }
    val nameWithoutExtension: String get() = name.substringBeforeLast('.')

    fun findChild(name: String): VirtualFile? = children.find { it.name == name }

    fun findOrCreateChild(name: String, isDirectory: Boolean): VirtualFile =
        findChild(name) ?: VirtualFile(name, this, isDirectory).also { children += it }

    /** This file and every file below it. */
    fun walk(): Sequence<VirtualFile> = sequenceOf(this) + children.asSequence().flatMap { it.walk() }

    fun isAncestorOf(file: VirtualFile): Boolean = generateSequence(file) { it.parent }.any { it === this }

    /**
     * The requestor is ignored and no write action is needed here, unlike the platform.
     */
    fun delete(requestor: Any?) {
        parent?.children?.remove(this)
        isValid = false
    }

    override fun toString() = path
}
