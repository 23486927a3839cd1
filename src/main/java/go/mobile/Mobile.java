/*
 * Static bindings to a native library, loaded on first use through Seq.touch and a native init.
 * The library reports connection state and traffic strings, takes a SocketProtector it calls back,
 * runs the tunnel on a descriptor and stops it.
 */
package go.mobile;

import go.Seq;

public abstract class Mobile {
    static { Seq.touch(); init(); }
    private Mobile() {}

    // calling touch loads this class and runs its static initializer
    public static void touch() {}
    
    private static native void init();
    
    public static abstract interface SocketProtector {
        public abstract void Protect(long fd) throws Exception;
    }
    /**
     * Wraps a native-side reference so an implementation living in the library can be used as a
     * SocketProtector.
     */
    private static final class proxySocketProtector extends Seq.Proxy implements SocketProtector {
        proxySocketProtector(final Seq.Ref ref) { super(ref); }
        
        public native void Protect(long fd) throws Exception;
    }
    
    public static native long ConnState();
    
    public static native String GetDown();
    
    public static native String GetTM();
    
    public static native String GetUp();
    
    public static native void ProtectConnections(String dns, SocketProtector protector);
    
    public static native void Run(String session, long fd, String filesDir, String dns1, String dns2);
    
    public static native void Stop();
    
    public static native void StopWait();
    
}
