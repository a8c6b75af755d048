/*
 * Shared Robolectric setup for the tests. Before each test it clears the app's static state, then
 * starts CoreControl with or without a stored account and drives it as a user would through clicks
 * and reader input. It also reports which drawable resource a view shows and which activity was
 * started last. Most helpers idle the main looper afterwards because the core's callbacks and the
 * broadcasts are delivered there.
 */
package com.valdatra.autoCallServ;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valdatra.autoCallServ.core.CoreControl;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app at CoreControl. The app's statics outlive a test in Robolectric, so each test resets them. */
public abstract class AppTestBase {

    ActivityController<CoreControl> controller;
    CoreControl app;

    @Before
    public void resetStatics() {
        // A null core makes CoreControl build a fresh manager and core.
        LinphoneMiniManager.mLinphoneCore = null;
        CoreControl.proxyConfig = null;
        MainFragment.isScan = false;
        // The cached LocalBroadcastManager still holds ActionReceivers from earlier tests, and
        // those would each place calls again, so the singleton is dropped.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
    }

    /**
     * A null account leaves ACCOUNT unset, so CoreControl opens the reader.
     */
    void start(String account) {
        if (account != null) {
            prefs().edit().putString("ACCOUNT", account).commit();
        }
        // setup drives the activity through create, start, resume and visible.
        controller = Robolectric.buildActivity(CoreControl.class).setup();
        app = controller.get();
        idle();
    }

    static void idle() {
        // Runs every task queued on the main looper, including the core's posted callbacks and the
        // broadcasts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    <T extends View> T view(int id) {
        return app.findViewById(id);
    }

    void click(int id) {
        view(id).performClick();
        idle();
    }

    /** A keyboard-wedge reader types the code and Enter into the window, where the focused view takes them. */
    void read(String code) {
        // The virtual keymap turns each character into a key down and key up, so "5678" gives
        // eight events, which the window passes to the focused input.
        for (KeyEvent key : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(code.toCharArray())) {
            app.dispatchKeyEvent(key);
        }
        // ReaderFragment reads on the down event and ignores the up event, so a read happens only
        // once.
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        idle();
    }

    static int drawableRes(Drawable drawable) {
        return shadowOf(drawable).getCreatedFromResId();
    }

    /**
     * Takes the next started-activity intent off the application's queue, so each result is
     * returned once; it returns null when no activity was started.
     */
    static String started() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }
}
