/*
 * Shows the repair screen by inflating the info layout; it keeps no state and does nothing else.
 */
package com.valdatra.autoCallServ;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

/** The repair screen. */
public class InfoActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.info);
    }
}
