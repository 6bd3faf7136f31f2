// Stand-in for the IDE platform API (com.intellij.ui): the part that the new project wizard calls.
package com.intellij.ui

open class AnimatedIcon {
    companion object {
        /** Client property of a list whose renderers may show animated icons. */
        const val ANIMATION_IN_RENDERER_ALLOWED = "AnimatedIcon.animationInRendererAllowed"
    }
}
