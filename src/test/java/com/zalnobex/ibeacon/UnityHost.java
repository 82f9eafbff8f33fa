/*
 * Each instance sets up a fresh AltBeacon manager, a package manager that lists AltBeacon's
 * services with the scan job meta-data, Bluetooth turned on and a resumed activity published as
 * UnityPlayer.currentActivity. Calls must follow the plug-in's order: construct, init, then grant
 * or answer the permission, then advertise and run scan cycles. Main-looper work runs only in
 * idle, scanCycle and awaitMessages, while scanning and parsing run on AltBeacon's own threads,
 * hence the real sleeps. Messages are read back from the log lines the UnityPlayer stub writes
 * under the tag Unity.
 */
package com.zalnobex.ibeacon;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.service.ScanJob;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Does Unity's part and the Android system's part around the plug-in under Robolectric: the
 * activity, AltBeacon's manifest entries and bound service, the location permission and the
 * Bluetooth radio. The example and the tests share it.
 */
class UnityHost {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so that tests can pause and resume the activity.
     */
    final ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
    final Activity activity;
    final BeaconService plugin = new BeaconService();

    UnityHost() throws Exception {
        // AltBeacon keeps its BeaconManager as a static singleton; each host starts a new one.
        Field manager = BeaconManager.class.getDeclaredField("sInstance");
        manager.setAccessible(true);
        // The field is static, so the target is null, and setting it to null makes the next lookup
        // build a new manager.
        manager.set(null, null);
        ShadowLog.clear();
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // Robolectric reports a feature as absent unless it is set, and AltBeacon looks up BLE
        // support.
        packages.setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // BeaconManager checks that its service is declared; listing it also gives the bind a
        // component to resolve.
        packages.addServiceIfNotPresent(new ComponentName(app, org.altbeacon.beacon.service.BeaconService.class));
        // The ScanJob entry with the two job ids that AltBeacon reads from its meta-data.
        ServiceInfo scanJob = new ServiceInfo();
        scanJob.packageName = app.getPackageName();
        scanJob.name = ScanJob.class.getName();
        scanJob.metaData = new Bundle();
        scanJob.metaData.putInt("immediateScanJobId", 208352939);
        scanJob.metaData.putInt("periodicScanJobId", 208352940);
        packages.addOrUpdateService(scanJob);
        // Turned on so that LE scans can start.
        BluetoothAdapter.getDefaultAdapter().enable();
        // setup() runs create, start, postCreate, resume and visible, so the activity is resumed
        // before the plug-in sees it.
        activity = controller.setup().get();
        // PluginBase.getActivity returns this field, so it is set before any Init.
        UnityPlayer.currentActivity = activity;
    }

    /**
     * Unity's Init, then AltBeacon's service, which copies the parsers that Init registered and
     * answers the plug-in's bind.
     */
    void init(String regions) {
        plugin.Init(regions, 0, 0, 0, true);
        org.altbeacon.beacon.service.BeaconService service =
                Robolectric.buildService(org.altbeacon.beacon.service.BeaconService.class).create().get();
        // Robolectric hands this binder to any bindService aimed at that component, which is how
        // the plug-in's bind reaches AltBeacon's service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, org.altbeacon.beacon.service.BeaconService.class), service.onBind(new Intent()));
    }

    void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    /**
     * Answers the permission request that the plug-in's fragment made, as a user would.
     */
    void answerPermission(boolean allow) {
        // Idles first so that the fragment's onCreate has run and its request is recorded as a
        // started activity.
        idle();
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Granted in the shadow too, so later permission checks agree with the answer.
        if(allow) grantLocation();
        // Shaped like the system's permission reply, which the activity passes on as
        // onRequestPermissionsResult.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS,
                        new int[]{allow ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        // Idles again so the fragment removal and the bind that a grant starts both run.
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Hands one advertisement (the bytes in hex) to every scanner that is listening, once AltBeacon's
     * scanner thread has started one.
     */
    void advertise(String address, int rssi, String hex) throws InterruptedException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Waits up to 100 × 20 ms = 2 s for AltBeacon's scanner thread to register a callback;
        // after that it goes on, and the advert then reaches nobody.
        for(int wait = 0; wait < 100 && shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty(); wait++)
            Thread.sleep(20);
        byte[] bytes = new byte[hex.length() / 2];
        // Two hex digits per byte, e.g. "0aff" gives 10 and -1 once 255 is cast to byte; with an
        // odd length the last digit is dropped.
        for(int i = 0; i < bytes.length; i++) bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        ScanResult result = new ScanResult(adapter.getRemoteDevice(address), ScanRecord.parseFromBytes(bytes),
                rssi, SystemClock.elapsedRealtimeNanos());
        // Delivered on the calling thread, straight into each registered callback.
        for(ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks())
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
    }

    /**
     * The messages sent to the game so far, each as "gameObject method message".
     */
    List<String> messages() {
        List<String> messages = new ArrayList<>();
        // ShadowLog.clear in the constructor keeps one host's messages out of the next.
        for(ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) messages.add(item.msg);
        return messages;
    }

    /**
     * Runs one scan cycle of AltBeacon's default 1.1 s, giving its parsing thread time to finish.
     */
    void scanCycle() throws InterruptedException {
        // The real sleep lets AltBeacon's threads work; idleFor then moves the paused main-looper
        // clock on by 1.1 s so the end of the cycle and its ranging callback fire.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    /**
     * Runs scan cycles until the game has had count messages in all, for ten cycles at most.
     */
    void awaitMessages(int count) throws InterruptedException {
        // Each cycle costs 0.3 s of real time plus 1.1 s of looper time; with count 4 the loop
        // stops as soon as 4 messages are logged, or after ten cycles, leaving any shortfall to
        // the caller's assertions.
        for(int cycle = 0; cycle < 10 && messages().size() < count; cycle++) scanCycle();
    }
}
