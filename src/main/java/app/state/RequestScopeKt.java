package app.state;

import B1.a_2;

import V0.i_2;

public abstract class RequestScopeKt {
    public static final String getScope(a_2 receiver) {
        i_2.g(receiver, "$receiver");
        Object value = receiver.f().get("scope");
        // A missing "scope" entry, or one that is not a String, yields the empty string rather
        // than null.
        String scope = (String) (!(value instanceof String) ? null : value);
        return scope == null ? "" : scope;
    }
}
