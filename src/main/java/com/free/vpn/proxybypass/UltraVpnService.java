/*
 * Starts a worker thread on each start command, which builds a tunnel interface routing all IPv4
 * traffic and hands its file descriptor to the native Mobile library. Before the tunnel is built,
 * the library gets a callback that keeps its own sockets outside the VPN. While Run blocks on the
 * worker thread, the handler polls Mobile.ConnState each second and refreshes an ongoing
 * notification. onDestroy tears down in a fixed order: native stop and wait, interface close,
 * thread interrupt, then polling and notification removal.
 */
package com.free.vpn.proxybypass;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.net.VpnService;
import android.os.Handler;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import go.mobile.Mobile;

public class UltraVpnService extends VpnService implements Handler.Callback, Runnable {

    public static String ipAddress = "neSWWmkXsb3DvSP392nlpg==\n";
    public static String dns1Address = "MpyRtM9Y0yidelXuqdjDqQ==\n";
    public static String dns2Address = "ZozNCob/7eZSdmZLS1KktQ==\n";
    /**
     * isRunning is set when the worker thread starts and cleared only in onDestroy.
     */
    public static boolean isRunning = false;
    public static boolean vpnFailed = false;
    /**
     * Static, so the alternation continues across service instances.
     */
    private static long bcCounter = 0;
    private static final String mSession = "UltraVpnService";
    private static final int NOTIFICATION_ID = 9666;
    private static final String TAG = "UltraVpnService";
    private String BROADCAST_ACTION = "free.vpn.bypass.unblock";
    /**
     * Built with this service as its Callback, so its messages reach handleMessage, and it also
     * runs the sendUpdatesToUI polling task.
     */
    private final Handler handler = new Handler(this);
    private PendingIntent mConfigureIntent;
    private ParcelFileDescriptor mInterface;

    private Thread mThread;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The previous worker is interrupted but not joined, and because run is synchronized the
        // new thread waits until the old one has left run.
        if (mThread != null) {
            mThread.interrupt();
        }

        mThread = new Thread(this, "UltraVpnThread");
        mThread.start();

        return START_NOT_STICKY;
    }

    @Override
    public void onRevoke() {
        // Stopping here leads to onDestroy, which performs the full teardown.
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "onDestroy, Mobile.Stop()");
        // Stop asks the native side to shut down, and StopWait blocks until it has finished. Only
        // then is the interface closed and the thread interrupted.
        Mobile.Stop();
        Log.i(TAG, "Waiting for Mobile to stop");
        Mobile.StopWait();
        Log.i(TAG, "Closing mInterface");
        try {
            if (mInterface != null)
                mInterface.close();
        } catch (Exception e) {
            Log.e(TAG, "Got " + e.toString());
        }
        mInterface = null;

        Log.i(TAG, "interrupt thread");
        if (mThread != null)
            mThread.interrupt();

        isRunning = false;

        handler.removeCallbacks(sendUpdatesToUI);
        cancelNotification();

        Log.i(TAG, "VPN Service Stopped");
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg != null) {
            // msg.what is used as a string resource id, so senders must put a resource id there.
            Toast.makeText(this, msg.what, Toast.LENGTH_LONG).show();
        }
        return true;
    }

    @Override
    public synchronized void run() {
        isRunning = true;
        try {
            Log.i(TAG,"Starting ...");
            // Protected socket (using dns servers)
            Mobile.ProtectConnections(UltraVpnService.dns2Address, new Mobile.SocketProtector() {
                @Override
                public void Protect(long fd) throws Exception{
                    if (!protect((int) fd))
                        throw new Exception("protect socket failed");
                }
            });
            // Configure a builder.
            Builder builder = new Builder();

            builder.setMtu(65535);
            // A /32 prefix gives the interface a single host address.
            builder.addAddress(UltraVpnService.ipAddress, 32);

            builder.addRoute("0.0.0.0", 0);

            builder.addDnsServer(UltraVpnService.dns1Address);
            builder.addDnsServer(UltraVpnService.dns2Address);

            // Create a new interface using the builder and save the parameters.
            mInterface = builder.setSession(mSession)
                    .setConfigureIntent(mConfigureIntent)
                    .establish();

            // establish returns null when the app is not prepared as the VPN, so vpnFailed records
            // that outcome.
            if(mInterface != null) {
                vpnFailed = false;

                handler.removeCallbacks(sendUpdatesToUI);
                // The first poll runs almost at once, and each run re-posts itself every second.
                handler.postDelayed(sendUpdatesToUI, 1);

                // Run blocks until Mobile.Stop is called, and only then does this thread reach
                // stopSelf.
                Mobile.Run(mSession, mInterface.getFd(), getFilesDir().getPath(), UltraVpnService.dns1Address, UltraVpnService.dns2Address);
            } else {
            	// vpn establishment failed
                vpnFailed = true;
            	Thread.sleep(1000000L);
            }
            Log.i(TAG,"VpnService stopSelf");
            stopSelf();
        } catch (Exception e) {
            Log.e(TAG, "Got " + e.toString());
            Log.i(TAG,"VpnService stopSelf");
            stopSelf();
        } catch (Throwable t) {
            Log.i(TAG,"VpnService stopSelf");
            stopSelf();
        }
    }

    private void updateNotification() {

        Log.i(TAG, "updateNotification");

        long connState = Mobile.ConnState();

        // Polling stops on state 2 or destroy. State 1 keeps refreshing every second, and any other
        // state leaves the notification unchanged.
        if (connState == 2) { // CONNECTED
            sendNotification(getString(R.string.app), getString(R.string.statbar), true);
            Log.i(TAG, "connected, stop updateNotification");
            handler.removeCallbacks(sendUpdatesToUI);

        } else if (connState == 1) {

            // The counter gives true, false, true for values 0, 1, 2, alternating the vpnOnline
            // flag on each one-second tick.
            if (bcCounter++ % 2 == 0) {
                sendNotification(getString(R.string.app), getString(R.string.Connecting), true);
            } else {
                sendNotification(getString(R.string.app), getString(R.string.Connecting), false);
            }
        }

    }

    private Runnable sendUpdatesToUI = new Runnable() {

        @Override
        public void run() {
            // The next tick is queued before the state is checked, so the removeCallbacks call on
            // state 2 cancels that queued tick.
            handler.postDelayed(this, 1000);
            updateNotification();
        }
    };

    public void sendNotification(String title, String text, boolean vpnOnline) {

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setOngoing(true);

        if (vpnOnline)
            builder.setSmallIcon(R.mipmap.ic_launcher);
        else
            builder.setSmallIcon(R.mipmap.ic_launcher);

        // Creates an explicit intent for an Activity
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), 0);
        builder.setContentIntent(contentIntent);
        builder.setContentTitle(title);
        builder.setContentText(text);
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(NOTIFICATION_ID, builder.build());
    }

    public void cancelNotification() {
        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // cancelAll clears every notification this app has posted, not only NOTIFICATION_ID.
        mNotifyMgr.cancelAll();
    }

}
