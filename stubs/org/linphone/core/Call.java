/* Stand-in for the Linphone SDK's Call (see Core): its state, and DTMF digits logged against its remote address. */
package org.linphone.core;

public class Call {

    public enum State {Idle, OutgoingInit, OutgoingProgress, Connected, StreamsRunning, Error, End, Released}

    State mState = State.Idle;
    private final Address mRemoteAddress;

    Call(Address remoteAddress) {
        mRemoteAddress = remoteAddress;
    }

    public State getState() {
        return mState;
    }

    public Address getRemoteAddress() {
        return mRemoteAddress;
    }

    public int sendDtmf(char dtmf) {
        android.util.Log.i("Call", "DTMF " + dtmf + " to " + mRemoteAddress.asString());
        return 0;
    }
}
