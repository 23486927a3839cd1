/*
 * Asks the system whether VPN consent is still needed. A consent screen is shown with
 * startActivityForResult, and the already-consented path calls onActivityResult directly with
 * RESULT_OK, so both paths meet in one place that starts UltraVpnService.
 */
package com.free.vpn.proxybypass;

import android.app.Activity;
import android.content.Intent;
import android.net.VpnService;
import android.os.Bundle;

/**
 * Launcher activity. It asks for VPN consent when the system needs it, and starts the VPN service
 * once consent is given.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent consent = VpnService.prepare(this);
        if (consent != null)
            startActivityForResult(consent, 0);
        else
            onActivityResult(0, RESULT_OK, null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled consent screen starts nothing.
        if (resultCode == RESULT_OK)
            startService(new Intent(this, UltraVpnService.class));
    }
}
