/*
 * Stand-in for the interface that the data-binding compiler generates into each app (no Maven
 * build runs that compiler); this app declares no binding adapters, so it has no members.
 */
package androidx.databinding;

public interface DataBindingComponent {
}
