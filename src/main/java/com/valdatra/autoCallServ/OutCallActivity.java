/*
 * Runs the outgoing-call screen: it shows over the lock screen and wakes the display, marks itself
 * under the INTENT preference, and sends commands to the call service as local "ACTION"
 * broadcasts. While resumed, a permission-protected receiver handles COMMAND and CALL extras.
 * CLOSE finishes the screen, STREAM swaps the layout and posts message 3 to add the video
 * fragment, and a CALL of END is sent back as an END action. onResume asks the service for the
 * current call state right after the receiver is registered, so the reply can be delivered.
 */
package com.valdatra.autoCallServ;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class OutCallActivity extends AppCompatActivity {


    private ImageButton endBtn;
    public static final String OUT_RECV = "OUT";
    /**
     * Permission passed to registerReceiver: only senders holding it can deliver broadcasts to
     * OutCallReceiver.
     */
    public static final String OUT_PERM = "com.valdatra.autoCallServ.permission.OUT_CALL";
    private BroadcastReceiver outCallReceiver;
    private LinearLayout incom_wrapper;
    private int TAG1406 = 1005;

    /**
     * Code 3 adds a vid_call overlay and puts a VideoCallFragment tagged "VID" into stream_frame.
     * Code 7 removes the fragment with that tag and does nothing if none exists.
     */
    @SuppressLint("HandlerLeak")
    public Handler mh = new Handler() {

        public void handleMessage(Message msg) {

            if (msg.what == 3) {
                LayoutInflater inflater = getLayoutInflater();
                View view = inflater.inflate(R.layout.vid_call, null);
                Log.i("INFLATE**", "OK");

                OutCallActivity.this.getWindow().addContentView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                //add Fragment live stream
                VideoCallFragment videoCallFragment = new VideoCallFragment();

                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // replace removes any fragment already in the stream_frame container before adding
                // the new one.
                fragmentTransaction.replace(R.id.stream_frame, videoCallFragment, "VID");
                try {
                    fragmentTransaction.commitAllowingStateLoss();
                } catch (Exception e) {
                }

            }


            if (msg.what == 7) {
                Fragment frag = getSupportFragmentManager().findFragmentByTag("VID");
                FragmentManager fm = getSupportFragmentManager();
                FragmentTransaction fragmentTransaction = fm.beginTransaction();
                if (frag != null) {
                    fragmentTransaction.remove(frag);
                    Log.i("OUT_CALL--", "FRAG REMOVED");
                    try {
                        fragmentTransaction.commitAllowingStateLoss();
                        Log.i("OUT_CALL--", "COMMIT SUCCESS *");
                    } catch (Exception e) {
                    }
                }
            }
            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.out_call);
        incom_wrapper = findViewById(R.id.incom_wrapper);
        if (android.os.Build.BRAND.equalsIgnoreCase("xiaomi")) {
            incom_wrapper.setBackgroundResource(R.color.bgColor);
        }
        endBtn = findViewById(R.id.endBtn);
        // "OUT" under INTENT marks this screen as active; ending the call or a CLOSE command
        // resets it to "EMP".
        storePrefs("INTENT", OUT_RECV);

        endBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("OUT CLICK--", "END*");

                // Sends the END action and clears the INTENT marker before finishing.
                sendServMsg("ACTION", "END");
                storePrefs("INTENT", "EMP");
                Log.i("NN: CALL--", "End");
                finish();
            }
        });

        // Lets the window show over the keyguard, turn the screen on and keep it on while the call
        // screen is visible.
        this.getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
                        | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                        | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                        | android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * The back key hangs up every call on the core, when one exists, and returning true consumes
     * the key, so back does not close the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (LinphoneMiniManager.mLinphoneCore != null) {
                LinphoneMiniManager.mLinphoneCore.terminateAllCalls();
            }
        }
        return keyCode == KeyEvent.KEYCODE_BACK || super.onKeyDown(keyCode, event);
    }

    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter(OUT_RECV);
        outCallReceiver = new OutCallReceiver();
        // Registered here and unregistered in onPause, so commands are only handled while the
        // screen is in the foreground.
        registerReceiver(outCallReceiver, intentFilter, OUT_PERM, null);

        storePrefs("INTENT", OUT_RECV);
        // Sent after registration so the service's answer reaches the receiver.
        sendServMsg("QUERY", "CALL");

        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        // Acquiring with ACQUIRE_CAUSES_WAKEUP turns the screen on. The lock is released right
        // away, which leaves FLAG_KEEP_SCREEN_ON to hold the screen.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "blk:bright");
        //turn on screen
        wl.acquire();

        if (wl != null) {
            wl.release();
        }
    }

    @Override
    protected void onPause() {
        // Unregistered before super.onPause, matching the registration in onResume.
        unregisterReceiver(outCallReceiver);
        super.onPause();
    }


    /**
     * Local broadcast only. For example, ("ACTION", "END") sends action "ACTION" with the extra
     * ACTION=END.
     */
    private void sendServMsg(String type, String token) {
        Intent intent = new Intent("ACTION");
        intent.putExtra(type, token);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        localBroadcastManager.sendBroadcast(intent);
    }

    private String restoreSetPrefs(String tag) {
        SharedPreferences settings;
        String val = null;
        settings = getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        if (!settings.getString(tag, "").equals("")) {
            val = settings.getString(tag, "");
        }
        return val;
    }

    /**
     * Shares the "PREF_DATA" file, and commit() writes synchronously.
     */
    private void storePrefs(String tag, String val) {
        SharedPreferences settings = getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        settings.edit().putString(tag, val).commit();
    }

    /**
     * COMMAND and CALL extras are checked independently, so one intent can trigger both a command
     * and an END relay.
     */
    public class OutCallReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String token = intent.getStringExtra("COMMAND");
            String call_act = intent.getStringExtra("CALL");
            Log.i("OUT RECV--", "out** " + call_act);

            if (token != null && token.length() > 0 && token != "") {
                Log.i("RECV TOKEN--", "token: " + token);
                if (token.equals("CLOSE")) {
                    storePrefs("INTENT", "EMP");
                    finish();
                }

                if (token.equals("STREAM")) {
                    // The whole content view is replaced by the streams layout first; the handler
                    // adds the video overlay and fragment when it processes message 3.
                    setContentView(R.layout.streams);
                    Message msg = new Message();
                    msg.what = 3;
                    mh.sendMessage(msg);
                }
            }

            if (call_act != null && call_act.length() > 0 && call_act != "") {

                if (call_act.equals("END")) {
                    // Relays an END reported by the service back as an END action.
                    sendServMsg("ACTION", "END");
                }
            }
        }
    }
}
