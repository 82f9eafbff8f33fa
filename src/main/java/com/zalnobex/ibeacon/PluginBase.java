/*
 * Gives plug-ins the activity Unity publishes in UnityPlayer.currentActivity and routes their
 * messages by subclass name, so BeaconService's messages reach a game object called BeaconService;
 * logging is set only through init.
 */
package com.zalnobex.ibeacon;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

/**
 * The base of the plug-ins: the activity Unity runs in, and the messages sent back to the game.
 */
abstract class PluginBase {

    protected boolean logging = false;

    protected void init(boolean logging) {
        this.logging = logging;
    }

    protected Activity getActivity() {
        return UnityPlayer.currentActivity;
    }

    /**
     * The message goes to the game object named after the plug-in class.
     */
    protected void UnitySendMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(getClass().getSimpleName(), method, message);
    }

    /**
     * Two lowercase hex digits per byte, e.g. {10, -1} gives "0aff", because %02x prints a
     * negative byte as its unsigned value.
     */
    protected static String byteArrayToString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for(byte b : bytes) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
