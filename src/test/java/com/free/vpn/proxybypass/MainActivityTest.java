/*
 * Robolectric tests of MainActivity's consent flow. With consent already held, the service starts
 * at once. Otherwise the activity first launches the consent intent, and starts UltraVpnService
 * only after an OK result.
 */
package com.free.vpn.proxybypass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * getNextStartedService pops from the shadow's queue, so each call consumes one start and
     * fails with a null pointer if nothing was started.
     */
    private static void assertStartedVpnService(ShadowActivity activity) {
        assertEquals(UltraVpnService.class.getName(), activity.getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void withConsentStartsTheService() {
        // A null prepare result means consent is held, so onCreate takes the direct path.
        ShadowVpnService.setPrepareResult(null);
        assertStartedVpnService(shadowOf(Robolectric.setupActivity(MainActivity.class)));
    }

    @Test
    public void asksForConsentAndStartsTheServiceOnlyWhenGiven() {
        // Each result gets a fresh activity, so the cancelled case's empty queue cannot leak into
        // the OK case.
        for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
            ShadowActivity activity = shadowOf(Robolectric.setupActivity(MainActivity.class));
            // This relies on the shadow's default prepare result being non-null.
            Intent consent = activity.getNextStartedActivityForResult().intent;
            // Nothing may start before the consent screen answers.
            assertNull(activity.getNextStartedService());
            activity.receiveResult(consent, result, null);
            if (result == Activity.RESULT_OK)
                assertStartedVpnService(activity);
            else
                assertNull(activity.getNextStartedService());
        }
    }
}
