package go;

/**
 * The static initializer loads Seq before registering natives, so touching this class prepares the
 * bridge.
 */
public abstract class Universe {
    static { Seq.touch(); init(); }
    private Universe() {}

    // calling touch loads this class and runs its static initializer
    public static void touch() {}
    
    private static native void init();
    
    public static abstract interface error {
        public abstract String Error();
    }
    private static final class proxyerror extends Seq.Proxy implements error {
        proxyerror(final Seq.Ref ref) { super(ref); }
        
        public native String Error();
    }
}
