/*
 * Declares an empty final class that has no members and no behaviour.
 */
package net.mivorio.dev24266.app186185;

public final class EmptyPlaceholder {
}
