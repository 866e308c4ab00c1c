/*
 * Screen with three buttons. Two of them pass starting and stopping the remote phone to
 * RemotePhone's static methods, with this activity as context; the third opens the Preferences
 * screen. The listeners are field initialisers, so they already exist when onCreate wires the
 * buttons.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import java.lang.reflect.Method;

import talreTo.callLog.Resources;

public class RemotePhoneController extends Activity {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resources.Layout.remote_telephone_controller);

		// Capture our button from layout
		Button button = (Button) findViewById(Resources.Id.startRemoteTelephone);
		button.setOnClickListener(startClickListener);

		// Capture our button from layout
		button = (Button) findViewById(Resources.Id.stopRemoteTelephone);
		button.setOnClickListener(stopClickListener);

		// The activation button opens Preferences through an explicit intent built on the base
		// context.
		button = (Button) findViewById(Resources.Id.buttonActivateKey);
		button.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent settingsActivity = new Intent(getBaseContext(),
						Preferences.class);
				startActivity(settingsActivity);
			}
		});
	}

	// Create an anonymous implementation of OnClickListener
	private OnClickListener startClickListener = new OnClickListener() {
		public void onClick(View v) {
			RemotePhone.startRemotePhone(RemotePhoneController.this);
		}
	};

	private OnClickListener stopClickListener = new OnClickListener() {
		public void onClick(View v) {
			RemotePhone.stopRemotePhone(RemotePhoneController.this);
		}
	};

	/**
	 * Loads a class by name through the system class loader and calls its static getInstance with
	 * no arguments. Any reflection failure is printed and swallowed.
	 */
	private OnClickListener phoneAppClickListener = new OnClickListener() {
		public void onClick(View v) {
			try {
				Class<?> phoneAppClass = ClassLoader.getSystemClassLoader()
						.loadClass("com.android.phone.PhoneApp");
				Method method = phoneAppClass.getDeclaredMethod("getInstance");

				method.invoke(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
}
