/*
 * Bridges AltBeacon ranging to a Unity host. Init turns a JSON list of region descriptions into
 * Region objects, registers one BeaconParser layout for each beacon kind those regions need, and
 * tunes the scan timing. Scan binds the BeaconManager, and onBeaconServiceConnect then installs a
 * range notifier and starts ranging every region; each callback that carries beacons is turned
 * into a JSON array and sent to Unity as "RangeBeacons". While connected, pausing the activity
 * stops ranging and resuming rebinds. Init must run before any other call, because it creates the
 * manager, the regions and the type set.
 */
package com.zalnobex.ibeacon;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.RemoteException;
import android.util.Log;

import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.altbeacon.beacon.logging.LogManager;
import org.altbeacon.beacon.logging.Loggers;
import org.altbeacon.beacon.service.RangedBeacon;
import org.altbeacon.beacon.utils.EddystoneTelemetryAccessor;
import org.altbeacon.beacon.utils.UrlBeaconUrlCompressor;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BeaconService extends PluginBase implements BeaconConsumer,  Application.ActivityLifecycleCallbacks {

    /**
     * Set by Init; getInstance returns null until then.
     */
    private static BeaconService instance;
    /**
     * Beacon kinds whose parsers are registered: it stops a layout from being added twice and
     * filters which ranged beacons are reported.
     */
    private EnumSet<Type> types;

    private BeaconManager beaconManager;
    private ArrayList<Region> regions;

    /**
     * True from onBeaconServiceConnect until Stop, and kept true across a pause so that
     * onActivityResumed knows to rebind.
     */
    private boolean connected = false;

    static BeaconService getInstance() {
        return instance;
    }

    BeaconManager getBeaconManager() {
        return beaconManager;
    }

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
        Log.d("UNITY_BEACON", "onActivityCreated");
	}
	@Override
	public void onActivityStarted(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityStarted");
	}
	@Override
	public void onActivityResumed(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityResumed");
        // Rebinds only if the service had connected before the pause; onBeaconServiceConnect then
        // restarts ranging.
        if(connected) Scan();
	}
	@Override
	public void onActivityPaused(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityPaused");
        if(connected) {
            Stop();
            // keep the flag so that scanning resumes with the activity
            connected = true;
        }
	}
	@Override
	public void onActivityStopped(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityStopped");
	}
	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Log.d("UNITY_BEACON", "onActivitySaveInstanceState");
	}
	@Override
	public void onActivityDestroyed(Activity activity) {
        Log.d("UNITY_BEACON", "onActivityDestroyed");

	}

    /**
     * Each element of regions needs "_regionName" and a "_beacon" object whose "_type" picks 0 any
     * beacon, 1 iBeacon, 2 Eddystone UID, 3 Eddystone URL or 4 Eddystone EID; the same numbers are
     * reported back as "_type" in ranging results.
     */
    public void Init(String regions, int sampleExpirationMilliseconds, int foregroundScanPeriod, int foregroundBetweenScanPeriod, boolean logging) {

        init(logging);
        if(this.logging) LogManager.setLogger(Loggers.verboseLogger());

        this.beaconManager = BeaconManager.getInstanceForApplication(getActivity());

        types = EnumSet.noneOf(Type.class);

        // Published before parsing, so getInstance works even if the region JSON is bad.
        BeaconService.instance = this;

        ((Application)getApplicationContext()).registerActivityLifecycleCallbacks(this);

        // Background scans last 0 ms with the longest possible wait between them, so scanning is
        // driven by the lifecycle callbacks.
        this.beaconManager.setEnableScheduledScanJobs(false);
        this.beaconManager.setBackgroundScanPeriod(0);
        this.beaconManager.setBackgroundBetweenScanPeriod(Long.MAX_VALUE);

        this.regions = new ArrayList<>();

        // A JSONException, whether from the array or from any entry (including a missing "_major"
        // inside the inner try), ends parsing; regions added before it stay in the list.
        try {
            JSONArray arr = new JSONArray(regions);
            this.regions.ensureCapacity(arr.length());
            for(int i = 0; i < arr.length(); i++) {
                JSONObject regionJson = arr.getJSONObject(i);
                JSONObject beaconJson = regionJson.getJSONObject("_beacon");
                String name = regionJson.getString("_regionName");
                try {
                    switch (beaconJson.getInt("_type")) {
                        // A region with all-null identifiers matches any beacon; types.add(ANY) is
                        // true only the first time, so the four parsers are requested once.
                        case 0:
                            this.regions.add(new Region(name, null, null, null));
                            if (this.types.add(Type.ANY)) {
                                addIBeacon();
                                addEddystoneUID();
                                addEddystoneURL();
                                addEddystoneEID();
                            }
                            break;
                        case 1:
                            Identifier uuid = Identifier.parse(beaconJson.getString("_UUID"));
                            Identifier major = Identifier.fromInt(beaconJson.getInt("_major"));
                            // A zero major or minor becomes a wildcard: "_major" 0 and "_minor" 7
                            // match that UUID with any major and minor 7.
                            if (major.toInt() == 0) major = null;
                            Identifier minor = Identifier.fromInt(beaconJson.getInt("_minor"));
                            if (minor.toInt() == 0) minor = null;
                            this.regions.add(new Region(name, uuid, major, minor));
                            addIBeacon();
                            break;
                        case 2:
                            Identifier namespace = Identifier.parse(beaconJson.getString("_UUID"));
                            Identifier instance = Identifier.parse(beaconJson.getString("_instance"));
                            // An instance identifier with no bytes becomes a wildcard, matching
                            // any instance in the namespace.
                            if (instance.toByteArray().length == 0) instance = null;
                            this.regions.add(new Region(name, namespace, instance, null));
                            addEddystoneUID();
                            break;
                        case 3:
                            // The URL is stored in compressed form because the URL parser puts the
                            // compressed bytes in id1, and region matching compares those bytes.
                            byte[] url = UrlBeaconUrlCompressor.compress(beaconJson.getString("_UUID"));
                            this.regions.add(new Region(name, Identifier.fromBytes(url, 0, url.length, false), null, null));
                            addEddystoneURL();
                            break;
                        case 4:
                            // No identifier is set, so this region matches every parsed beacon;
                            // the callback's type filter decides what is reported.
                            this.regions.add(new Region(name, null, null, null));
                            addEddystoneEID();
                            // Any other "_type" value adds no region and no parser.
                            break;
                    }
                } catch (IllegalArgumentException | MalformedURLException ex) {
                    if (this.logging)
                        Log.e("UNITY_BEACON", "Region " + name + " is broken: " + ex);
                }
            }
        }
        catch(JSONException ex) {

        }


        // Zero or negative values leave the library defaults in place.
        if(sampleExpirationMilliseconds > 0) RangedBeacon.setSampleExpirationMilliseconds(sampleExpirationMilliseconds);
        if(foregroundScanPeriod > 0) this.beaconManager.setForegroundScanPeriod(foregroundScanPeriod);
        if(foregroundBetweenScanPeriod > 0) this.beaconManager.setForegroundBetweenScanPeriod(foregroundBetweenScanPeriod);

        if(this.logging) Log.i("UNITY_BEACON", "Initialized BeaconService");

    }

    /**
     * The "x," extra-frame layout is added only by whichever Eddystone method runs first: if UID
     * is added and then EID, UID adds it because URL and EID are absent, and EID sees UID and
     * skips it.
     */
    private void addEddystoneEID () {
        if(types.add(Type.EDDYSTONE_EID)){
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11"));
            if(!(types.contains(Type.EDDYSTONE_UID)) && !(types.contains(Type.EDDYSTONE_URL))) beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
        }
    }

    private void addEddystoneURL() {
        if(types.add(Type.EDDYSTONE_URL)){
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v"));
            if(!(types.contains(Type.EDDYSTONE_UID)) && !(types.contains(Type.EDDYSTONE_EID))) beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
        }
    }

    private void addEddystoneUID() {
        if(types.add(Type.EDDYSTONE_UID)){
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19"));
            if(!(types.contains(Type.EDDYSTONE_URL)) && !(types.contains(Type.EDDYSTONE_EID))) beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?"));
        }
    }

    /**
     * Parsers must be registered before Scan binds, since ranging uses the manager's parser list.
     */
    private void addIBeacon() {
        if(types.add(Type.IBEACON)){
            beaconManager.getBeaconParsers().add(new BeaconParser().setBeaconLayout("m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24"));
        }
    }

    /**
     * A RemoteException on one region is ignored, so the other regions still stop and unbind
     * always runs; regions must already exist, so Init comes first.
     */
    public void Stop() {
        for(Region region : regions) {
            try{
                beaconManager.stopRangingBeaconsInRegion(region);
            }
            catch(RemoteException ex) {}
        }
        beaconManager.unbind(this);
        connected = false;
    }

    public void Scan() {
        // From API 23 on, without coarse location the call only adds a PermissionRequestFragment
        // and does not bind.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
                getActivity().checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            PermissionRequestFragment frag = new PermissionRequestFragment();
            FragmentTransaction ft = getActivity().getFragmentManager().beginTransaction();
            ft.add(0,frag);
            ft.commit();
        }
        else {
            beaconManager.bind(this);
        }
    }

    /**
     * Worked thresholds: -1 gives UNKNOWN, 0.5 gives IMMEDIATE, 3.0 gives NEAR and 3.01 gives FAR.
     * Callers send the ordinal, so the order of BeaconRange's constants is part of the message
     * format.
     */
    private BeaconRange calculateRange(double distance) {
        if(distance <= 0) return BeaconRange.UNKNOWN;
        if(distance < 1) return BeaconRange.IMMEDIATE;
        if(distance <= 3) return BeaconRange.NEAR;
        return BeaconRange.FAR;
    }

    @Override
    public void onBeaconServiceConnect() {
        connected = true;
        // A curve-fitted calculator with fixed coefficients is installed if none is set or the
        // current one returns -1 for this probe.
        if (Beacon.getDistanceCalculator() == null || Beacon.getDistanceCalculator().calculateDistance(-1, -0.9) == -1)
            Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        // Every resume rebinds and reconnects, so old notifiers are removed first; otherwise each
        // beacon would be reported once per notifier.
        beaconManager.removeAllRangeNotifiers();
        beaconManager.addRangeNotifier(new RangeNotifier() {

            // Created once per connect and shared by all callbacks of this notifier.
            private EddystoneTelemetryAccessor tlmParser = new EddystoneTelemetryAccessor();

            @Override
            public void didRangeBeaconsInRegion(Collection<Beacon> beacons, Region region) {
                // A callback with no beacons sends nothing to Unity.
                if(beacons.size() > 0) {
                    JSONArray result = new JSONArray();
                    for(Beacon beacon : beacons) {
                        try {
                            // 65194 is 0xFEAA, the service UUID in the Eddystone layouts; -1 is
                            // what the iBeacon layout yields, since it declares no service UUID.
                            switch (beacon.getServiceUuid()) {
                                case 65194:
                                    // The cases match the m:2-2 values of the layouts above: 16 is
                                    // 0x10 (URL), 0 is 0x00 (UID) and 48 is 0x30 (EID).
                                    switch (beacon.getBeaconTypeCode()) {
                                        case 16: //URL
                                            // id1 holds compressed bytes, so it is decompressed
                                            // back to a URL string; "_accuracy" is the raw
                                            // distance and "_strength" is the transmit power.
                                            if(types.contains(Type.EDDYSTONE_URL)) result.put(new JSONObject().put("_regionName", region.getUniqueId()).put("_type", 3).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", UrlBeaconUrlCompressor.uncompress(beacon.getId1().toByteArray())).put("_rssi", beacon.getRssi()).put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower()).put("_rawTelemetry", parseTelemetry(beacon)));
                                            break;
                                        case 0: //UID
                                            if(types.contains(Type.EDDYSTONE_UID)) result.put(new JSONObject().put("_regionName", region.getUniqueId()).put("_type", 2).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", beacon.getId1()).put("_instance", beacon.getId2()).put("_rssi", beacon.getRssi()).put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower()).put("_rawTelemetry", parseTelemetry(beacon)));
                                            break;
                                        case 48: //EID
                                            if(types.contains(Type.EDDYSTONE_EID)) result.put(new JSONObject().put("_regionName", region.getUniqueId()).put("_type", 4).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", beacon.getId1()).put("_rssi", beacon.getRssi()).put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower()).put("_rawTelemetry", parseTelemetry(beacon)));
                                            break;
                                        default:
                                            if(logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                            break;
                                    }
                                    break;
                                case -1:
                                    switch (beacon.getBeaconTypeCode()) {
                                        // 533 is 0x0215, the match value in the iBeacon layout.
                                        case 533:
                                        case 48812:
                                            if(types.contains(Type.IBEACON)) result.put(new JSONObject().put("_regionName", region.getUniqueId()).put("_type", 1).put("_range", calculateRange(beacon.getDistance()).ordinal()).put("_UUID", beacon.getId1()).put("_major", beacon.getId2()).put("_minor", beacon.getId3()).put("_rssi", beacon.getRssi()).put("_accuracy", beacon.getDistance()).put("_strength", beacon.getTxPower()));
                                            break;
                                        default:
                                            if(logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                            break;
                                    }
                                    break;
                                default:
                                    if(logging) Log.i("UNITY_BEACON", "Unknown beacon: " + beacon);
                                    break;

                            }
                        }
                        catch (JSONException ex) {

                        }
                    }
                    // Sent even when every beacon was filtered out, in which case Unity gets "[]".
                    UnitySendMessage("RangeBeacons", result.toString());
                }
                else {
                    if(logging) Log.i("UNITY_BEACON", "No beacons found in region " + region.getUniqueId());
                }
            }

            // Returns the bytes of any telemetry frame linked to this beacon as a string, or "" if
            // there is none.
            private String parseTelemetry(Beacon beacon) {
                byte[] bytes = tlmParser.getTelemetryBytes(beacon);
                return (bytes == null) ? "" : byteArrayToString(bytes);
            }

        });


        // Ranging starts only after the connection exists; a region that throws RemoteException is
        // skipped and the rest are still started.
        for(Region region : regions) {
            try {
                beaconManager.startRangingBeaconsInRegion(region);
            }
            catch(RemoteException ex) {}
        }
    }

    /**
     * The three overrides route context, binding and unbinding through the current activity, which
     * BeaconManager.bind and unbind use for this consumer.
     */
    @Override
    public Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    @Override
    public void unbindService(ServiceConnection connection) {
        getActivity().unbindService(connection);
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection connection, int mode) {
        return getActivity().bindService(intent, connection, mode);
    }

    /**
     * ANY only records that an any-beacon region was seen, so the four parsers are requested once;
     * the ranging filter never checks it.
     */
    private enum Type {
        ANY, IBEACON, EDDYSTONE_UID, EDDYSTONE_URL, EDDYSTONE_EID
    }

}
