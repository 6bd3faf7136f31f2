/*
 * Detects whether a Ktor server library is on the classpath and finds Kotlin `main` functions that
 * start a Ktor server, either by calling `embeddedServer` or by calling `main` on an engine's
 * `EngineMain`. `getKtorMainClasses` first narrows the search to files that contain the relevant
 * word in code. It then resolves references, walks callers up to root methods and keeps matching
 * `main` functions from the module's own content, reporting each by the name `classFqName` builds.
 * `isKtorApplication` and `findMainClassCandidate` instead inspect one class's PSI directly.
 * Index-based searches are unavailable in dumb mode, so `getKtorMainClasses` returns nothing then.
 */
package io.ktor.initializr.intellij.run

import com.intellij.jam.JavaLibraryUtils
import com.intellij.lang.Language
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.DumbService
import com.intellij.openapi.project.Project
import com.intellij.psi.CommonClassNames
import com.intellij.psi.PsiArrayType
import com.intellij.psi.PsiClass
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiMethod
import com.intellij.psi.PsiModifier
import com.intellij.psi.PsiType
import com.intellij.psi.impl.cache.CacheManager
import com.intellij.psi.search.GlobalSearchScope
import com.intellij.psi.search.UsageSearchContext
import com.intellij.psi.search.searches.ReferencesSearch
import com.intellij.psi.util.PsiMethodUtil
import com.intellij.util.SmartList
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UClass
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UFile
import org.jetbrains.uast.UMethod
import org.jetbrains.uast.getContainingUFile
import org.jetbrains.uast.getMainMethodClass
import org.jetbrains.uast.getParentOfType
import org.jetbrains.uast.getUastParentOfType
import org.jetbrains.uast.toUElement

/**
 * A library counts as Ktor if either of these `Application` classes is found.
 */
private val KTOR_APPLICATION_FQNAMES = listOf("io.ktor.application.Application", "io.ktor.server.application.Application")

const val ENGINE_MAIN_WORD = "EngineMain"
val KTOR_ENGINE_MAINS = listOf(
    "io.ktor.server.cio.EngineMain",
    "io.ktor.server.tomcat.EngineMain",
    "io.ktor.server.jetty.EngineMain",
    "io.ktor.server.netty.EngineMain"
)
const val EMBEDDED_SERVER_FUNCTION = "embeddedServer"

fun hasKtorLibrary(project: Project): Boolean {
    return KTOR_APPLICATION_FQNAMES.any { fqName ->
        JavaLibraryUtils.hasLibraryClass(project, fqName)
    }
}

/**
 * A null or disposed module is reported as having no Ktor library, so callers need not check
 * either case.
 */
fun hasKtorLibrary(module: Module?): Boolean {
    if (module == null || module.isDisposed) {
        return false
    }
    return KTOR_APPLICATION_FQNAMES.any { fqName ->
        JavaLibraryUtils.hasLibraryClass(module, fqName)
    }
}

fun isKtorApplication(mainClass: PsiClass): Boolean {
    // True only when the class qualifies as a main class, is not private, and has a parameterless
    // void `main` with at least one matching call; a missing `main` or body falls through to the
    // final `?: false`.
    return PsiMethodUtil.MAIN_CLASS.value(mainClass)
            && !mainClass.hasModifierProperty(PsiModifier.PRIVATE)
            && mainClass.methods
                .find { it.name == "main" && !it.hasParameters() && it.returnType == PsiType.VOID }
                ?.body
                ?.statements
                ?.any { statement ->
                    val expression = statement.getUastParentOfType<UCallExpression>()
                        ?: return@any false
                    // The receiver type decides which kind of call is expected: without a receiver
                    // only `embeddedServer` matches, and with one only `main` on an engine
                    // `EngineMain` type.
                    val receiver = expression.receiverType
                    if (receiver == null) {
                        expression.methodName == EMBEDDED_SERVER_FUNCTION
                    } else {
                        expression.methodName == "main"
                                && KTOR_ENGINE_MAINS.any { receiver.equalsToText(it) }
                    }
                } ?: false
}

/**
 * Returns null for null input. If the class is not inside a UAST file, it returns the class
 * itself. Otherwise it returns the class of the only main method in the file, and falls back to
 * `ktorClass` when there are zero or several. For example, two classes in one file that each have
 * a `main` give back `ktorClass`.
 */
fun findMainClassCandidate(ktorClass: PsiClass?): PsiClass? {
        ktorClass ?: return null

        val file = ktorClass.getUastParentOfType<UFile>()
            ?: return ktorClass

        val mainMethodCandidates = SmartList<UMethod>()
        for (uClass in file.classes) {
            for (method in uClass.methods) {
                if (getMainMethodClass(method) != null) {
                    mainMethodCandidates.add(method)
                }
            }
        }
        if (mainMethodCandidates.size == 1) {
            return mainMethodCandidates[0].javaPsi.containingClass
        }
        return ktorClass
    }

fun getKtorMainClasses(module: Module, engineMains: List<PsiMethod>): List<String> {
    // The reference searches below need indexes, so dumb mode yields an empty list rather than a
    // partial one.
    if (module.isDisposed || DumbService.isDumb(module.project) || !hasKtorLibrary(module)) {
        return emptyList()
    }
    val language = Language.findLanguageByID("kotlin")
    val kotlinFileType = language?.associatedFileType
    // The search covers Kotlin files in the module and its dependencies; the filter at 126 later
    // narrows results to the module's own content.
    val moduleScope = GlobalSearchScope.getScopeRestrictedByFileTypes(module.moduleContentWithDependenciesScope, kotlinFileType)

    // Conversion to UAST can yield null; such elements are skipped by the `element?.let` below.
    val engineMainRefs = getEngineMainReferences(module, moduleScope, engineMains).map { it.toUElement() }
    val embeddedServerRefs = getEmbeddedServerReferences(module, moduleScope)

    return (engineMainRefs + embeddedServerRefs).flatMap { element ->
        element?.let { findRootCallingMethods(it, moduleScope) }
            ?.filter { method -> method.name == "main" && method.parameters.size <= 1 }
            ?.filter { method ->
                if (method.parameters.isEmpty()) {
                    true
                } else {
                    val argType = method.parameters[0].type
                    val parentClass = method.getParentOfType<UClass>(UClass::class.java)
                    val parentFile = method.getParentOfType<UFile>(UFile::class.java)
                    // A one-argument `main` must be a top-level function (its class is the file
                    // facade) taking a String array; for `Application.kt` in package `com.example`
                    // both sides must be `com.example.ApplicationKt`.
                    parentClass?.qualifiedName == parentFile?.classFqName() && argType is PsiArrayType
                            && argType.componentType.equalsToText(CommonClassNames.JAVA_LANG_STRING)
                }
            }?.filter { method ->
                val containingUFile = method.getContainingUFile()
                val file = containingUFile?.sourcePsi?.virtualFile
                // Mains found only in dependencies are dropped here.
                file != null && module.moduleContentScope.contains(file)
            }.orEmpty()
    }.mapNotNull { method ->
        method.getParentOfType<UFile>(UFile::class.java)?.classFqName()
    }
}

private fun findRootCallingMethods(
    element: UElement,
    moduleScope: GlobalSearchScope,
    visited: MutableSet<UMethod> = mutableSetOf()
): List<UMethod> {
    // Walks up the call chain: if nothing references the enclosing method, that method is a root;
    // otherwise each caller is followed in turn. Each method is followed once, so a recursive call
    // cycle ends.
    val method = element.getParentOfType<UMethod>(UMethod::class.java)
        ?.takeIf { visited.add(it) }
        ?: return emptyList()
    val methodPsi = method.sourcePsi ?: return emptyList()
    val query = ReferencesSearch.search(methodPsi, moduleScope)
    val refs = query.mapNotNull { it?.element }
    // A method with no references in scope is a root. Because `visited` is created once per
    // top-level call, a method reached through two callers is returned once.
    return if (refs.isEmpty()) {
        listOf(method)
    } else {
        refs.asSequence()
            .mapNotNull { it.toUElement() }
            .flatMap { call -> findRootCallingMethods(call, moduleScope, visited) }
            .toList()
    }
}

/**
 * Finds references to each given engine `main`, restricted to files whose code contains the word
 * `EngineMain`, so that `ReferencesSearch` only scans those files.
 */
private fun getEngineMainReferences(
    module: Module,
    moduleScope: GlobalSearchScope,
    engineMains: List<PsiMethod>
): List<PsiElement> = engineMains.map { engineMain ->
    val filesWithWord = CacheManager.getInstance(module.project).getFilesWithWord(
        ENGINE_MAIN_WORD,
        UsageSearchContext.IN_CODE,
        moduleScope,
        true
    )
    val filesWithEngineMain = filesWithWord.map { it.virtualFile }
    val engineMainScope = GlobalSearchScope.filesScope(module.project, filesWithEngineMain)
    val query = ReferencesSearch.search(engineMain, engineMainScope)
    query.mapNotNull { it?.element }
}.flatten()

private fun getEmbeddedServerReferences(
    module: Module,
    moduleScope: GlobalSearchScope
): List<UElement> {
    // Only files whose code contains `embeddedServer` are visited; files that have no UAST form
    // are dropped at 184.
    val filesWithWord = CacheManager.getInstance(module.project).getFilesWithWord(
        EMBEDDED_SERVER_FUNCTION,
        UsageSearchContext.IN_CODE,
        moduleScope,
        true
    )
    val filesWithEmbeddedServer = filesWithWord.mapNotNull { it.getUastParentOfType<UElement>() }
    val searcher = EmbeddedServerSearcher()
    // The searcher accumulates its matches across every visited file, and its `references` list is
    // returned as the result.
    filesWithEmbeddedServer.forEach { it.accept(searcher) }
    return searcher.references
}

// Name of the JVM facade class generated for this Kotlin file
fun UFile.classFqName(): String {
    // For example, package `com.example` and file `Server.kt` give `com.example.ServerKt`.
    return packageName + '.' + sourcePsi.name.replace(".kt", "Kt")
}
