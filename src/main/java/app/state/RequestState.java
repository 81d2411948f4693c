/*
 * Keeps a request's attributes in one mutable HashMap that getAttributes returns itself, so
 * callers change it in place.
 */
package app.state;

import java.util.HashMap;
import java.util.Map;

/**
 * A request's state: its attributes by name, of which getScope reads "scope".
 */
public final class RequestState {
    private final Map<String, Object> attributes = new HashMap<>();

    public Map<String, Object> getAttributes() {
        return attributes;
    }
}
