package com.Oversea_BeKing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.StoreStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts the app under Robolectric and plays the game's calls from the file named by
 * -Dcalls=FILE, one "BridgeName {json}" a line; the store's stand-in answers purchases.
 * Run with: mvn test -Dtest=GameLaunch -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class GameLaunch {
    @Test
    public void run() throws Exception {
        String calls = System.getProperty("calls");
        if (calls == null) throw new IllegalArgumentException("give the calls file with -Dcalls=FILE");
        ShadowLog.stream = System.out;
        StoreStandIn store = installStore();
        ActivityController<MainActivity> app = start();
        for (String line : Files.readAllLines(Paths.get(calls))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] call = line.split("\\s+", 2);
            call(app.get(), call[0], call.length > 1 ? call[1] : "");
            answerStore(app.get(), store);
        }
        app.destroy();
    }

    /** Starts MainActivity and lets billing setup run. */
    public static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return app;
    }

    /** The game's script calls a bridge; what it posts then runs. */
    public static void call(MainActivity app, String bridge, String message) {
        app.nativeAndroid.callFromScript(bridge, message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static List<String> logged(String tag) {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) messages.add(item.msg);
        return messages;
    }

    /** Registers the store's stand-in as the installed store's billing service. */
    public static StoreStandIn installStore() {
        StoreStandIn store = new StoreStandIn(RuntimeEnvironment.getApplication());
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName("com.android.vending", StoreStandIn.class.getName()), store);
        return store;
    }

    /** The store's buy screen answers the buy that the activity started, if any. */
    static void answerStore(Activity activity, StoreStandIn store) throws Exception {
        ShadowActivity.IntentForResult buy = shadowOf(activity).getNextStartedActivityForResult();
        if (buy == null) return;
        Intent data = new Intent();
        shadowOf(activity).receiveResult(buy.intent, store.answerBuy(buy.intent, data), data);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
