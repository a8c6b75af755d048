/* Stand-in for the Linphone SDK's Factory (see Core): makes the stand-in's Core and Address. */
package org.linphone.core;

public class Factory {

    private static final Factory INSTANCE = new Factory();

    public static Factory instance() {
        return INSTANCE;
    }

    public Core createCore(String configPath, String factoryConfigPath, Object systemContext) {
        return new Core();
    }

    public Address createAddress(String address) {
        return new Address(address);
    }
}
