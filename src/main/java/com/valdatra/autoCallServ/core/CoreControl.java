/*
 * The entry activity publishes itself in INS, creates the SIP manager once per process, and on a
 * fresh start adds MainFragment under tag "MAIN". When no account is stored it also sends message
 * 3 to that fragment's handler.
 */
package com.valdatra.autoCallServ.core;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;

import androidx.appcompat.app.AppCompatActivity;

import com.valdatra.autoCallServ.LinphoneMiniManager;
import com.valdatra.autoCallServ.MainFragment;

import org.linphone.core.ProxyConfig;

public class CoreControl extends AppCompatActivity {

    /**
     * Other classes use this as their context for the preferences file; the most recently created
     * instance replaces any earlier one.
     */
    public static CoreControl INS;
    /**
     * Set by LinphoneMiniManager.register; it stays null until an account has been registered.
     */
    public static ProxyConfig proxyConfig;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        INS = this;
        // Skipping creation on recreation keeps the core and its calls alive across configuration
        // changes.
        if (LinphoneMiniManager.mLinphoneCore == null) {
            new LinphoneMiniManager(this);
        }
        // On recreation the fragment manager restores MainFragment itself, and adding it again
        // here would create a duplicate.
        if (savedInstanceState == null) {
            MainFragment mainFragment = new MainFragment();
            getSupportFragmentManager().beginTransaction().add(android.R.id.content, mainFragment, "MAIN").commit();

            //no account yet: open the reader
            if (getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE).getString("ACCOUNT", "").equals("")) {
                Message msg = new Message();
                msg.what = 3;
                mainFragment.mh.sendMessage(msg);
            }
        }
    }
}
