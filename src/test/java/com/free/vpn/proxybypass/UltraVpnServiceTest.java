/*
 * Runs UltraVpnService under Robolectric with shadowed engine and builder. The engine advances
 * asynchronously, so the tests poll Mobile.ConnState, which goes from 1 (connecting) to 2 (after
 * one packet round trip) to 0 (stopped). Along the way they check the builder's recorded addresses
 * and config, the notification text for each state, and that destroy, revoke, a start without
 * consent and a handler message each have their visible effect.
 */
package com.free.vpn.proxybypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Handler;
import com.android.internal.net.VpnConfig;
import go.mobile.Mobile;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UltraVpnServiceTest {

    /**
     * Polls every 10 ms for up to 500 tries, about five seconds. The final assert makes a timeout
     * fail instead of passing silently.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++)
            Thread.sleep(10);
        assertTrue(condition.getAsBoolean());
    }

    private static ServiceController<UltraVpnService> start() {
        // Delivers start id 1, and the consent-failure test later sends id 2 as a restart.
        return Robolectric.buildService(UltraVpnService.class, new Intent()).create().startCommand(0, 1);
    }

    private static Notification notification(UltraVpnService service) {
        // Advancing the main looper by a second runs the tasks queued there within that time. This
        // means delayed notification updates have landed before notification id 9666 is read.
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        return shadowOf(service.getSystemService(NotificationManager.class)).getNotification(9666);
    }

    @Test
    public void startWithConsentRunsTheTunnelAndShowsItsState() throws Exception {
        // A null prepare result means consent is held, so ShadowVpnBuilder.establish returns a
        // pipe instead of null.
        ShadowVpnService.setPrepareResult(null);
        ServiceController<UltraVpnService> controller = start();
        UltraVpnService service = controller.get();
        await(() -> Mobile.ConnState() == 1);
        ShadowVpnBuilder builder = ShadowVpnBuilder.last;
        // kept is filled in call order, so this also fixes the order: the interface address with
        // prefix 32, a default route, then the two DNS servers.
        assertEquals(List.of(UltraVpnService.ipAddress + "/32", "0.0.0.0/0", UltraVpnService.dns1Address, UltraVpnService.dns2Address), builder.kept);
        // The mtu and session come from the real builder's private config, because the shadow does
        // not intercept those setters.
        VpnConfig config = ReflectionHelpers.getField(builder.real, "mConfig");
        assertEquals(65535, config.mtu);
        assertEquals("UltraVpnService", config.session);
        Notification connecting = notification(service);
        assertEquals(service.getString(R.string.app), shadowOf(connecting).getContentTitle());
        assertEquals(service.getString(R.string.Connecting), shadowOf(connecting).getContentText());
        assertEquals(MainActivity.class.getName(), shadowOf(connecting.contentIntent).getSavedIntent().getComponent().getClassName());

        // The shadow engine needs only a non-empty read from the tunnel. These four bytes on the
        // device end therefore drive one loopback round trip and move the state to 2.
        new FileOutputStream(builder.device.getFileDescriptor()).write(new byte[] {0x45, 0, 0, 20});
        await(() -> Mobile.ConnState() == 2);
        assertEquals(service.getString(R.string.statbar), shadowOf(notification(service)).getContentText());
        // Duration.ZERO means the main looper has nothing scheduled, so no delayed work is left
        // pending once connected.
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
        controller.destroy();
    }

    @Test
    public void startWithoutConsentFailsAndARestartStopsTheService() throws Exception {
        // Without setPrepareResult, the shadow's default non-null result means no consent, so
        // establish returns null.
        ServiceController<UltraVpnService> controller = start();
        await(() -> UltraVpnService.vpnFailed);
        // A failed start alone leaves the service running. Only the next start command makes it
        // stop itself.
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        controller.startCommand(0, 2);
        await(() -> shadowOf(controller.get()).isStoppedBySelf());
        controller.destroy();
    }

    @Test
    public void destroyStopsTheEngineAndClearsTheNotification() throws Exception {
        ShadowVpnService.setPrepareResult(null);
        ServiceController<UltraVpnService> controller = start();
        await(() -> Mobile.ConnState() == 1);
        assertNotNull(notification(controller.get()));
        controller.destroy();
        // This is checked without polling, so it holds only if destroy returns after the engine
        // loop has ended and reset the state.
        assertEquals(0, Mobile.ConnState());
        assertFalse(UltraVpnService.isRunning);
        // notification idles the looper again, so a late re-post of the notification would show up
        // here as non-null.
        assertNull(notification(controller.get()));
        assertEquals(Duration.ZERO, shadowMainLooper().getNextScheduledTaskTime());
    }

    @Test
    public void revokeStopsTheService() {
        UltraVpnService service = Robolectric.setupService(UltraVpnService.class);
        service.onRevoke();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void messageShowsItsStringAsAToast() {
        UltraVpnService service = Robolectric.setupService(UltraVpnService.class);
        // The handler treats a message's what as a string resource id and toasts that string. The
        // private handler field is reached by reflection.
        ReflectionHelpers.<Handler>getField(service, "handler").sendEmptyMessage(R.string.statbar);
        shadowMainLooper().idle();
        assertEquals(service.getString(R.string.statbar), ShadowToast.getTextOfLatestToast());
    }
}
