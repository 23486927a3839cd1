/*
 * Unlike Android, protect here leaves the socket's routing unchanged.
 */
package com.free.vpn.proxybypass;

import android.net.VpnService;
import java.io.File;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Stand-in for the system's VpnService.protect(int), as a Robolectric shadow: a descriptor is
 * protected while it is open in this process.
 */
@Implements(VpnService.class)
public class ShadowProtectingVpnService extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) {
        return new File("/proc/self/fd/" + fd).exists();
    }
}
