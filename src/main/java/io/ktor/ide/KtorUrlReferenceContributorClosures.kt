package io.ktor.ide

import com.intellij.microservices.uast.url.UrlPathReferenceInjector
import com.intellij.microservices.uast.url.uastUrlPathReferenceInjectorForScheme
import com.intellij.microservices.url.UrlConstants
import com.intellij.microservices.utils.pathVariables.PathVariableReference
import com.intellij.microservices.utils.pathVariables.PathVariableReferenceProvider
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiReference
import org.jetbrains.uast.UCallExpression
import org.jetbrains.uast.UElement
import org.jetbrains.uast.UExpression
import org.jetbrains.uast.getUCallExpression
import org.jetbrains.uast.toUElement
import org.jetbrains.uast.withContainingElements

/**
 * URL references on the strings of calls made on an HttpClient.
 */
internal class KtorUrlReferenceContributorRegisterClientReferenceProviderClosure(
    private val injector: UrlPathReferenceInjector<UExpression>
) : (UExpression, PsiElement) -> Array<PsiReference> {
    override fun invoke(uExpression: UExpression, psiElement: PsiElement): Array<PsiReference> =
        if (uExpression.getUCallExpression()?.receiverType.inheritsKtorHttpClient()) injector.buildReferences(uExpression).forPsiElement(psiElement)
        else emptyArray()
}

/**
 * URL references on the path strings of TestApplicationEngine calls.
 */
internal class KtorUrlReferenceContributorRegisterTestReferenceProviderClosure(
    private val injector: UrlPathReferenceInjector<UExpression>
) : (UExpression, PsiElement) -> Array<PsiReference> {
    override fun invoke(uExpression: UExpression, psiElement: PsiElement): Array<PsiReference> =
        if (uExpression.getUCallExpression()?.receiverType.inheritsTestAppEngine()) injector.buildReferences(uExpression).forPsiElement(psiElement)
        else emptyArray()
}

/**
 * The name in call.parameters["id"] or parameters.get("id") refers to the {id} of the innermost
 * enclosing route string that declares it.
 */
internal object KtorUrlReferenceContributorRegisterPathParameterReferenceProviderClosure :
    (UExpression, PsiElement) -> Array<PsiReference> {
    override fun invoke(uExpression: UExpression, psiElement: PsiElement): Array<PsiReference> {
        val name = uExpression.evaluate() as? String ?: return emptyArray()
        val declaration = uExpression.withContainingElements
            .filterIsInstance<UCallExpression>()
            .filter { isOneOfHttpMethods(it) }
            .mapNotNull { KtorUrlReferenceContributor.getPathSegment(it)?.sourcePsi }
            .firstNotNullOfOrNull { segment -> PathVariableReferenceProvider.declarations(segment).find { it.name == name } }
        return arrayOf(PathVariableReference(psiElement, declaration))
    }
}

/**
 * URL references on a @Location path, in the context of the routes that use its class.
 */
internal object KtorUrlReferenceContributorRegisterLocationsReferenceProviderClosure :
    (UExpression, PsiElement) -> Array<PsiReference> {
    override fun invoke(uExpression: UExpression, psiElement: PsiElement): Array<PsiReference> =
        uastUrlPathReferenceInjectorForScheme(UrlConstants.HTTP_SCHEMES)
            .withDefaultRootContextProviderFactory {
                KtorUrlReferenceContributor.calculateUrlPathContext(uExpression).withDeclarationFlag(true)
            }
            .buildReferences(uExpression)
            .forPsiElement(psiElement)
}

/**
 * The HTTP method call that an occurrence of a location class stands in.
 */
internal object KtorUrlReferenceContributorCompanionGetParentUrlPathsRefParentsClosure1x1 : (PsiElement) -> UElement? {
    override fun invoke(parent: PsiElement): UElement? = parent.toUElement() as? UCallExpression
}
