package app.state;

/**
 * One value held by ResourceCache under its id.
 */
public final class CacheEntry {
}
