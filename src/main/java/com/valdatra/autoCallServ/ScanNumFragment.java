package com.valdatra.autoCallServ;

/** Reads the minor door station's number. */
public class ScanNumFragment extends ReaderFragment {

    public ScanNumFragment() {
        key = "MINOR_DOOR";
    }
}
