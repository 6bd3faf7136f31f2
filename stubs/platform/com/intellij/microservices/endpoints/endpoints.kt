// Stand-in for the IDE platform API (com.intellij.microservices.endpoints): what the IDE's
// endpoints view calls on a provider.
package com.intellij.microservices.endpoints

import com.intellij.microservices.url.UrlTargetInfo
import com.intellij.navigation.ItemPresentation
import com.intellij.openapi.module.Module
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ModificationTracker
import com.intellij.openapi.util.ValueKey
import com.intellij.psi.search.GlobalSearchScope
import javax.swing.Icon

class EndpointType(val name: String)

object EndpointTypes {
    @JvmField
    val HTTP_SERVER_TYPE = EndpointType("HTTP-Server")
}

class FrameworkPresentation(val queryTag: String, val title: String, val icon: Icon?)

interface EndpointsFilter

/** The endpoints of one module; its scope is the module's files. */
class ModuleEndpointsFilter(val module: Module, val fromTests: Boolean, val fromLibraries: Boolean) : EndpointsFilter {
    val searchScope: GlobalSearchScope get() = module.moduleScope
}

interface EndpointsProvider<G : Any, E : Any> {
    val endpointType: EndpointType
    val presentation: FrameworkPresentation
    fun getStatus(project: Project): Status
    fun getEndpointGroups(project: Project, filter: EndpointsFilter): Iterable<G>
    fun getEndpoints(group: G): Iterable<E>
    fun isValidEndpoint(group: G, endpoint: E): Boolean
    fun getEndpointPresentation(group: G, endpoint: E): ItemPresentation
    fun getEndpointData(group: G, endpoint: E, dataId: String): Any? = null
    fun getModificationTracker(project: Project): ModificationTracker

    /**
     * Has no AVAILABLE value, unlike the platform's Status, which has one between these two.
     */
    enum class Status { UNAVAILABLE, HAS_ENDPOINTS }

    companion object {
        @JvmField
        val URL_TARGET_INFO = ValueKey<Iterable<UrlTargetInfo>>("endpoint.urlTargetInfo")
    }
}
