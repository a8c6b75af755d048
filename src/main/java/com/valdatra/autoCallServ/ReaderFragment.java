package com.valdatra.autoCallServ;

import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.valdatra.autoCallServ.core.CoreControl;

/**
 * An input that a keyboard-wedge code reader types into and ends with Enter; the read is stored under key.
 * This one reads the account, ScanMainFragment and ScanNumFragment the doors' numbers.
 */
public class ReaderFragment extends Fragment {

    protected String key = "ACCOUNT";
    private ViewGroup startFrame;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        startFrame = container;
        final EditText readInput = (EditText) inflater.inflate(R.layout.reader, container, false);
        readInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                //Enter comes as a key down and a key up: read once
                if (event == null || event.getAction() == KeyEvent.ACTION_DOWN) {
                    read(readInput.getText().toString().trim());
                }
                return true;
            }
        });
        readInput.requestFocus();
        return readInput;
    }

    private void read(String value) {
        if (value.length() == 0) {
            return;
        }
        CoreControl.INS.getSharedPreferences("PREF_DATA", Context.MODE_PRIVATE).edit().putString(key, value).commit();
        if (key.equals("ACCOUNT")) {
            LinphoneMiniManager.register(value);
        }
        FragmentManager fragmentManager = getParentFragmentManager();
        fragmentManager.popBackStackImmediate();

        //the menu shows the new state from its own onCreateView and onResume
        Fragment main = fragmentManager.findFragmentByTag("MAIN");
        fragmentManager.beginTransaction().detach(main).commitNow();
        fragmentManager.beginTransaction().attach(main).commitNow();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((ViewGroup) startFrame.getParent()).removeView(startFrame);
        MainFragment.isScan = false;
    }
}
