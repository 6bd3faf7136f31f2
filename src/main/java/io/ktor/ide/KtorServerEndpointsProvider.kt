/*
 * Feeds Ktor routes into the IDE endpoints view. Groups are the files in a module's search scope
 * whose code contains the word "routing", and only modules with the Ktor library are searched.
 * Each group's endpoints are the URL mappings collected from that file. Validity, presentation and
 * extra data are derived from each mapping's path, method and navigation target. Results are tied
 * to the UAST modification tracker.
 */
package io.ktor.ide

import com.intellij.microservices.endpoints.EndpointType
import com.intellij.microservices.endpoints.EndpointTypes
import com.intellij.microservices.endpoints.EndpointsFilter
import com.intellij.microservices.endpoints.EndpointsProvider
import com.intellij.microservices.endpoints.FrameworkPresentation
import com.intellij.microservices.endpoints.ModuleEndpointsFilter
import com.intellij.microservices.endpoints.presentation.HttpMethodPresentation
import com.intellij.microservices.url.Authority
import com.intellij.microservices.utils.EndpointsViewUtils
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.ValueKey
import com.intellij.psi.PsiFile
import com.intellij.psi.impl.cache.CacheManager
import com.intellij.psi.search.UsageSearchContext
import com.intellij.uast.UastModificationTracker
import icons.KtorStarterIcons
import io.ktor.initializr.intellij.KtorStarterBundle
import io.ktor.initializr.intellij.run.hasKtorLibrary
import org.jetbrains.uast.UFile
import org.jetbrains.uast.getUastParentOfType

class KtorServerEndpointsProvider : EndpointsProvider<PsiFile, KtorUrlMapping> {
    override val endpointType: EndpointType = EndpointTypes.HTTP_SERVER_TYPE

    override val presentation: FrameworkPresentation = FrameworkPresentation(
        "Ktor-HTTP-Server",
        KtorStarterBundle.message("ktor.endpoints.presentation.title"),
        KtorStarterIcons.Ktor,
    )

    override fun getStatus(project: Project): EndpointsProvider.Status = when {
        hasKtorLibrary(project) -> EndpointsProvider.Status.HAS_ENDPOINTS
        else -> EndpointsProvider.Status.UNAVAILABLE
    }

    override fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<PsiFile> {
        // Only module filters are handled; any other filter kind yields no groups.
        if (filter !is ModuleEndpointsFilter) return emptyList()
        if (!hasKtorLibrary(filter.module)) return emptyList()
        val psiCacheManager = CacheManager.getInstance(project)
        // A cheap case-sensitive word-index prefilter; files it returns may still hold no routes,
        // and getEndpoints then gives an empty list.
        val filesWithWord = psiCacheManager.getFilesWithWord(
            "routing",
            UsageSearchContext.IN_CODE,
            filter.searchScope,
            true
        )
        return filesWithWord.asIterable()
    }

    override fun getEndpoints(group: PsiFile): Iterable<KtorUrlMapping> {
        // Uses the default visitCalls, so calls outside routing blocks are not followed into other
        // methods.
        val uFile = group.getUastParentOfType<UFile>()
        return uFile.collectUrlMappingsInside()
    }

    /**
     * A mapping without a navigation target counts as invalid.
     */
    override fun isValidEndpoint(group: PsiFile, endpoint: KtorUrlMapping): Boolean =
        endpoint.navigationTarget?.isValid ?: false

    override fun getEndpointPresentation(group: PsiFile, endpoint: KtorUrlMapping): ItemPresentation =
        HttpMethodPresentation(
            endpoint.urlPath.presentation,
            listOf(endpoint.method),
            endpoint.navigationTarget?.containingFile?.name ?: "unknown",
            KtorStarterIcons.Ktor,
        )

    /**
     * URL_TARGET_INFO is answered with the mapping on the localhost authority; other ids fall
     * through to the common endpoint keys for the navigation target.
     */
    override fun getEndpointData(group: PsiFile, endpoint: KtorUrlMapping, dataId: String): Any? {
        return EndpointsViewUtils.orCheckCommonEndpointKeys(
            ValueKey.match(dataId).ifEq(EndpointsProvider.URL_TARGET_INFO).thenGet {
                listOf(KtorUrlTargetInfo(endpoint, listOf(Authority.Exact("localhost"))))
            },
            endpoint.navigationTarget
        )
    }

    override fun getModificationTracker(project: Project): ModificationTracker =
        UastModificationTracker.getInstance(project)
}
