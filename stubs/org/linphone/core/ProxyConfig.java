/* Stand-in for the Linphone SDK's ProxyConfig (see Core): an account's identity and registration state. */
package org.linphone.core;

public class ProxyConfig {

    RegistrationState mState = RegistrationState.None;
    private Address mIdentity;
    private boolean mRegister;

    ProxyConfig() {
    }

    public int setIdentityAddress(Address identity) {
        mIdentity = identity;
        return 0;
    }

    public Address getIdentityAddress() {
        return mIdentity;
    }

    public void enableRegister(boolean enable) {
        mRegister = enable;
    }

    public boolean registerEnabled() {
        return mRegister;
    }

    public RegistrationState getState() {
        return mState;
    }
}
