/*
 * Shows the licence key state kept in Preferences and lets the user activate, deactivate, type,
 * change or buy a key, passing every change to RemotePhone.changeLicence. refreshUi turns
 * Preferences.licenceActivatedFlag (0 to 5) into a status line and a set of visible controls.
 * Other code calls requestStatusRefresh, which posts message 12 to the resumed instance's handler;
 * that runs refreshUi(true), which may open a licence dialog. Buying stores a random token in
 * static fields. A later SETKEY intent with that token, arriving within an hour, activates the key
 * at once; any other SETKEY intent asks the user first.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.android.vending.licensing.e;
import com.android.vending.licensing.o;
import talreTo.callLog.Resources;

import java.security.SecureRandom;

public class ShowKeyLicenceState extends Activity {

	private TextView currentKeyView,keyStatusView;
	private Button activateButton,deactivateButton,changeKeyButton;
	private EditText keyEditText;
	private Button setKeyButton,cancelButton,buyKeyButton;
	/**
	 * True while the key editor row is shown; in states 1 to 3, refreshUi shows the editor instead
	 * of the normal buttons.
	 */
	private boolean changingKey = false;

	/**
	 * Set in onCreate and onResume and cleared in onPause, so requestStatusRefresh reaches only an
	 * instance that is on screen.
	 */
	private static ShowKeyLicenceState activeInstance = null;

	// Handler
	private RefreshHandler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		if ( handler == null ) {
			handler = new RefreshHandler();
		}

		activeInstance = this;

		super.onCreate(savedInstanceState);
		setContentView(Resources.Layout.activity_show_key_licence_state);

		currentKeyView = (TextView)findViewById(Resources.Id.textViewCurrentKey);
		keyStatusView = (TextView)findViewById(Resources.Id.textViewKeyStatus);

		activateButton = (Button)findViewById(Resources.Id.buttonActivateKey);
		activateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RemotePhone.changeLicence(getBaseContext(), null, e.a_2.Activate);
			}
		});

		deactivateButton = (Button)findViewById(Resources.Id.buttonDeactivateKey);
		deactivateButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RemotePhone.changeLicence(getBaseContext(), null, e.a_2.Deactivate);
			}
		});

		changeKeyButton = (Button)findViewById(Resources.Id.buttonChangeKey);
		changeKeyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changingKey = true;
				// The text is cleared before refreshUi makes the editor visible, so it never shows
				// a stale entry.
				keyEditText.setText("");
				refreshUi(false);
				keyEditText.requestFocus();
				((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(keyEditText, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		setKeyButton = (Button)findViewById(Resources.Id.buttonSetKey);
		setKeyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changingKey = false;
				refreshUi(false);
				((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
				String newKey = keyEditText.getText().toString();
				// Text equal to the stored key sends nothing. Empty text sends Deactivate and
				// anything else sends Activate. getText().toString() is never null, so equals is
				// safe even when serviceMessage is null.
				if ( ! newKey.equals(Preferences.serviceMessage) ) {
					e.a_2 action = newKey.length() > 0 ? e.a_2.Activate : e.a_2.Deactivate;
					RemotePhone.changeLicence(getBaseContext(), newKey, action);
				}
			}
		});

		cancelButton = (Button)findViewById(Resources.Id.buttonCancel);
		cancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				changingKey = false;
				refreshUi(false);
				((InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(keyEditText.getWindowToken(), 0);
			}
		});

		buyKeyButton = (Button)findViewById(Resources.Id.buttonBuyKey);
		buyKeyButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The token must be recorded before the browser opens, so that the SETKEY intent
				// coming back can be matched against it.
				String url = buildPurchaseUrl();
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
			}
		});

		keyEditText = (EditText)findViewById(Resources.Id.editTextLicKey);
		keyEditText.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS|InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
		keyEditText.addTextChangedListener(new TextWatcher() {
			// Set by onTextChanged, which runs before afterTextChanged, when the edit removed more
			// characters than it inserted.
			private boolean deleting = false;
			public void afterTextChanged(Editable arg0) {
				String source = arg0.toString();
				// 23 characters is four groups of five letters plus three dashes. Set is enabled
				// only for a complete key or for an empty field, which deactivates.
				boolean ok = (source.length() == 0) || (source.length() == 23);
				setKeyButton.setEnabled(ok);

				// setText below fires this watcher again, and the flag stops that nested call from
				// reformatting a second time.
				if ( ! formattingText ) {
					formattingText = true;

					int selection = keyEditText.getSelectionStart();
					String target = "";
					int newSelection = selection;
					for (int i=0; i<source.length(); i++) {
						char ch = Character.toUpperCase(source.charAt(i));
						if ( "ABCDEFGHJKLMNPQRSTUVWXYZ".indexOf(ch) != -1 && target.length() < 23 ) {
							// When deleting, the dash is added only before the next letter, so the
							// user can remove it. Deleting F from "ABCDE-F" yields "ABCDE" rather
							// than putting the dash back.
							if ( deleting ) {
								if ( target.length() == 5 || target.length() == 11 || target.length() == 17 ) {
									target += "-";
									if ( i < newSelection+1 ) {
										newSelection++;
									}
								}
							}
							target += ch;
							// When typing, the dash follows at once: typing E after "ABCD" gives
							// "ABCDE-", and the cursor moves past the dash.
							if ( ! deleting ) {
								if ( target.length() == 5 || target.length() == 11 || target.length() == 17 ) {
									target += "-";
									if ( i < newSelection ) {
										newSelection++;
									}
								}
							}
						} else {
							// Each dropped character in front of the cursor, including an old
							// dash, moves the cursor one place left.
							if ( i < newSelection ) {
								newSelection--;
							}
						}
					}
					// setText only when the text changed, so the watcher does not loop, and
					// setSelection after it, because setText resets the cursor.
					if ( ! target.equals(source) ) {
						keyEditText.setText(target);
					}
					if ( ! target.equals(source) || selection != newSelection ) {
						keyEditText.setSelection(newSelection, newSelection);
					}

					formattingText = false;
				}
			}
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
			}
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				deleting = before > count;
			}
		});

		boolean handled = false;
		Intent intent = getIntent(); // the intent which launched this activity
		// handledIntent holds an intent the user already answered in the dialog, so the same
		// intent is not offered again.
		if ( intent != null && ! intent.equals(handledIntent) ) {
			String action = intent.getAction();
			if ( "talreTo.remotePhoneLK.SETKEY".equals(action) ) {
				Object temp;
				final String key1;
				if ( intent.hasExtra ("KEY") ) {
					temp = intent.getExtras().get("KEY");
					key1 = (String)temp;
				} else {
					key1  = null;
				}
				if ( key1 != null ) {
					String token1;
					if ( intent.hasExtra ("TOKEN") ) {
						temp = intent.getExtras().get("TOKEN");
						token1 = (String)temp;
					} else {
						token1  = null;
					}
					// Valid only if the token matches the one from the last buildPurchaseUrl. A
					// null expectedToken never matches.
					boolean valid = token1 != null;
					if ( valid ) {
						valid = token1.equals(expectedToken);
					}
					long now = System.currentTimeMillis();
					// tokenTimeMillis starts at 0, so without a purchase in this process the age
					// check always fails as well.
					if ( now - tokenTimeMillis >= 60*60*1000 ) { // one hour
						valid = false;
					}

					// Only a direct activation sets handled. After the dialog path, the Verify
					// call below still runs.
					if ( valid ) {
						handled = true;
						// direct validation by us
						RemotePhone.changeLicence(this, key1, e.a_2.Activate);
					} else {
						// external message, confirm it
						new AlertDialog.Builder(this)
						.setTitle("Remote Phone Call LK")
						.setMessage("An external Licence Key change request was received. Should the new key " + key1 + " be activated?")
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Cancel also records the intent, so the request is not asked
								// about again.
								handledIntent = intent;
							}})
							.setPositiveButton("Activate", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									handledIntent = intent;
									RemotePhone.changeLicence(ShowKeyLicenceState.this, key1, e.a_2.Activate);
								}})
								.show();
					}
					Log.v ( "RemotePhone", "intent received: " + action );
				}
			}
		}

		// check is false, so opening the screen shows a dialog only if the state differs from
		// lastState.
		refreshUi(false);

		if ( ! handled ) {
			// check server, may override (some or all) settings!
			RemotePhone.changeLicence(this, null, e.a_2.Verify);
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops requestStatusRefresh from touching views that are not visible.
		activeInstance = null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		activeInstance = this;
		// Preferences may have changed while paused, so the view is redrawn.
		refreshUi(false);
	}

	private boolean formattingText = false;
	/**
	 * 0 means no state has been drawn yet, and refreshUi then treats the next state as no
	 * transition.
	 */
	private int lastState = 0;

	private static String expectedToken = null;
	/**
	 * Static, so the token and its time survive the trip to the browser and a new instance of the
	 * activity.
	 */
	private static long tokenTimeMillis = 0;

	private String buildPurchaseUrl() {
		String baseUrl = o.n();

		SecureRandom random = new SecureRandom();
		// 16 random bytes become 32 upper-case hex characters, added as the req query parameter.
		byte[] sr = new byte[16];
		random.nextBytes(sr);
		String token = "";
		for ( int i=0; i<sr.length; i++ ) {
			token += String.format("%02X", sr[i]);
		}
		expectedToken = token;
		tokenTimeMillis = System.currentTimeMillis();
		String fullUrl = baseUrl + "?req=" + token;

		return fullUrl;
	}

	private static Intent handledIntent = null;

	public static void requestStatusRefresh() {
		if ( activeInstance != null ) {
			// Posting to the handler (built in onCreate on the UI thread) lets callers on any
			// thread ask for a redraw.
			activeInstance.handler.sendEmptyMessage(12);
		}
	}

	private void refreshUi(boolean check) {
		String statusMsg = getString(Resources.String.LK_Status) + ": ";
		boolean newVisibility = Preferences.licenceActivatedFlag != 0;
		String newKeyString;
		boolean keyDefined = false;
		if ( newVisibility ) {
			newKeyString = Preferences.serviceMessage;
			// Masks the key to its first five characters, so "ABCDE-FGHJK-..." shows as
			// "ABCDE*...".
			if ( newKeyString != null && newKeyString.length() > 5 ) {
				newKeyString = newKeyString.substring(0, 5)+"*...";
			}
			currentKeyView.setText(getString(Resources.String.LK_CurrentKey)+": "+newKeyString);
			// Inside this branch the flag is nonzero, so keyDefined is true only when a non-empty
			// key is stored.
			keyDefined = Preferences.serviceMessage != null && Preferences.serviceMessage.length() > 0 ||
				Preferences.licenceActivatedFlag == 0;
		} else {
			currentKeyView.setText("");
		}
		switch ( Preferences.licenceActivatedFlag ) {
		case 0: // loading
			keyStatusView.setText(statusMsg+"loading...");
			currentKeyView.setVisibility(View.GONE);
			activateButton.setVisibility(View.GONE);
			deactivateButton.setVisibility(View.GONE);
			changeKeyButton.setVisibility(View.GONE);
			keyEditText.setVisibility(View.GONE);
			setKeyButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			buyKeyButton.setVisibility(View.GONE);
			break;
		case 1: // active internal
		case 2: // active external
			if ( Preferences.licenceActivatedFlag == 2 ) {
				keyStatusView.setText(statusMsg+"activated");
			} else {
				keyStatusView.setText(statusMsg+"activated (not valid)");
			}
			if ( changingKey ) {
				currentKeyView.setVisibility(View.GONE);
				keyEditText.setVisibility(View.VISIBLE);
				setKeyButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				activateButton.setVisibility(View.GONE);
				deactivateButton.setVisibility(View.GONE);
				changeKeyButton.setVisibility(View.GONE);
				buyKeyButton.setVisibility(View.GONE);
			} else {
				if ( keyDefined ) {
					currentKeyView.setVisibility(View.VISIBLE);
				} else {
					currentKeyView.setVisibility(View.GONE);
				}
				keyEditText.setVisibility(View.GONE);
				setKeyButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				activateButton.setVisibility(View.GONE);
				deactivateButton.setVisibility(View.VISIBLE);
				changeKeyButton.setVisibility(View.GONE);
				buyKeyButton.setVisibility(View.GONE);
			}
			break;
		case 3: // non activated (may also be in trial mode)
			StringBuffer sb = new StringBuffer(statusMsg);
			// Trial or deactivated text is added only when the current licence mode equals the
			// expected one; otherwise the line is just the status label.
			if ( Preferences.currentLicenceMode == Preferences.expectedLicenceMode ) {
				// special time value marking a deactivated licence
				if ( Preferences.licenceTimeLeft != 50065408L ) {
					sb.append("trial mode ");
					// licenceTimeLeft is treated here as elapsed time in milliseconds. At 3.4
					// days, round(15 - 3.4) = 12 gives "12 days left". At 15 days or more, it
					// shows expired.
					long diff = Math.round ( 15. - 1.0*Preferences.licenceTimeLeft/(24*60*60*1000) );
					if ( diff < 0 || Preferences.licenceTimeLeft >= 15*24*60*60*1000 ) {
						sb.append(" (expired)");
					} else {
						sb.append(" (");
						sb.append(Long.toString(diff));
						if ( diff != 1 ) {
							sb.append(" days left)");
						} else {
							sb.append(" day left)");
						}
					}
				} else {
					sb.append("deactivated");
				}
			}
			keyStatusView.setText(sb.toString());
			if ( changingKey ) {
				currentKeyView.setVisibility(View.GONE);
				keyEditText.setVisibility(View.VISIBLE);
				setKeyButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				activateButton.setVisibility(View.GONE);
				deactivateButton.setVisibility(View.GONE);
				changeKeyButton.setVisibility(View.GONE);
				buyKeyButton.setVisibility(View.GONE);
			} else {
				keyEditText.setVisibility(View.GONE);
				setKeyButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				// Without a stored key, Activate is hidden and the change button is labelled as
				// entering a key (see below).
				if ( keyDefined ) {
					currentKeyView.setVisibility(View.VISIBLE);
					activateButton.setVisibility(View.VISIBLE);
					changeKeyButton.setVisibility(View.VISIBLE);
				} else {
					currentKeyView.setVisibility(View.GONE);
					activateButton.setVisibility(View.GONE);
					changeKeyButton.setVisibility(View.VISIBLE);
				}
				deactivateButton.setVisibility(View.GONE);
				buyKeyButton.setVisibility(View.VISIBLE);
			}
			break;
		case 4: // activating
			keyStatusView.setText(statusMsg+"activating");
			if ( keyDefined ) {
				currentKeyView.setVisibility(View.VISIBLE);
			} else {
				currentKeyView.setVisibility(View.GONE);
			}
			keyEditText.setVisibility(View.GONE);
			setKeyButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			activateButton.setVisibility(View.GONE);
			deactivateButton.setVisibility(View.GONE);
			changeKeyButton.setVisibility(View.GONE);
			buyKeyButton.setVisibility(View.GONE);
			break;
		case 5: // deactivating
			keyStatusView.setText(statusMsg+"deactivating");
			if ( keyDefined ) {
				currentKeyView.setVisibility(View.VISIBLE);
			} else {
				currentKeyView.setVisibility(View.GONE);
			}
			keyEditText.setVisibility(View.GONE);
			setKeyButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			activateButton.setVisibility(View.GONE);
			deactivateButton.setVisibility(View.GONE);
			changeKeyButton.setVisibility(View.GONE);
			buyKeyButton.setVisibility(View.GONE);
			break;
		}

		if ( keyDefined ) {
			changeKeyButton.setText(getString(Resources.String.LK_ChangeKey));
		} else {
			changeKeyButton.setText(getString(Resources.String.LK_EnterKey));
		}

		// Reacts to a real state change, or to a handler refresh (check) while in state 1. A
		// dialog opens on reaching state 2 or 3 after a network error, or with keyStatus > 0
		// coming from activating (4). It is told whether the previous state was activating or
		// deactivating.
		if ( ( lastState != 0 && lastState != Preferences.licenceActivatedFlag ) || (Preferences.licenceActivatedFlag == 1 && check) ) {
			// status changed
			if ( Preferences.licenceActivatedFlag == 3 || Preferences.licenceActivatedFlag == 2 || (Preferences.licenceActivatedFlag == 1 && check) ) {
				if ( Preferences.networkErrorCode != 0 || Preferences.keyStatus > 0 && lastState == 4 || (Preferences.licenceActivatedFlag == 1 && check) ) {
					// may show dialog
					Preferences.showLicenceDialog(this, lastState == 4 || lastState == 5);
				}
			}
		}
		// Recorded after the dialog check, so the next call compares against this state.
		lastState = Preferences.licenceActivatedFlag;
	}

	// Specialized Handler
	private class RefreshHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Only message 12 is acted on; other messages are ignored.
			switch ( msg.what ) {
			case 12: // refresh
				refreshUi(true);
				break;
			}
		}
	};


}
