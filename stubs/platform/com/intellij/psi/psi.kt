// Stand-in for the IDE platform API (com.intellij.psi): PSI trees are plain objects. Hand-built
// files get their text and ranges from org.jetbrains.uast.UFile.render(); each element may carry
// its UAST form.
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
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod

open class PsiElement(val project: Project) {
    var parent: PsiElement? = null
    private val childList = mutableListOf<PsiElement>()
    val children: Array<PsiElement> get() = childList.toTypedArray()
    var textRange: TextRange = TextRange(0, 0)

    /** The UAST form of this element, if it has one. */
    var uElement: UElement? = null

    open val containingFile: PsiFile get() = parent?.containingFile ?: throw IllegalStateException("$this is in no file")
    /**
     * A deleted element keeps its parent and so stays valid here, where the platform makes it
     * invalid.
     */
    open val isValid: Boolean get() = parent?.isValid ?: true
    /**
     * Every element reports Kotlin here, whatever its file, where the platform gives its real
     * language.
     */
    open val language: Language get() = Language.KOTLIN
    open val text: String get() = parent?.containingFile?.text?.substring(textRange.startOffset, textRange.endOffset) ?: ""

    open fun addChild(child: PsiElement) {
        child.parent = this
        childList += child
    }

    fun clearChildren() = childList.clear()

    /**
     * Only drops the element from its parent's children; the file text keeps it, where the
     * platform also removes the element's text.
     */
    open fun delete() {
        (parent as PsiElement?)?.childList?.remove(this)
    }

    override fun toString() = "${javaClass.simpleName}(${textRange.startOffset}..${textRange.endOffset})"
}

open class PsiFile(project: Project, val virtualFile: VirtualFile) : PsiElement(project) {
    val name: String get() = virtualFile.name
    override val containingFile: PsiFile get() = this
    override val isValid: Boolean get() = virtualFile.isValid
    override val text: String get() = virtualFile.content
    val containingDirectory: PsiDirectory? get() = virtualFile.parent?.let { PsiDirectory(project, it) }

    /** The deepest element whose range holds the offset. */
    fun findElementAt(offset: Int): PsiElement? {
        var current: PsiElement = this
        while (true) {
            current = current.children.lastOrNull { offset >= it.textRange.startOffset && offset < it.textRange.endOffset }
                ?: return current.takeIf { it !== this || offset < text.length }
        }
    }

    override fun delete() {
        virtualFile.delete(this)
    }
}

class PsiDirectory(val project: Project, val virtualFile: VirtualFile) {
    fun findFile(name: String): PsiFile? =
        virtualFile.findChild(name)?.let { PsiManager.getInstance(project).findFile(it) }

    override fun equals(other: Any?) = other is PsiDirectory && other.virtualFile === virtualFile
    override fun hashCode() = virtualFile.hashCode()
}

object PsiModifier {
    const val PUBLIC = "public"
    const val PRIVATE = "private"
    const val STATIC = "static"
}

object CommonClassNames {
    const val JAVA_LANG_STRING = "java.lang.String"
}

abstract class PsiType {
    open val superTypes: Array<PsiType> get() = emptyArray()
    abstract val canonicalText: String
    fun equalsToText(text: String): Boolean = canonicalText == text
    override fun equals(other: Any?) = other is PsiType && other.canonicalText == canonicalText
    override fun hashCode() = canonicalText.hashCode()
    override fun toString() = canonicalText

    companion object {
        @JvmField
        val VOID: PsiType = PsiPrimitiveType("void")
    }
}

class PsiPrimitiveType(override val canonicalText: String) : PsiType()

/** A class type; its direct supertypes are given by whoever builds it. */
open class PsiClassType(override val canonicalText: String, private val supers: List<PsiType> = emptyList()) : PsiType() {
    override val superTypes: Array<PsiType> get() = supers.toTypedArray()
}

class PsiArrayType(val componentType: PsiType) : PsiType() {
    override val canonicalText: String get() = "${componentType.canonicalText}[]"
}

class PsiParameter(val name: String, val type: PsiType)

class PsiCodeBlock(val statements: Array<PsiElement>)

class PsiNameValuePair(val name: String?, val value: PsiElement?)

class PsiAnnotationParameterList(val attributes: Array<PsiNameValuePair>)

class PsiAnnotation(project: Project, val qualifiedName: String) : PsiElement(project) {
    val parameterList: PsiAnnotationParameterList
        get() = PsiAnnotationParameterList(
            (uElement as org.jetbrains.uast.UAnnotation).attributeValues
                .map { (name, value) -> PsiNameValuePair(name, value.sourcePsi) }.toTypedArray()
        )
}

/**
 * A class. Its methods and annotations are given by its UAST form; a file facade is a class of its
 * own that holds the file's top-level functions but is no element of the file's tree.
 */
class PsiClass(project: Project, val name: String?, val qualifiedName: String?) : PsiElement(project) {
    var isInterface = false
    val modifiers = mutableSetOf(PsiModifier.PUBLIC)
    var containingClass: PsiClass? = null
    /**
     * Read from the UAST form, so a class built without one fails the cast, where the platform
     * reads the class's own members.
     */
    val methods: Array<PsiMethod>
        get() = (uElement as org.jetbrains.uast.UClass).methods.map { it.javaPsi }.toTypedArray()

    fun hasModifierProperty(name: String) = name in modifiers

    fun getAnnotation(qualifiedName: String): PsiAnnotation? =
        (uElement as org.jetbrains.uast.UClass).uAnnotations
            .find { it.qualifiedName == qualifiedName }?.sourcePsi as PsiAnnotation?

    override fun toString() = "PsiClass($qualifiedName)"
}

/**
 * A method, of a file or of a library. For a Kotlin extension function the receiver is
 * parameter 0, so call arguments map to the parameters after it.
 */
class PsiMethod(
    project: Project,
    val name: String,
    val parameters: Array<PsiParameter> = emptyArray(),
    val returnType: PsiType? = PsiType.VOID,
    val isExtension: Boolean = false
) : PsiElement(project) {
    val modifiers = mutableSetOf(PsiModifier.PUBLIC)
    var containingClass: PsiClass? = null

    fun hasParameters() = parameters.isNotEmpty()
    fun hasModifierProperty(name: String) = name in modifiers

    val body: PsiCodeBlock?
        get() = (uElement as org.jetbrains.uast.UMethod?)?.uastBody?.let { block ->
            PsiCodeBlock(block.expressions.mapNotNull { it.sourcePsi }.toTypedArray())
        }

    override fun toString() = "PsiMethod($name)"
}

interface PsiReference {
    val element: PsiElement
    fun resolve(): PsiElement?
}

/** Finds the PSI file of a virtual file: files are registered when they are built or parsed. */
class PsiManager(val project: Project) {
    private val files = HashMap<VirtualFile, PsiFile>()

    /**
     * Only registered files are found, where the platform builds PSI for any file it can parse.
     */
    fun findFile(file: VirtualFile): PsiFile? = files[file]

    fun register(file: PsiFile) {
        files[file.virtualFile] = file
    }

    /** Every PSI file of the project's modules. */
    fun allFiles(): List<PsiFile> =
        project.modules.flatMap { module -> module.contentRoot.walk().mapNotNull { files[it] }.toList() }

    companion object {
        @JvmStatic
        fun getInstance(project: Project): PsiManager = project.service(PsiManager::class.java) { PsiManager(project) }
    }
}

/** Gives references for the UAST form of an element. */
abstract class UastReferenceProvider {
    abstract fun getReferencesByElement(element: UElement, context: Any?): Array<PsiReference>
}

inline fun <reified T : UElement> uastReferenceProvider(noinline provider: (T, PsiElement) -> Array<PsiReference>) =
    object : UastReferenceProvider() {
        override fun getReferencesByElement(element: UElement, context: Any?): Array<PsiReference> =
            (element as? T)?.sourcePsi?.let { provider(element, it) } ?: emptyArray()
    }

/** Keeps each provider with its pattern; answers for an element with the providers that accept it. */
class PsiReferenceRegistrar {
    private val providers = mutableListOf<Pair<com.intellij.patterns.ElementPattern<*>, UastReferenceProvider>>()

    fun register(pattern: com.intellij.patterns.ElementPattern<*>, provider: UastReferenceProvider) {
        providers += pattern to provider
    }

    fun getReferences(element: PsiElement): List<PsiReference> {
        val uElement = element.uElement ?: return emptyList()
        return providers.filter { it.first.accepts(uElement) }.flatMap { it.second.getReferencesByElement(uElement, null).asList() }
    }
}

fun PsiReferenceRegistrar.registerUastReferenceProvider(pattern: com.intellij.patterns.ElementPattern<out UElement>, provider: UastReferenceProvider) =
    register(pattern, provider)

abstract class PsiReferenceContributor {
    abstract fun registerReferenceProviders(registrar: PsiReferenceRegistrar)
}

fun <T : com.intellij.semantic.SemElement, E : UElement> registerUastSemProvider(
    registrar: com.intellij.semantic.SemRegistrar,
    key: com.intellij.semantic.SemKey<T>,
    pattern: com.intellij.patterns.ElementPattern<E>,
    provider: (E) -> Collection<T>
) = registrar.registerSemElementProvider(key, pattern, provider)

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

    /**
     * Only classes in the UAST forms of the project's files are searched, so library classes are
     * not found, unlike the platform.
     */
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
        // Only the function name is read: parameters, return type and body keep their defaults,
        // and the context is ignored.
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

    /**
     * Only classes at brace depth 0 and the functions directly in their bodies get elements;
     * nested classes and top-level functions get none, where Kotlin PSI has them.
     */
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

interface JavaCodeFragment {
    /** Says which declarations the fragment offers. */
    fun interface VisibilityChecker {
        fun isDeclarationVisible(declaration: PsiElement, place: PsiElement?): Visibility

        enum class Visibility { VISIBLE, NOT_VISIBLE }
    }
}
