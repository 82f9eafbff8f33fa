/*
 * Reads both example files relative to the working directory, so it must run from the project
 * root, and an unreadable file fails the run before any host is built. Each of three passes
 * advertises every listed line and then waits for one more message than the game has so far.
 */
package com.zalnobex.ibeacon;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the plug-in as Unity would: Init with example/regions.json, Scan with the location
 * permission allowed, the advertisements of example/adverts.txt on the radio for a few scan
 * cycles, then Stop. Prints each message the game receives.
 * Run: mvn -B -ntp test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    @Test
    public void run() throws Exception {
        String regions = new String(Files.readAllBytes(Paths.get("example/regions.json")), StandardCharsets.UTF_8);
        List<String> adverts = Files.readAllLines(Paths.get("example/adverts.txt"), StandardCharsets.UTF_8);
        UnityHost host = new UnityHost();
        host.init(regions);
        host.plugin.Scan();
        host.answerPermission(true);
        for(int cycle = 0; cycle < 3; cycle++) {
            for(String advert : adverts) {
                String[] fields = advert.trim().split("\\s+");
                // A line needs exactly an address, an rssi and the hex, separated by whitespace;
                // lines starting with # and any other shape are skipped.
                if(fields.length == 3 && !fields[0].startsWith("#"))
                    host.advertise(fields[0], Integer.parseInt(fields[1]), fields[2]);
            }
            host.awaitMessages(host.messages().size() + 1);
        }
        host.plugin.Stop();
        for(String message : host.messages()) System.out.println(message);
    }
}
