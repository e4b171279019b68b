package net.mivorio.dev24266.app186185;

/**
 * The dashboard's scroll position, kept while the app runs so that a dashboard created again
 * starts where the last one was scrolled to.
 */
final class DashboardState {
    /**
     * True while a recorded scroll position has not yet been restored.
     */
    static boolean restorePending;
    static int savedPosition;

    private DashboardState() {
    }
}
