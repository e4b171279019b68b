package net.mivorio.dev24266.app186185;

/**
 * Marks a pending task that a screen holds on to and drops once the service behind it goes away;
 * AudioCacheService is one.
 */
public interface PendingInfoTask {
}
