/*
 * Holds the Ktor starter's SVG icons as shared constants, each created once when the class
 * initializes by asking the IDE's IconManager to load it from this class's resources.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class KtorStarterIcons {

    public static final @NotNull Icon Ktor = load("icons/ktor.svg", 3597230989160090782L, 0);

    public static final @NotNull Icon KtorGrey = load("icons/ktorGrey.svg", 6176257936511830954L, 0);

    public static final @NotNull Icon KtorGutter = load("icons/ktorGutter.svg", 8647031026321497135L, 0);

    public static final @NotNull Icon Feature = load("icons/feature.svg", -5661655395056773690L, 0);

    public static final @NotNull Icon FeatureDisabled = load("icons/featureDisabled.svg", -3330953656054774033L, 0);

    /**
     * Resolves the resource path through this class's loader, so paths are relative to its
     * resource root; every icon passes its own cache key and flags of zero.
     */
    private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
        return IconManager.getInstance().loadRasterizedIcon(path, KtorStarterIcons.class.getClassLoader(), cacheKey, flags);
    }
}
