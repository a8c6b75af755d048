/*
 * Tests the start and menu behaviour end to end. They check that the launcher activity with a
 * stored account shows a registered menu, that the state dot follows registration broadcasts, and
 * that the first account and both door numbers are read through the reader. They also check that
 * the back key abandons a read and that the repair button opens the info screen.
 */
package com.valdatra.autoCallServ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdatra.autoCallServ.core.CoreControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.RegistrationState;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Each test starts from the statics that AppTestBase resets.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppTestBase {

    /** J1, and the README's start command: the manifest's launcher activity, with an account stored, shows the menu. */
    @Test
    public void launcherShowsMenu() throws Exception {
        // The account must be stored before the activity is built so that the manager's
        // constructor registers it.
        prefs().edit().putString("ACCOUNT", "1234").commit();
        // The activity is resolved from the manifest's launcher entry rather than named directly,
        // and the first match is used.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0).get(0);
        Activity activity = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class)).setup().get();
        idle();
        // Dumps the view tree to standard output for inspection; nothing here is asserted.
        print(activity.findViewById(android.R.id.content), "");

        // This cast fails if the launcher activity is not CoreControl; view() reads from app.
        app = (CoreControl) activity;
        assertEquals("1234", ((TextView) view(R.id.regisID)).getText().toString());
        assertEquals("sip:1234@sip.example", CoreControl.proxyConfig.getIdentityAddress().asString());
        // The core posts Progress and then Ok on the main looper, so the state reads Ok only after
        // the idle above.
        assertEquals(RegistrationState.Ok, CoreControl.proxyConfig.getState());
        assertEquals(R.drawable.green_dot, drawableRes(((ImageView) view(R.id.stateDot)).getDrawable()));
    }

    /**
     * Writes one line per view with its class, id name, text and drawable name, and indents each
     * child level by two spaces.
     */
    private static void print(View view, String indent) {
        String line = indent + view.getClass().getSimpleName();
        if (view.getId() != View.NO_ID) {
            line += " " + view.getResources().getResourceEntryName(view.getId());
        }
        if (view instanceof TextView) {
            line += " \"" + ((TextView) view).getText() + "\"";
        }
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null) {
            line += " " + view.getResources().getResourceEntryName(drawableRes(((ImageView) view).getDrawable()));
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }

    /** J3: the dot follows the registration state that the core broadcasts, and the proxy config's on resume. */
    @Test
    public void dotFollowsRegistration() {
        start("1234");
        ImageView dot = view(R.id.stateDot);
        // Each pair holds a STATE value to broadcast and the drawable name the dot should show
        // afterwards.
        for (String[] stateAndDot : new String[][]{{"Progress", "yellow_dot"}, {"Ok", "green_dot"}, {"Failed", "red_dot"}}) {
            app.sendBroadcast(new Intent(MainFragment.MAIN_RECV).putExtra("STATE", stateAndDot[0]));
            idle();
            assertEquals(stateAndDot[1], app.getResources().getResourceEntryName(drawableRes(dot.getDrawable())));
        }
        // The last broadcast left the dot red, but the proxy config's own state is Ok, so resuming
        // turns the dot green.
        controller.pause().resume();
        assertEquals(R.drawable.green_dot, drawableRes(dot.getDrawable()));
    }

    /** J2: with no account, the reader opens over the menu; an empty read stores nothing, a code becomes the account. */
    @Test
    public void firstAccountIsReadAndRegistered() {
        // With no account the reader opens under tag "START" and nothing is registered.
        start(null);
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("START") instanceof ReaderFragment);
        assertNull(CoreControl.proxyConfig);

        // ReaderFragment ignores an empty read, so nothing is stored and the reader frame stays
        // open.
        read("");
        assertEquals("", prefs().getString("ACCOUNT", ""));
        assertTrue(view(R.id.startFrame) != null);

        // The read stores the account, registers it and closes the frame, and the menu redraws to
        // show the new id.
        read("5678");
        assertEquals("5678", prefs().getString("ACCOUNT", ""));
        assertNull(view(R.id.startFrame));
        assertEquals("5678", ((TextView) view(R.id.regisID)).getText().toString());
        assertEquals(RegistrationState.Ok, CoreControl.proxyConfig.getState());

        // The staff button dials the fixed number 100 under the new account.
        click(R.id.staffBtn);
        assertEquals(OutCallActivity.class.getName(), started());
        assertEquals("sip:100@sip.example", LinphoneMiniManager.mLinphoneCore.getCurrentCall().getRemoteAddress().asString());
    }

    /** J7: a long press on the main door with no number stored reads one. */
    @Test
    public void mainDoorNumberIsRead() {
        start("1234");
        // With no number stored, a long press opens the reader and sets isScan while it is open.
        view(R.id.mainDoorBtn).performLongClick();
        idle();
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("START") instanceof ScanMainFragment);
        assertTrue(MainFragment.isScan);

        // ScanMainFragment stores the read under MAIN_DOOR, and its onDestroyView removes the
        // frame and clears isScan.
        read("201");
        assertEquals("201", prefs().getString("MAIN_DOOR", ""));
        assertNull(view(R.id.startFrame));
        assertFalse(MainFragment.isScan);
    }

    /** J8: the back key closes the reader unread; a read number changes the minor button's look. */
    @Test
    public void minorDoorNumberIsRead() {
        start("1234");
        // With no number stored, the minor door shows its empty background.
        assertEquals(R.drawable.minor_door_emp150, drawableRes(view(R.id.minorDoorBtn).getBackground()));

        view(R.id.minorDoorBtn).performLongClick();
        idle();
        assertTrue(app.getSupportFragmentManager().findFragmentByTag("START") instanceof ScanNumFragment);
        // Back pops the reader without storing anything, yet onDestroyView still removes the frame
        // and clears isScan.
        app.onBackPressed();
        idle();
        assertNull(view(R.id.startFrame));
        assertFalse(MainFragment.isScan);

        view(R.id.minorDoorBtn).performLongClick();
        idle();
        // After the read the menu is detached and reattached, so the button redraws with its
        // stored-number background.
        read("202");
        assertEquals("202", prefs().getString("MINOR_DOOR", ""));
        assertFalse(MainFragment.isScan);
        assertEquals(R.drawable.minor_door_bg150, drawableRes(view(R.id.minorDoorBtn).getBackground()));
    }

    /** J13: the repair button opens the repair screen with its text. */
    @Test
    public void repairOpensInfo() {
        start("1234");
        click(R.id.repairBtn);
        // The menu starts the activity from the activity, so the intent is taken from the
        // activity's shadow and not from the application's.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(InfoActivity.class.getName(), intent.getComponent().getClassName());
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, intent).setup().get();
        // The info layout's root is the first child of content and is expected to be a TextView.
        TextView text = (TextView) ((ViewGroup) info.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(info.getString(R.string.repair_info), text.getText().toString());
    }
}
