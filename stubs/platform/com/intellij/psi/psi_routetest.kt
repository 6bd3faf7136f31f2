// Stand-in for the IDE platform API (com.intellij.psi): packages are the directories under the modules'
// source and test roots; committing a document rebuilds a plain outline of its Kotlin file from the text.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.editor.Document
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.util.IncorrectOperationException
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod

class PsiPackage(val project: Project, val qualifiedName: String)

class JavaDirectoryService {
    /** The package of a directory under a source or test root: its path from the root, dotted. */
    fun getPackage(directory: PsiDirectory?): PsiPackage? {
        val dir = directory?.virtualFile ?: return null
        val module = ModuleUtilCore.findModuleForFile(dir, directory.project) ?: return null
        val root = listOfNotNull(module.sourceRoot, module.testSourceRoot).find { it.isAncestorOf(dir) } ?: return null
        val names = generateSequence(dir) { it.parent }.takeWhile { it !== root }.map { it.name }.toList()
        return PsiPackage(directory.project, names.asReversed().joinToString("."))
    }

    companion object {
        private val instance = JavaDirectoryService()

        @JvmStatic
        fun getInstance(): JavaDirectoryService = instance
    }
}

class JavaPsiFacade(private val project: Project) {
    /** The package, when some module's source or test root has its directory. */
    fun findPackage(qualifiedName: String): PsiPackage? =
        project.modules.flatMap { listOfNotNull(it.sourceRoot, it.testSourceRoot) }.firstNotNullOfOrNull { root ->
            qualifiedName.split('.').filter { it.isNotEmpty() }.fold<String, VirtualFile?>(root) { dir, name -> dir?.findChild(name) }
        }?.let { PsiPackage(project, qualifiedName) }

    fun findClass(qualifiedName: String, scope: GlobalSearchScope): PsiClass? =
        PsiManager.getInstance(project).allFiles().filter { scope.contains(it.virtualFile) }
            .flatMap { (it.uElement as? UFile)?.classes.orEmpty() }
            .find { it.qualifiedName == qualifiedName }?.javaPsi

    companion object {
        @JvmStatic
        fun getInstance(project: Project): JavaPsiFacade = JavaPsiFacade(project)
    }
}

interface JVMElementFactory {
    fun createMethodFromText(text: String, context: UClass?): PsiMethod
}

object JVMElementFactories {
    /** A factory that reads the name of a Kotlin function from its text. */
    @JvmStatic
    fun getFactory(language: Language, project: Project): JVMElementFactory? = object : JVMElementFactory {
        override fun createMethodFromText(text: String, context: UClass?): PsiMethod =
            PsiMethod(project, FUN.find(text)?.groupValues?.get(1)?.trim('`') ?: throw IncorrectOperationException(text))
    }
}

class PsiDocumentManager(private val project: Project) {
    /** Brings the PSI of the document's file up to its text. */
    fun commitDocument(document: Document) {
        document.file?.let { PsiManager.getInstance(project).findFile(it) }?.let(::rebuildOutline)
    }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiDocumentManager = PsiDocumentManager(project)
    }
}

/** The parts of the outline, named as the Kotlin PSI names them. */
class KtPackageDirective(project: Project) : PsiElement(project)
class KtImportList(project: Project) : PsiElement(project)
class KtClassBody(project: Project) : PsiElement(project)

private val FUN = Regex("""\bfun\s+(`[^`\n]+`|\w+)""")
private val STRING = Regex(""""(?:\\.|[^"\\\n])*"""")

/**
 * The outline of a Kotlin file: the package directive, the import list (up to the end of the last
 * import line; empty after the package line when there is none), the top-level classes with their
 * bodies and the functions in them. A class keeps its PSI object when its name is still there.
 */
private fun rebuildOutline(file: PsiFile) {
    val project = file.project
    val text = file.text
    // Strings are blanked so that braces in them don't count.
    val code = STRING.replace(text) { "\"" + " ".repeat(it.value.length - 2) + "\"" }
    fun depthAt(offset: Int) = (0 until offset).sumOf { i -> when (code[i]) { '{' -> 1; '}' -> -1; else -> 0 }.toInt() }
    fun blockEnd(open: Int): Int {
        var depth = 0
        for (i in open until code.length) {
            if (code[i] == '{') depth++ else if (code[i] == '}' && --depth == 0) return i + 1
        }
        return code.length
    }
    fun element(psi: PsiElement, start: Int, end: Int) = psi.apply { textRange = TextRange(start, end) }

    val oldClasses = file.children.filterIsInstance<PsiClass>().toMutableList()
    file.clearChildren()
    file.textRange = TextRange(0, text.length)
    val pkg = Regex("""^package\s+([\w.]+)[^\n]*\n?""", RegexOption.MULTILINE).find(code)
    val packageName = pkg?.groupValues?.get(1) ?: ""
    pkg?.let { file.addChild(element(KtPackageDirective(project), it.range.first, it.range.last + 1)) }
    val imports = Regex("""^import\s[^\n]*\n?""", RegexOption.MULTILINE).findAll(code).toList()
    val importStart = imports.firstOrNull()?.range?.first ?: pkg?.range?.last?.plus(1) ?: 0
    file.addChild(element(KtImportList(project), importStart, imports.lastOrNull()?.range?.last?.plus(1) ?: importStart))

    val classes = Regex("""\bclass\s+(\w+)""").findAll(code).filter { depthAt(it.range.first) == 0 }.map { match ->
        val name = match.groupValues[1]
        val lineEnd = code.indexOf('\n', match.range.last).let { if (it < 0) code.length else it }
        val open = code.indexOf('{', match.range.last).takeIf { it in 0 until lineEnd }
        val psiClass = oldClasses.find { it.name == name }?.also { oldClasses.remove(it); it.clearChildren() }
            ?: PsiClass(project, name, if (packageName.isEmpty()) name else "$packageName.$name")
        element(psiClass, match.range.first, open?.let(::blockEnd) ?: lineEnd)
        val methods = mutableListOf<UMethod>()
        if (open != null) {
            val body = element(KtClassBody(project), open, psiClass.textRange.endOffset)
            psiClass.addChild(body)
            FUN.findAll(code.substring(0, body.textRange.endOffset), open).filter { depthAt(it.range.first) == depthAt(open) + 1 }.forEach { f ->
                val fLineEnd = code.indexOf('\n', f.range.last).let { if (it < 0) code.length else it }
                val fOpen = code.indexOf('{', f.range.last).takeIf { it in 0 until fLineEnd }
                val uMethod = UMethod(f.groupValues[1].trim('`'))
                val psiMethod = PsiMethod(project, uMethod.name).also { it.containingClass = psiClass; it.uElement = uMethod }
                uMethod.psi = element(psiMethod, f.range.first, fOpen?.let(::blockEnd) ?: fLineEnd)
                body.addChild(psiMethod)
                methods += uMethod
            }
        }
        file.addChild(psiClass)
        UClass(name, methods).also { it.psi = psiClass; psiClass.uElement = it }
    }.toList()
    UFile(packageName, file, classes)
}
