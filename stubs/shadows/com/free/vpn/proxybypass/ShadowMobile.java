/*
 * Run loops on the calling thread until Stop sets the flag. Its finally block then resets the
 * state to 0 and wakes StopWait, so StopWait returns only after Run has closed its socket and
 * descriptor.
 */
package com.free.vpn.proxybypass;

import go.mobile.Mobile;
import java.io.FileInputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.spi.SelectorProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * Stand-in for the native tunnel engine behind go.mobile.Mobile (a Go library bound with gomobile),
 * as a Robolectric shadow: a loopback tunnel that sends what arrives on the interface through a UDP
 * socket on 127.0.0.1 to that socket itself, and reads it back.
 */
@Implements(Mobile.class)
public class ShadowMobile {
    private static DatagramChannel upstream;
    private static volatile long state;
    private static volatile boolean stopping;

    @Implementation
    protected static void init() {}

    @Implementation
    protected static void ProtectConnections(String dns, Mobile.SocketProtector protector) throws Exception {
        // Like the Go engine's sockets, a Java interrupt does not close it.
        upstream = ReflectionHelpers.callInstanceMethod(SelectorProvider.provider(), "openUninterruptibleDatagramChannel");
        upstream.bind(new InetSocketAddress("127.0.0.1", 0));
        protector.Protect((int) ReflectionHelpers.callInstanceMethod(upstream, "getFDVal"));
    }

    @Implementation
    protected static void Run(String session, long fd, String filesDir, String dns1, String dns2) throws Exception {
        stopping = false;
        state = 1;
        ByteBuffer packet = ByteBuffer.allocate(65535);
        try (DatagramChannel link = upstream; FileInputStream in = new FileInputStream("/proc/self/fd/" + fd)) {
            while (!stopping) {
                int n = in.read(packet.array());
                if (n <= 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException ignored) {
                        // The Go engine never sees Java interrupts.
                    }
                    continue;
                }
                link.send(ByteBuffer.wrap(packet.array(), 0, n), link.getLocalAddress());
                packet.clear();
                link.receive(packet);
                state = 2;
            }
        } finally {
            synchronized (ShadowMobile.class) {
                state = 0;
                ShadowMobile.class.notifyAll();
            }
        }
    }

    @Implementation
    protected static void Stop() {
        stopping = true;
    }

    @Implementation
    protected static synchronized void StopWait() throws InterruptedException {
        while (state != 0)
            ShadowMobile.class.wait();
    }

    @Implementation
    protected static long ConnState() {
        return state;
    }
}
