// Stand-in for the IDE platform API (org.jetbrains.uast): UAST trees are plain objects that the
// caller builds; building a child sets its parent. UFile.build renders a hand-built file to text
// and gives each element its PSI form with its text range.
package org.jetbrains.uast

import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiAnnotation
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiParameter
import com.intellij.psi.PsiType
import com.intellij.psi.PsiClassType
import com.intellij.psi.util.PsiMethodUtil
import org.jetbrains.uast.visitor.UastVisitor

abstract class UElement {
    /**
     * This is settable here and set by adopt as each parent is built; in the real UAST, uastParent
     * is a read-only property that the language support computes.
     */
    var uastParent: UElement? = null

    /** The PSI form, given when the file is rendered or parsed. */
    var psi: PsiElement? = null
    open val sourcePsi: PsiElement? get() = psi
    open val javaPsi: PsiElement? get() = psi
    open val uastChildren: List<UElement> get() = emptyList()

    protected fun <T : UElement?> adopt(child: T): T = child.also { it?.uastParent = this }

    open fun accept(visitor: UastVisitor) {
        if (visitor.visitElement(this)) return
        uastChildren.forEach { it.accept(visitor) }
        visitor.afterVisitElement(this)
    }

    open fun createPsi(project: Project): PsiElement = PsiElement(project)

    abstract fun render(out: Renderer)
}

abstract class UExpression : UElement() {
    open fun getExpressionType(): PsiType? = null

    val expressionType: PsiType?
        @JvmName("expressionTypeProperty") get() = getExpressionType()

    /** The constant value of the expression, when it has one. */
    open fun evaluate(): Any? = null
}

class ULiteralExpression(val value: Any?) : UExpression() {
    /**
     * Only string literals report a type here, java.lang.String; in the real UAST other literals
     * such as numbers and booleans report their type too.
     */
    override fun getExpressionType(): PsiType? = if (value is String) PsiClassType("java.lang.String") else null
    override fun evaluate(): Any? = value
    override fun render(out: Renderer) = out.node(this) { out.append(if (value is String) "\"$value\"" else "$value") }
}

class USimpleNameReferenceExpression(
    val identifier: String,
    private val type: PsiType? = null,
    private val target: PsiElement? = null
) : UExpression() {
    override fun getExpressionType() = type
    fun resolve(): PsiElement? = target
    override fun render(out: Renderer) = out.node(this) { out.append(identifier) }
}

class UQualifiedReferenceExpression(receiver: UExpression, selector: UExpression) : UExpression() {
    val receiver = adopt(receiver)
    val selector = adopt(selector)
    override val uastChildren get() = listOf(receiver, selector)
    override fun getExpressionType() = selector.getExpressionType()
    override fun render(out: Renderer) = out.node(this) {
        receiver.render(out)
        out.append(".")
        selector.render(out)
    }
}

class UArrayAccessExpression(receiver: UExpression, indices: List<UExpression>) : UExpression() {
    val receiver = adopt(receiver)
    val indices = indices.onEach { adopt(it) }
    override val uastChildren get() = listOf(receiver) + indices
    override fun render(out: Renderer) = out.node(this) {
        receiver.render(out)
        out.join(indices, "[", "]")
    }
}

class UBlockExpression(expressions: List<UExpression>) : UExpression() {
    val expressions = expressions.onEach { adopt(it) }
    override val uastChildren get() = expressions
    override fun render(out: Renderer) = out.node(this) {
        out.append("{\n")
        expressions.forEach { it.render(out); out.append("\n") }
        out.append("}")
    }
}

/**
 * The lambda is built from its body's expressions only and has no parameters; the real
 * ULambdaExpression also gives its valueParameters.
 */
class ULambdaExpression(expressions: List<UExpression>) : UExpression() {
    val body = adopt(UBlockExpression(expressions))
    override val uastChildren get() = listOf(body)
    override fun render(out: Renderer) = out.node(this) { body.render(out) }
}

/**
 * A call. A trailing lambda is one of its value arguments; the resolved method is given by whoever
 * builds the call, as a function since it may be built later. For an extension method, argument i binds parameter i + 1.
 */
class UCallExpression(
    val methodName: String?,
    val receiverType: PsiType?,
    valueArguments: List<UExpression> = emptyList(),
    val typeArguments: List<PsiType> = emptyList(),
    private val resolved: () -> PsiMethod? = { null },
    private val returnType: PsiType? = null
) : UExpression() {
    val valueArguments = valueArguments.onEach { adopt(it) }
    val valueArgumentCount get() = valueArguments.size
    val typeArgumentCount get() = typeArguments.size
    override val uastChildren get() = valueArguments

    fun resolve(): PsiMethod? = resolved()
    override fun getExpressionType() = returnType

    private val parameterOffset get() = if (resolve()?.isExtension == true) 1 else 0

    fun getArgumentForParameter(i: Int): UExpression? = valueArguments.getOrNull(i - parameterOffset)

    override fun accept(visitor: UastVisitor) {
        if (visitor.visitCallExpression(this)) return
        uastChildren.forEach { it.accept(visitor) }
        visitor.afterVisitCallExpression(this)
    }

    override fun render(out: Renderer) = out.node(this) {
        out.append(methodName ?: "")
        if (typeArguments.isNotEmpty()) out.append(typeArguments.joinToString(", ", "<", ">") { it.canonicalText.substringAfterLast('.') })
        val lambda = valueArguments.lastOrNull() as? ULambdaExpression
        out.join(valueArguments - listOfNotNull(lambda), "(", ")")
        lambda?.let { out.append(" "); it.render(out) }
    }
}

fun UCallExpression.getParameterForArgument(argument: UExpression): PsiParameter? {
    val index = valueArguments.indexOf(argument).takeIf { it >= 0 } ?: return null
    val method = resolve() ?: return null
    return method.parameters.getOrNull(index + if (method.isExtension) 1 else 0)
}

/**
 * This is a plain holder of a name and a type, not an element of the tree; the real UParameter is
 * a UElement and a PsiParameter.
 */
class UParameter(val name: String, val type: PsiType)

/**
 * Attribute values are name and expression pairs here, and the qualified name cannot be null; the
 * real UAnnotation gives UNamedExpression elements and a nullable qualifiedName.
 */
class UAnnotation(val qualifiedName: String, attributeValues: List<Pair<String, UExpression>>) : UElement() {
    val attributeValues = attributeValues.onEach { adopt(it.second) }
    override val uastChildren get() = attributeValues.map { it.second }
    override fun createPsi(project: Project) = PsiAnnotation(project, qualifiedName)
    override fun render(out: Renderer) = out.node(this) {
        out.append("@" + qualifiedName.substringAfterLast('.') + "(")
        attributeValues.forEachIndexed { i, (name, value) ->
            out.append((if (i > 0) ", " else "") + "$name = ")
            value.render(out)
        }
        out.append(")\n")
    }
}

/**
 * A function. The receiver of an extension function is its first parameter; top-level functions
 * belong to the file's facade class.
 */
class UMethod(
    val name: String,
    val uastParameters: List<UParameter> = emptyList(),
    body: UBlockExpression? = null,
    val isExtension: Boolean = false,
    val returnType: PsiType? = PsiType.VOID
) : UElement() {
    val uastBody = adopt(body)
    /**
     * This fails until the file is built and psi is set; the real UMethod is itself a PsiMethod,
     * so its javaPsi is always there.
     */
    override val javaPsi: PsiMethod get() = psi as PsiMethod
    override val sourcePsi: PsiMethod? get() = psi as PsiMethod?
    val parameters: Array<PsiParameter> get() = javaPsi.parameters
    override val uastChildren get() = listOfNotNull(uastBody)

    override fun createPsi(project: Project) =
        PsiMethod(project, name, uastParameters.map { PsiParameter(it.name, it.type) }.toTypedArray(), returnType, isExtension)

    override fun render(out: Renderer) = out.node(this) {
        val receiver = uastParameters.firstOrNull()?.takeIf { isExtension }
        out.append("fun " + (receiver?.let { it.type.canonicalText.substringAfterLast('.') + "." } ?: "") + name)
        out.append((uastParameters - listOfNotNull(receiver)).joinToString(", ", "(", ") ") { "${it.name}: ${it.type}" })
        uastBody?.render(out)
        out.append("\n")
    }
}

class UClass(
    val name: String?,
    methods: List<UMethod> = emptyList(),
    annotations: List<UAnnotation> = emptyList(),
    private val facade: Boolean = false
) : UElement() {
    val methods: Array<UMethod> = methods.onEach { adopt(it) }.toTypedArray()
    val uAnnotations = annotations.onEach { adopt(it) }
    val qualifiedName: String?
        get() = getContainingUFile()?.packageName?.takeIf { it.isNotEmpty() }?.let { "$it.$name" } ?: name
    /**
     * As with UMethod, this fails until a PSI form is set; the real UClass is itself a PsiClass.
     */
    override val javaPsi: PsiClass get() = psi as PsiClass
    override val sourcePsi: PsiElement? get() = psi.takeIf { !facade }
    override val uastChildren get() = uAnnotations + methods
    val containingFile: PsiFile get() = javaPsi.containingFile
    val language: com.intellij.lang.Language get() = javaPsi.language
    val project: Project get() = javaPsi.project

    override fun createPsi(project: Project) = PsiClass(project, name, qualifiedName)

    override fun render(out: Renderer) = out.node(this) {
        uAnnotations.forEach { it.render(out) }
        out.append("class $name {\n")
        methods.forEach { it.render(out) }
        out.append("}\n")
    }
}

/** A file: its classes, with the facade class of its top-level functions last. */
class UFile(val packageName: String, override val sourcePsi: PsiFile, val classes: List<UClass>) : UElement() {
    init {
        psi = sourcePsi
        sourcePsi.uElement = this
        classes.forEach { adopt(it) }
    }

    override val uastChildren get() = classes
    override fun render(out: Renderer) {}

    companion object {
        /**
         * Builds a hand-made Kotlin file of the module: its declarations are classes and top-level
         * functions, rendered in order into the file's text.
         */
        fun build(
            module: Module,
            packageName: String,
            fileName: String,
            declarations: List<UElement>,
            imports: List<String> = emptyList(),
            root: com.intellij.openapi.vfs.VirtualFile = module.sourceRoot
        ): UFile {
            val project = module.project
            val dir = packageName.split('.').filter { it.isNotEmpty() }.fold(root) { d, name -> d.findOrCreateChild(name, true) }
            val psiFile = PsiFile(project, dir.findOrCreateChild(fileName, false))
            val functions = declarations.filterIsInstance<UMethod>()
            val facade = UClass(fileName.removeSuffix(".kt") + "Kt", functions, facade = true).takeIf { functions.isNotEmpty() }
            val file = UFile(packageName, psiFile, declarations.filterIsInstance<UClass>() + listOfNotNull(facade))
            val out = Renderer(project, psiFile)
            if (packageName.isNotEmpty()) out.append("package $packageName\n\n")
            imports.forEach { out.append("import $it\n") }
            declarations.forEach { out.append("\n"); it.render(out) }
            psiFile.virtualFile.content = out.text.toString()
            psiFile.textRange = TextRange(0, out.text.length)
            facade?.psi = PsiClass(project, facade!!.name, facade.qualifiedName).also {
                it.uElement = facade
                it.parent = psiFile
                it.modifiers += PsiModifier.STATIC
            }
            file.classes.forEach { c -> c.methods.forEach { m -> m.javaPsi.containingClass = c.javaPsi } }
            functions.forEach { it.javaPsi.modifiers += PsiModifier.STATIC }
            PsiManager.getInstance(project).register(psiFile)
            return file
        }
    }
}

/** Writes a hand-built tree as text, giving each element its PSI form and range. */
class Renderer(private val project: Project, private var parent: PsiElement) {
    val text = StringBuilder()

    fun append(s: String) {
        text.append(s)
    }

    fun join(elements: List<UElement>, prefix: String, postfix: String) {
        append(prefix)
        elements.forEachIndexed { i, it -> if (i > 0) append(", "); it.render(this) }
        append(postfix)
    }

    fun node(element: UElement, body: () -> Unit) {
        val psi = element.psi ?: element.createPsi(project).also { element.psi = it; it.uElement = element }
        val start = text.length
        val saved = parent
        parent.addChild(psi)
        parent = psi
        body()
        parent = saved
        psi.textRange = TextRange(start, text.length)
    }
}

val UElement.withContainingElements: Sequence<UElement> get() = generateSequence(this) { it.uastParent }

/**
 * This gives only the element attached when the tree was built or rendered, and null for any other
 * PSI; the real toUElement converts PSI on demand through the language's UAST support.
 */
fun PsiElement?.toUElement(): UElement? = this?.uElement

/** Walks up the PSI parents (from the element itself unless strict) to the first of the class. */
@Suppress("UNCHECKED_CAST")
fun <T : UElement> PsiElement?.getUastParentOfType(cls: Class<out T>, strict: Boolean = false): T? {
    var element = if (strict) this?.parent else this
    while (element != null) {
        element.uElement?.takeIf { cls.isInstance(it) }?.let { return it as T }
        element = element.parent
    }
    return null
}

inline fun <reified T : UElement> PsiElement?.getUastParentOfType(strict: Boolean = false): T? =
    getUastParentOfType(T::class.java, strict)

/** Walks up the UAST parents (from the element itself unless strict) to the first of the class. */
@Suppress("UNCHECKED_CAST")
fun <T : UElement> UElement.getParentOfType(cls: Class<out UElement>, strict: Boolean = true): T? =
    (if (strict) uastParent?.withContainingElements else withContainingElements)?.firstOrNull { cls.isInstance(it) } as T?

inline fun <reified T : UElement> UElement.getParentOfType(strict: Boolean = true): T? = getParentOfType(T::class.java, strict)

fun UElement.getContainingUClass(): UClass? = getParentOfType(UClass::class.java)

fun UElement.getContainingUFile(): UFile? = getParentOfType(UFile::class.java, false)

/** The nearest call among the element and its parents, looking at most searchLimit elements up. */
fun UElement?.getUCallExpression(searchLimit: Int = Int.MAX_VALUE): UCallExpression? =
    this?.withContainingElements?.take(searchLimit)?.firstNotNullOfOrNull {
        it as? UCallExpression ?: (it as? UQualifiedReferenceExpression)?.selector as? UCallExpression
    }

fun getMainMethodClass(uMainMethod: UMethod): PsiClass? =
    uMainMethod.javaPsi.takeIf { PsiMethodUtil.isMainMethod(it) }?.containingClass
