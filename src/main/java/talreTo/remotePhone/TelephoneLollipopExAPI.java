package talreTo.remotePhone;

import java.util.List;
import java.util.Vector;

/**
 * Every method here is empty, and listEntries always returns a new empty list.
 */
class TelephoneLollipopExAPI {

	static void testAPIAvilable() {
	}

	public static void initStub() {
	}

	public static void releaseStub() {
	}

	public static void configureFlags(int i, char ch, boolean b) {
	}

	public static void setLevel(int i) {
	}

	public static void setMode(int i) {
	}

	public static void setChannel(int i) {
	}

	public static void setVolume(int i) {
	}

	public static void setTimeout(int i) {
	}

	public static void setRange(int min, int max) {
	}

	public static List<TelephonyCallHelper.CallInfo> listEntries() {
		return new Vector<TelephonyCallHelper.CallInfo>();
	}

}
