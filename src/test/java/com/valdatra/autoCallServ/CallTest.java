package com.valdatra.autoCallServ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.TextureView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CallTest extends AppTestBase {

    /** The outgoing call screen for a call placed from the staff button. */
    private ActivityController<OutCallActivity> callStaff() {
        start("1234");
        click(R.id.staffBtn);
        assertEquals(OutCallActivity.class.getName(), started());
        return Robolectric.buildActivity(OutCallActivity.class);
    }

    /** J4-J6: a door button calls the number stored for that door. */
    @Test
    public void doorButtonCallsStoredNumber() {
        prefs().edit().putString("MAIN_DOOR", "201").commit();
        start("1234");
        click(R.id.mainDoorBtn);
        assertEquals(OutCallActivity.class.getName(), started());
        assertEquals("sip:201@sip.example", LinphoneMiniManager.mLinphoneCore.getCurrentCall().getRemoteAddress().asString());
    }

    @Test
    public void doorWithoutNumberPlacesNoCall() {
        start("1234");
        click(R.id.minorDoorBtn);
        assertNull(started());
        assertNull(LinphoneMiniManager.mLinphoneCore.getCurrentCall());
    }

    @Test
    public void noAccountPlacesNoCall() {
        start(null);
        click(R.id.staffBtn);
        assertNull(started());
        assertNull(LinphoneMiniManager.mLinphoneCore.getCurrentCall());
    }

    /** The context of another installed app. */
    private static Context otherApp() {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.other";
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        try {
            return RuntimeEnvironment.getApplication().createPackageContext(info.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * J9: the end button and the back key end the call and close the screen; with no call, the screen closes.
     * Other keys and other apps' broadcasts leave the call alone.
     */
    @Test
    public void outCallScreenEndsCall() {
        OutCallActivity screen = callStaff().create().get();
        screen.findViewById(R.id.endBtn).performClick();
        idle();
        assertNull(LinphoneMiniManager.mLinphoneCore.getCurrentCall());
        assertTrue(screen.isFinishing());

        screen = callStaff().setup().get();
        idle();
        assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        otherApp().sendBroadcast(new Intent(OutCallActivity.OUT_RECV).putExtra("COMMAND", "CLOSE"));
        idle();
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        assertNull(LinphoneMiniManager.mLinphoneCore.getCurrentCall());
        assertTrue(screen.isFinishing());

        screen = Robolectric.buildActivity(OutCallActivity.class).setup().get();
        idle();
        assertTrue(screen.isFinishing());
    }

    /** The screen of a call whose media run. */
    private OutCallActivity streaming() {
        OutCallActivity screen = callStaff().setup().get();
        idle();
        assertFalse(screen.isFinishing());
        return screen;
    }

    /** J10: the video fragment fills stream_frame and hands its two views to the core. */
    @Test
    public void streamShowsVideo() {
        OutCallActivity screen = streaming();
        assertTrue(screen.getSupportFragmentManager().findFragmentByTag("VID") instanceof VideoCallFragment);
        Core core = LinphoneMiniManager.mLinphoneCore;
        assertSame(screen.findViewById(R.id.videoSurface), core.getNativeVideoWindowId());
        assertSame(screen.findViewById(R.id.videoCaptureSurface), core.getNativePreviewWindowId());
        assertTrue(core.getNativeVideoWindowId() instanceof TextureView);
    }

    /** J11: unlock sends '#', '#' on the current call, and nothing once the call has ended. */
    @Test
    public void unlockSendsDtmf() {
        OutCallActivity screen = streaming();
        ShadowLog.clear();
        screen.findViewById(R.id.unlockBtn).performClick();
        assertEquals(2, ShadowLog.getLogsForTag("Call").stream().filter(log -> log.msg.equals("DTMF # to sip:100@sip.example")).count());

        LinphoneMiniManager.mLinphoneCore.terminateAllCalls();
        screen.findViewById(R.id.unlockBtn).performClick();
        assertEquals(2, ShadowLog.getLogsForTag("Call").size());
    }

    /** J12: the video's end button ends the call through the call screen, which closes. */
    @Test
    public void videoEndButtonEndsCall() {
        OutCallActivity screen = streaming();
        screen.findViewById(R.id.endBtn).performClick();
        idle();
        assertNull(LinphoneMiniManager.mLinphoneCore.getCurrentCall());
        assertNull(LinphoneMiniManager.mLinphoneCore.getNativeVideoWindowId());
        assertTrue(screen.isFinishing());
    }
}
