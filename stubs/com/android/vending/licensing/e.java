package com.android.vending.licensing;

/**
 * Stand-in for the licence server client. No licence server can be reached from here, so every
 * request is refused: the answer names the key as not valid. Nothing in the project can make it
 * accept a key.
 */
public class e {
	public enum a_2 {
		Activate, Deactivate, Verify, ActivateWithAllowedAutoLicenceTransfer
	}

	public boolean accepted;
	public int keyStatus;
	public int networkErrorCode;
	public int licenceErrorCode;

	public static e request(String key, a_2 action) {
		e answer = new e();
		answer.accepted = false;
		answer.keyStatus = 1;
		answer.licenceErrorCode = 1;
		return answer;
	}
}
