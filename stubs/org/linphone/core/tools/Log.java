/* Stand-in for the Linphone SDK's Log: writes its parts, joined, to Android's log. */
package org.linphone.core.tools;

public class Log {

    public static void i(Object... objects) {
        StringBuilder text = new StringBuilder();
        for (Object object : objects) {
            text.append(object).append(' ');
        }
        android.util.Log.i("Linphone", text.toString().trim());
    }
}
