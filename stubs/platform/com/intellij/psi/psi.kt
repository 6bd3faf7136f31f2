// Stand-in for the IDE platform API (com.intellij.psi): PSI trees are plain objects. Hand-built
// files get their text and ranges from org.jetbrains.uast.UFile.render(); each element may carry
// its UAST form.
package com.intellij.psi

import com.intellij.lang.Language
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.openapi.vfs.VirtualFile
import org.jetbrains.uast.UElement

open class PsiElement(val project: Project) {
    var parent: PsiElement? = null
    private val childList = mutableListOf<PsiElement>()
    val children: Array<PsiElement> get() = childList.toTypedArray()
    var textRange: TextRange = TextRange(0, 0)

    /** The UAST form of this element, if it has one. */
    var uElement: UElement? = null

    open val containingFile: PsiFile get() = parent?.containingFile ?: throw IllegalStateException("$this is in no file")
    open val isValid: Boolean get() = parent?.isValid ?: true
    open val language: Language get() = Language.KOTLIN
    open val text: String get() = parent?.containingFile?.text?.substring(textRange.startOffset, textRange.endOffset) ?: ""

    open fun addChild(child: PsiElement) {
        child.parent = this
        childList += child
    }

    fun clearChildren() = childList.clear()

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
