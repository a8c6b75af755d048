/* Stand-in for the Linphone SDK's CoreListenerStub (see Core): a CoreListener that does nothing by default. */
package org.linphone.core;

public class CoreListenerStub implements CoreListener {

    public void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message) {
    }

    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {
    }
}
