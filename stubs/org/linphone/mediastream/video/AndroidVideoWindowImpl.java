/* Stand-in for the Linphone SDK's AndroidVideoWindowImpl: the project only names the type; the stand-in draws no video. */
package org.linphone.mediastream.video;

public class AndroidVideoWindowImpl {
}
