/*
 * Registers five UAST semantic providers, all under the same inlay-hint key, so URL path inlay
 * hints appear on Ktor route path arguments and on HTTP client URL strings. Each registration
 * pairs a UAST expression pattern, built from call patterns in the KtorUrlReferenceContributor
 * companion, with an inlay-hint provider whose injector handles HTTP schemes. The server-side
 * providers derive their root context from the enclosing routing calls and mark it as a
 * declaration. The client-side providers start from a bare HTTP-scheme context instead.
 */
package io.ktor.ide

import com.intellij.microservices.uast.url.uastUrlPathReferenceInjectorForScheme
import com.intellij.microservices.uast.url.urlInlayHintProvider
import com.intellij.microservices.url.HTTP_SCHEMES
import com.intellij.microservices.url.inlay.UrlPathInlayHintsProviderSemElement
import com.intellij.microservices.url.references.UrlPathContext
import com.intellij.microservices.url.UrlPath
import com.intellij.openapi.project.Project
import com.intellij.patterns.PsiJavaPatterns.psiClass
import com.intellij.patterns.StandardPatterns.or
import com.intellij.patterns.uast.uExpression
import com.intellij.psi.PsiElement
import com.intellij.psi.registerUastSemProvider
import com.intellij.semantic.SemContributor
import com.intellij.semantic.SemRegistrar
import io.ktor.ide.KtorUrlReferenceContributor.Companion.allKtorRoutingMethodsDefiningRouteCallPattern
import io.ktor.ide.KtorUrlReferenceContributor.Companion.calculateUrlPathContext
import io.ktor.ide.KtorUrlReferenceContributor.Companion.ktorHandleRequestCallPattern
import io.ktor.ide.KtorUrlReferenceContributor.Companion.ktorHttpMethodsCallPattern
import org.jetbrains.uast.UElement
import org.jetbrains.uast.USimpleNameReferenceExpression
import org.jetbrains.uast.getParameterForArgument
import org.jetbrains.uast.getUCallExpression
import org.jetbrains.uast.getUastParentOfType

class KtorInlaySemContributor : SemContributor() {

  /**
   * Matches any class inheriting one of ROUTE_CLASSES; inheritorOf(false, ...) also matches the
   * class itself.
   */
  private val routeClassInheritor = or(
    *ROUTE_CLASSES.map {
      psiClass().inheritorOf(false, it)
    }.toTypedArray()
  )

  override fun registerSemProviders(registrar: SemRegistrar, project: Project) {
    // Matches the expression bound to parameter index 1 of a route-defining call whose receiver is
    // a route class or one of its inheritors.
    registerUastSemProvider(
      registrar,
      UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY,
      uExpression().callParameter(
        1, allKtorRoutingMethodsDefiningRouteCallPattern.withReceiver(
          routeClassInheritor
        )
      ),
      urlInlayHintProvider(
        uastUrlPathReferenceInjectorForScheme(HTTP_SCHEMES)
          .withDefaultRootContextProviderFactory { uExpression ->
            uExpression.sourcePsi?.let<PsiElement, UrlPathContext> {
              // The nearest UAST parent of the source PSI feeds calculateUrlPathContext, which
              // builds the prefix from the enclosing routes; `!!` throws if there is no such
              // parent. The declaration flag marks the path as defined here rather than used.
              calculateUrlPathContext(it.getUastParentOfType<UElement>()!!)
                .withDeclarationFlag(true)
            } ?: UrlPathContext.supportingSchemes(HTTP_SCHEMES).withDeclarationFlag(true)
          }
      )
    )

    // Covers HTTP-method calls on a route receiver, but only when the call that
    // getUCallExpression(2) finds has exactly one value argument.
    registerUastSemProvider(
      registrar,
      UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY,
      uExpression().inCall(ktorHttpMethodsCallPattern.withReceiver(routeClassInheritor))
        .filter { it.getUCallExpression(2)?.valueArgumentCount == 1 },
      urlInlayHintProvider(
        uastUrlPathReferenceInjectorForScheme(HTTP_SCHEMES)
          .withDefaultRootContextProviderFactory { uExpression ->
            uExpression.sourcePsi?.let<PsiElement, UrlPathContext> {
              calculateUrlPathContext(it.getUastParentOfType<UElement>()!!)
                .withDeclarationFlag(true)
            } ?: UrlPathContext.supportingSchemes(HTTP_SCHEMES).withDeclarationFlag(true)
          }
      )
    )

    // Covers HttpClient method calls. An argument qualifies only if it is string-typed and is
    // bound to a parameter named urlString or path.
    registerUastSemProvider(
      registrar,
      UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY,
      uExpression()
        .inCall(
          ktorHttpMethodsCallPattern
            .withReceiver(psiClass().inheritorOf(false, "io.ktor.client.HttpClient"))
        )
        .filter { uArgument ->
          if (!uArgument.expressionType.isString()) return@filter false
          // If no enclosing call is found, no hint is produced.
          val uCallExpression = uArgument.getUCallExpression(2) ?: return@filter false
          // A parameter that cannot be resolved gives a null name and is rejected.
          return@filter listOf("urlString", "path").contains(
            uCallExpression.getParameterForArgument(
              uArgument
            )?.name
          )
        },
      urlInlayHintProvider(
        uastUrlPathReferenceInjectorForScheme(HTTP_SCHEMES)
          .withDefaultRootContextProviderFactory {
            // Client URLs have no enclosing routes, so the root is just the HTTP schemes. It has
            // no declaration flag because these are usages.
            UrlPathContext.supportingSchemes(HTTP_SCHEMES)
          }
      )
    )

    // Any string-typed expression inside a handleRequest call gets hints.
    registerUastSemProvider(
      registrar,
      UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY,
      uExpression().inCall(
        ktorHandleRequestCallPattern
      ).filter { it.expressionType.isString() },
      urlInlayHintProvider(
        uastUrlPathReferenceInjectorForScheme(HTTP_SCHEMES)
          .withDefaultRootContextProviderFactory {
            UrlPathContext.supportingSchemes(HTTP_SCHEMES)
          }
      )
    )

    // Routing method names referenced in an HttpClient call without being one of its value arguments
    registerUastSemProvider(
      registrar,
      UrlPathInlayHintsProviderSemElement.INLAY_HINT_SEM_KEY,
      uExpression()
        .inCall(
          ktorHttpMethodsCallPattern
            .withReceiver(psiClass().inheritorOf(false, "io.ktor.client.HttpClient"))
        )
        .filter { uArgument ->
          val uCallExpression = uArgument.getUCallExpression(2) ?: return@filter false
          if (uCallExpression.valueArguments.contains(uArgument)) return@filter false
          // Only a simple name whose identifier is in FINAL_ROUTE_DEFINING_ROUTING_METHODS
          // qualifies.
          if (uArgument !is USimpleNameReferenceExpression ||
            FINAL_ROUTE_DEFINING_ROUTING_METHODS.contains(uArgument.identifier).not()
          ) return@filter false
          // A call with no value arguments is always accepted.
          if (uCallExpression.valueArgumentCount == 0) return@filter true
          // Otherwise the resolved method must declare more than four parameters, with nothing
          // passed for index 4. An unresolved call counts as 0 parameters and is rejected, and so
          // is a method with 3 parameters, since 3 > 4 is false.
          return@filter (uCallExpression.resolve()?.parameters?.size ?: 0) > 4 &&
            uCallExpression.getArgumentForParameter(4) == null
        },
      urlInlayHintProvider(
        uastUrlPathReferenceInjectorForScheme(HTTP_SCHEMES)
          .withDefaultRootContextProviderFactory {
            // The root is scoped to an empty sub-path, not the bare scheme context used by the
            // other client providers.
            UrlPathContext.supportingSchemes(HTTP_SCHEMES).subContext(UrlPath.EMPTY)
          }
      )
    )
  }
}
