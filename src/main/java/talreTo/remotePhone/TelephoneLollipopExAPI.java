/*
 * Gives a static call-control interface keyed by integer call ids: answering, rejecting, ending,
 * splitting and merging calls, DTMF tones and the speaker, with init and release hooks. Calls to
 * it have no effect.
 */
package talreTo.remotePhone;

import java.util.List;
import java.util.Vector;

/**
 * Every method here is empty, and getActiveCalls always returns a new empty list.
 */
class TelephoneLollipopExAPI {

	static void testAPIAvilable() {
	}

	public static void initStub() {
	}

	public static void releaseStub() {
	}

	public static void sendDtmfTone(int callId, char tone, boolean start) {
	}

	public static void enableSpeaker(int callId) {
	}

	public static void rejectCall(int callId) {
	}

	public static void answerCall(int callId) {
	}

	public static void disconnectCall(int callId) {
	}

	public static void splitFromConference(int callId) {
	}

	public static void mergeCalls(int callId, int secondCallId) {
	}

	/**
	 * Returns a Vector, which is mutable, so a caller that adds to it does not affect later calls.
	 */
	public static List<TelephonyCallHelper.CallInfo> getActiveCalls() {
		return new Vector<TelephonyCallHelper.CallInfo>();
	}

}
