/* Stand-in for the Linphone SDK's Address (see Core): a SIP address kept as its text. */
package org.linphone.core;

public class Address {

    private final String mAddress;

    Address(String address) {
        mAddress = address;
    }

    public String asString() {
        return mAddress;
    }
}
