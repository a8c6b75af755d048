package com.valdatra.autoCallServ;

/** Reads the main door station's number. */
public class ScanMainFragment extends ReaderFragment {

    public ScanMainFragment() {
        key = "MAIN_DOOR";
    }
}
