package net.mivorio.dev24266.app186185;

/**
 * Singleton of the second analytics back end, which Analytics reaches only while its flag is on.
 */
public final class SecondaryTracker {

    private SecondaryTracker() {
    }

    static final class InstanceHolder {
        /**
         * Built the first time InstanceHolder is used, and only once per class loading.
         */
        public static final SecondaryTracker INSTANCE = new SecondaryTracker();
    }
}
