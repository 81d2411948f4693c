/*
 * Reads the "scope" attribute of a RequestState, giving an empty string when the attribute is
 * missing or is not a String.
 */
package app.state;

import kotlin.jvm.internal.Intrinsics;

public abstract class RequestScopeKt {
    public static final String getScope(RequestState receiver) {
        Intrinsics.checkParameterIsNotNull(receiver, "$receiver");
        Object value = receiver.getAttributes().get("scope");
        String scope = (String) (!(value instanceof String) ? null : value);
        return scope == null ? "" : scope;
    }
}
