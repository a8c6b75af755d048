/* Stand-in for the Linphone SDK's RegistrationState (see Core). */
package org.linphone.core;

public enum RegistrationState {None, Progress, Ok, Cleared, Failed}
