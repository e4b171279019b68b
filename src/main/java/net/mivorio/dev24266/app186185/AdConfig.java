package net.mivorio.dev24266.app186185;

/**
 * Where an ad container sits on a screen.
 */
public final class AdConfig {

    private AdConfig() {
    }

    /**
     * BOTTOM also pins the banner to the container's bottom; CONTENT only centres it.
     */
    public enum Placement {
        /** At the bottom of the screen, below the content. */
        BOTTOM,
        /** Within the content. */
        CONTENT
    }
}
