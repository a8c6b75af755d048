/*
 * Creates the app's single SIP core, registers the stored account on it, and turns core events
 * into broadcasts. Registration states go to the menu under MAIN_RECV, and call states go to the
 * call screen under OUT_RECV as a STREAM or CLOSE command. Requests come back through a local
 * "ACTION" broadcast: a CALL extra places a call and opens OutCallActivity, ACTION "END" ends
 * every call, and QUERY "CALL" re-sends the current call's state. The core sits in a static field
 * that CoreControl checks so the manager is built once, and register needs that field set.
 */
package com.valdatra.autoCallServ;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.valdatra.autoCallServ.core.CoreControl;

import org.linphone.core.Call;
import org.linphone.core.Core;
import org.linphone.core.CoreListenerStub;
import org.linphone.core.Factory;
import org.linphone.core.ProxyConfig;
import org.linphone.core.RegistrationState;

public class LinphoneMiniManager {

    /**
     * Null until the first manager is built; register and ActionReceiver both use it without a
     * null check.
     */
    public static Core mLinphoneCore;
    private static String sip_domain = "sip.example";
    private static String staff_num = "100";
    private final Context mContext;

    public LinphoneMiniManager(Context context) {
        // The application context lets the manager outlive the activity that created it without
        // holding on to that activity.
        mContext = context.getApplicationContext();
        mLinphoneCore = Factory.instance().createCore(null, null, mContext);
        mLinphoneCore.addListener(new CoreListenerStub() {
            @Override
            public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
                Intent intent = new Intent(MainFragment.MAIN_RECV);
                // The menu gets the enum name, such as "Progress", "Ok" or "Failed".
                intent.putExtra("STATE", state.name());
                mContext.sendBroadcast(intent);
            }

            @Override
            public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
                // End and Released both arrive for one ended call, so a call screen can receive
                // CLOSE twice.
                if (state == Call.State.StreamsRunning) {
                    sendOutMsg("STREAM");
                } else if (state == Call.State.End || state == Call.State.Released || state == Call.State.Error) {
                    sendOutMsg("CLOSE");
                }
            }
        });
        // The listener is added before register runs, so the first registration states reach the
        // menu.
        mLinphoneCore.start();
        LocalBroadcastManager.getInstance(mContext).registerReceiver(new ActionReceiver(), new IntentFilter("ACTION"));
        // With no stored account this passes null and nothing registers until ReaderFragment calls
        // register.
        register(restoreSetPrefs("ACCOUNT"));
    }

    public static void register(String account) {
        if (account == null) {
            return;
        }
        ProxyConfig proxyConfig = mLinphoneCore.createProxyConfig();
        proxyConfig.setIdentityAddress(Factory.instance().createAddress("sip:" + account + "@" + sip_domain));
        proxyConfig.enableRegister(true);
        mLinphoneCore.addProxyConfig(proxyConfig);
        CoreControl.proxyConfig = proxyConfig;
    }

    private void sendOutMsg(String command) {
        Intent intent = new Intent(OutCallActivity.OUT_RECV);
        intent.putExtra("COMMAND", command);
        mContext.sendBroadcast(intent);
    }

    /**
     * A missing key and an empty string both give null, so callers only need to test for null.
     */
    private String restoreSetPrefs(String tag) {
        SharedPreferences settings = mContext.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE);
        String val = null;
        if (!settings.getString(tag, "").equals("")) {
            val = settings.getString(tag, "");
        }
        return val;
    }

    private class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String call = intent.getStringExtra("CALL");
            if (call != null) {
                //the staff number is fixed, the doors' numbers were read in
                String number = call.equals("STAFF") ? staff_num : restoreSetPrefs(call);
                if (number != null) {
                    mLinphoneCore.invite("sip:" + number + "@" + sip_domain);
                    Intent outCall = new Intent(mContext, OutCallActivity.class);
                    // Needed because the activity is started from the application context rather
                    // than from an activity.
                    outCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mContext.startActivity(outCall);
                }
            }

            // The extras are checked separately, so a single intent may both place a call and end
            // calls.
            if ("END".equals(intent.getStringExtra("ACTION"))) {
                mLinphoneCore.terminateAllCalls();
            }

            if ("CALL".equals(intent.getStringExtra("QUERY"))) {
                Call current = mLinphoneCore.getCurrentCall();
                // A call that is still progressing gets no reply here; its later StreamsRunning
                // callback sends STREAM instead.
                if (current == null) {
                    sendOutMsg("CLOSE");
                } else if (current.getState() == Call.State.StreamsRunning) {
                    sendOutMsg("STREAM");
                }
            }
        }
    }
}
