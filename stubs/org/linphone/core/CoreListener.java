/* Stand-in for the Linphone SDK's CoreListener (see Core): the callbacks that the stand-in sends. */
package org.linphone.core;

public interface CoreListener {

    void onRegistrationStateChanged(Core core, ProxyConfig config, RegistrationState state, String message);

    void onCallStateChanged(Core core, Call call, Call.State state, String message);
}
