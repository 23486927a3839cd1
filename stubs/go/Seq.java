/*
 * Ref here carries no handle, so a Proxy points at no native object.
 */
package go;

/**
 * Stand-in for gomobile's Java runtime (go.Seq), which no registry serves: only the members that the
 * bindings call. It loads no native library.
 */
public class Seq {
    public static void touch() {}

    /** A reference to an object held on the native side. */
    public static final class Ref {}

    /** Base of the Java proxies that forward calls to a native object through its reference. */
    public static class Proxy {
        protected final Ref ref;

        public Proxy(final Ref ref) { this.ref = ref; }
    }
}
