/*
 * Drives BeaconService through UnityHost as the game would, and checks the results only through
 * AltBeacon's BeaconManager (parsers, ranged regions, binding) and the messages logged for the
 * game. The region strings are the JSON the game passes to Init, the layout constants are the
 * parser layouts Init is expected to register, and the _AD constants are raw advertisements put on
 * the fake radio. Every test builds a fresh UnityHost, since each host resets AltBeacon's manager
 * singleton and the log.
 */
package com.zalnobex.ibeacon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Region;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BeaconServiceTest {

    /**
     * Compared verbatim with BeaconParser.getLayout(), so each must match the registered layout
     * character for character.
     */
    private static final String IBEACON = "m:2-3=0215,i:4-19,i:20-21,i:22-23,p:24-24";
    private static final String UID = "s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19";
    private static final String URL = "s:0-1=feaa,m:2-2=10,p:3-3:-41,i:4-21v";
    private static final String EID = "s:0-1=feaa,m:2-2=30,p:3-3:-41,i:4-11";
    private static final String TLM = "x,s:0-1=feaa,m:2-2=20,d:3-3,d:4-5,d:6-7,d:8-11,d:12-15,d:16-17?,d:18-19?";
    private static final String ALTBEACON = "m:2-3=beac,i:4-19,i:20-21,i:22-23,p:24-24,d:25-25";

    private static final String SHOP = "{\"_regionName\":\"shop\",\"_beacon\":{\"_type\":1,\"_UUID\":\"2f234454-cf6d-4a0f-adf2-f4911ba9ffa6\",\"_major\":1,\"_minor\":0}}";
    private static final String HALL = "{\"_regionName\":\"hall\",\"_beacon\":{\"_type\":2,\"_UUID\":\"0x00112233445566778899\",\"_instance\":\"\"}}";
    private static final String SITE = "{\"_regionName\":\"site\",\"_beacon\":{\"_type\":3,\"_UUID\":\"http://www.example.com\"}}";
    private static final String TAGS = "{\"_regionName\":\"tags\",\"_beacon\":{\"_type\":4}}";
    private static final String ANY = "{\"_regionName\":\"any\",\"_beacon\":{\"_type\":0}}";

    /**
     * String.format puts a digit from 1 to 4 in place of %d, and the ranging test expects that
     * digit back as _minor.
     */
    private static final String IBEACON_AD = "0201061aff4c0002152f234454cf6d4a0fadf2f4911ba9ffa60001000%dc5";
    private static final String UID_AD = "0201060303aafe1716aafe00e700112233445566778899abcdef0000010000";
    private static final String TLM_AD = "0201060303aafe1116aafe20000bb81800000000100000002a";
    private static final String URL_AD = "0201060303aafe0e16aafe10e7006578616d706c6507";
    private static final String EID_AD = "0201060303aafe0d16aafe30e70102030405060708";
    private static final String ALTBEACON_AD = "0201061bff1801beac2f234454cf6d4a0fadf2f4911ba9ffa600010005c500";

    /**
     * Kept in BeaconManager's order, so an equality assert checks the order of registration as
     * well as the content.
     */
    private static List<String> layouts(UnityHost host) {
        List<String> layouts = new ArrayList<>();
        for(BeaconParser parser : host.plugin.getBeaconManager().getBeaconParsers()) layouts.add(parser.getLayout());
        return layouts;
    }

    private static List<String> rangedRegions(UnityHost host) {
        List<String> names = new ArrayList<>();
        for(Region region : host.plugin.getBeaconManager().getRangedRegions()) names.add(region.getUniqueId());
        // A null comparator sorts by natural String order, so the asserts don't depend on the
        // manager's collection order.
        names.sort(null);
        return names;
    }

    /** Init, then Scan with the location permission granted. */
    private static UnityHost scanning(String... regions) throws Exception {
        UnityHost host = new UnityHost();
        host.init(Arrays.toString(regions));
        // With the permission granted beforehand, the tests expect Scan to bind without any
        // request to answer; idle then runs the main-looper work the bind queued.
        host.grantLocation();
        host.plugin.Scan();
        host.idle();
        return host;
    }

    /**
     * Asks about the plug-in as consumer, so only BeaconService's own bind counts.
     */
    private static boolean bound(UnityHost host) {
        return host.plugin.getBeaconManager().isBound(host.plugin);
    }

    /** Each beacon of the RangeBeacons messages so far, by region name, _type and _minor. */
    private static Map<String, JSONObject> beacons(UnityHost host) throws Exception {
        // Keys join region name, _type and _minor, e.g. "shop" + 1 + "3" gives "shop13"; Eddystone
        // entries have no _minor, so optString adds "" and HALL's key is "hall2". A later message
        // with the same key replaces the earlier entry.
        Map<String, JSONObject> beacons = new HashMap<>();
        for(String message : host.messages()) {
            // Any other message fails the test, with that message as the failure text.
            assertTrue(message, message.startsWith("BeaconService RangeBeacons "));
            JSONArray array = new JSONArray(message.substring("BeaconService RangeBeacons ".length()));
            for(int i = 0; i < array.length(); i++) {
                JSONObject beacon = array.getJSONObject(i);
                beacons.put(beacon.getString("_regionName") + beacon.getInt("_type") + beacon.optString("_minor"), beacon);
            }
        }
        return beacons;
    }

    @Test
    public void initRegistersTheLayoutsOfItsTypesOnce() throws Exception {
        UnityHost host = new UnityHost();
        host.init(Arrays.toString(new String[]{SHOP, HALL, SITE, TAGS, ANY}));
        // TLM comes with both the UID and URL types (HALL and SITE) yet is expected only once; ANY
        // adds nothing to the list, and ALTBEACON heads it because BeaconManager comes with an
        // AltBeacon parser already registered.
        assertEquals(Arrays.asList(ALTBEACON, IBEACON, UID, TLM, URL, EID), layouts(host));

        // A new host is needed because the manager singleton is reset only in the UnityHost
        // constructor.
        host = new UnityHost();
        host.init(Arrays.toString(new String[]{TAGS, SITE}));
        assertEquals(Arrays.asList(ALTBEACON, EID, TLM, URL), layouts(host));
    }

    @Test
    public void initSkipsBrokenRegionsAndKeepsThoseBeforeMalformedJson() throws Exception {
        String badUuid = "{\"_regionName\":\"bad\",\"_beacon\":{\"_type\":1,\"_UUID\":\"nope\",\"_major\":1,\"_minor\":1}}";
        String noBeacon = "{\"_regionName\":\"cut\"}";
        // A bad UUID costs only its own region, so SITE after it is still ranged, while the region
        // without _beacon ends the list: HALL after it gets neither a region nor the UID layout.
        UnityHost host = scanning(SHOP, badUuid, SITE, noBeacon, HALL);
        assertEquals(Arrays.asList("shop", "site"), rangedRegions(host));
        assertEquals(Arrays.asList(ALTBEACON, IBEACON, URL, TLM), layouts(host));
    }

    @Test
    public void scanAsksForLocationAndBindsOnlyWhenAllowed() throws Exception {
        UnityHost host = new UnityHost();
        host.init(Arrays.toString(new String[]{SHOP, SITE}));
        // Without the grant, Scan is expected to ask, and a denial leaves the plug-in unbound.
        host.plugin.Scan();
        host.answerPermission(false);
        assertFalse(bound(host));
        // Scan asks again, and this time the grant binds and ranging starts in both regions.
        host.plugin.Scan();
        host.answerPermission(true);
        assertEquals(Arrays.asList("shop", "site"), rangedRegions(host));
        assertTrue(host.activity.getFragmentManager().getFragments().isEmpty());
    }

    @Test
    public void rangingReportsEachTypeWithItsFields() throws Exception {
        UnityHost host = scanning(SHOP, HALL, SITE, TAGS);
        // For minors 1 to 4 the rssi is 0, -50, -75 and -95, and the test expects _range to be
        // minor - 1, that is UNKNOWN, IMMEDIATE, NEAR and FAR in BeaconRange's order.
        int[] rssis = {0, -50, -75, -95};
        for(int minor = 1; minor <= 4; minor++)
            host.advertise("00:00:00:00:00:0" + minor, rssis[minor - 1], String.format(IBEACON_AD, minor));
        host.advertise("00:00:00:00:00:05", -60, ALTBEACON_AD);
        // The UID and TLM frames share one address, so the TLM bytes are expected on that UID
        // beacon as _rawTelemetry.
        host.advertise("00:00:00:00:00:06", -80, UID_AD);
        host.advertise("00:00:00:00:00:06", -80, TLM_AD);
        host.advertise("00:00:00:00:00:07", -70, URL_AD);
        host.advertise("00:00:00:00:00:08", -95, EID_AD);
        // If fewer messages arrive within ten cycles, the test goes on and fails on a missing key
        // instead of hanging.
        host.awaitMessages(4);
        Map<String, JSONObject> beacons = beacons(host);

        JSONObject ibeacon = beacons.get("shop13");
        assertEquals("2f234454-cf6d-4a0f-adf2-f4911ba9ffa6 1 3 -75 -59", ibeacon.getString("_UUID") + " " + ibeacon.getString("_major")
                + " " + ibeacon.getString("_minor") + " " + ibeacon.getInt("_rssi") + " " + ibeacon.getInt("_strength"));
        for(int minor = 1; minor <= 4; minor++)
            assertEquals("range of minor " + minor, minor - 1, beacons.get("shop1" + minor).getInt("_range"));
        assertTrue(beacons.containsKey("shop15"));
        JSONObject uid = beacons.get("hall2");
        assertEquals("0x00112233445566778899 0xabcdef000001 20000bb81800000000100000002a",
                uid.getString("_UUID") + " " + uid.getString("_instance") + " " + uid.getString("_rawTelemetry"));
        assertEquals("http://www.example.com", beacons.get("site3").getString("_UUID"));
        // The URL beacon's address sent no TLM frame, so the key must be present but empty,
        // because getString throws on an absent key.
        assertEquals("", beacons.get("site3").getString("_rawTelemetry"));
        assertEquals("0x0102030405060708", beacons.get("tags4").getString("_UUID"));
    }

    @Test
    public void rangingSendsNothingForAnEmptyPassAndDropsTypesNoRegionEnabled() throws Exception {
        UnityHost host = scanning(TAGS);
        // Two cycles with nothing on the radio must log nothing, so an empty pass sends no
        // message.
        host.scanCycle();
        host.scanCycle();
        assertTrue(host.messages().isEmpty());
        // Only TAGS is configured, so the AltBeacon frame is expected to be dropped and only the
        // EID frame reported, as tags4.
        host.advertise("00:00:00:00:00:05", -60, ALTBEACON_AD);
        host.advertise("00:00:00:00:00:08", -95, EID_AD);
        host.awaitMessages(1);
        assertEquals(Collections.singleton("tags4"), beacons(host).keySet());
    }

    @Test
    public void stopEndsRangingInEveryRegionAndUnbinds() throws Exception {
        UnityHost host = scanning(SHOP, SITE);
        host.plugin.Stop();
        // Runs whatever main-looper work Stop left before the checks.
        host.idle();
        assertTrue(rangedRegions(host).isEmpty());
        assertFalse(bound(host));
    }

    @Test
    public void pausingStopsScanningAndResumingScansAgainOnlyWhenItWasConnected() throws Exception {
        UnityHost never = new UnityHost();
        never.init(Arrays.toString(new String[]{SHOP}));
        never.grantLocation();
        // This host never called Scan, so resuming must not bind: rescanning on resume depends on
        // having been connected.
        never.controller.pause().resume();
        never.idle();
        assertFalse(bound(never));

        UnityHost host = scanning(SHOP);
        // Pausing a scanning host is expected to unbind and leave no ranged region.
        host.controller.pause();
        host.idle();
        assertFalse(bound(host));
        assertTrue(rangedRegions(host).isEmpty());
        // Resuming restores ranging in the same region without a new Scan call.
        host.controller.resume();
        host.idle();
        assertEquals(Arrays.asList("shop"), rangedRegions(host));
    }
}
