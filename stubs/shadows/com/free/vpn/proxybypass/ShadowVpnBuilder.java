/*
 * The add methods record strings unchecked, whereas Android's builder throws
 * IllegalArgumentException on an invalid address or prefix.
 */
package com.free.vpn.proxybypass;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stand-in for the system's side of VpnService.Builder, as a Robolectric shadow: it keeps the
 * addresses as given, and establishes a pipe as the tunnel interface once the app has VPN consent.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    /** The builder that established last, where a run reaches its configuration and device side. */
    public static ShadowVpnBuilder last;

    @RealObject
    public VpnService.Builder real;
    public final List<String> kept = new ArrayList<>();
    /** The write side of the interface: where the system routes packets into the tunnel. */
    public ParcelFileDescriptor device;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        kept.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        kept.add(address + "/" + prefixLength);
        return real;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        kept.add(address);
        return real;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws Exception {
        last = this;
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null)
            return null;
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        device = pipe[1];
        return pipe[0];
    }
}
