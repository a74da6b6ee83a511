package org.egret.egretnativeandroid;

import android.content.Context;
import android.util.Log;

import org.egret.runtime.launcherInterface.INativePlayer;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Egret engine, which runs the game's script: no engine or script runs here. It
 * keeps the bridges that Java registers, logs what Java sends to the script, and callFromScript
 * is the game's side calling a registered bridge with a message.
 */
public class EgretNativeAndroid {
    private static final String TAG = "EgretNativeAndroid";
    private final Map<String, INativePlayer.INativeInterface> bridges = new HashMap<>();

    public EgretNativeAndroid(Context context) {
    }

    public void setExternalInterface(String name, INativePlayer.INativeInterface callback) {
        Log.i(TAG, "setExternalInterface " + name);
        bridges.put(name, callback);
    }

    public void callExternalInterface(String name, String message) {
        Log.i(TAG, "to script: " + name + " " + message);
    }

    /** Calls the bridge registered under name, as the game's script does; false when there is none. */
    public boolean callFromScript(String name, String message) {
        INativePlayer.INativeInterface bridge = bridges.get(name);
        Log.i(TAG, "from script: " + name + " " + message + (bridge == null ? " (no such bridge)" : ""));
        if (bridge != null) bridge.callback(message);
        return bridge != null;
    }
}
