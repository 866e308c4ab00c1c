/*
 * Accepts a view intent for a fixed web address, takes the KEY and TOKEN parameters from its query
 * string and forwards them in a SETKEY action intent to whichever activity handles that action.
 * Nothing is started when the address differs or carries no KEY.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class SetLicenceKeyHandler extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if (intent != null) {
			String uri = intent.getDataString();
			if (uri != null && uri.startsWith("http://www.vendor.example/sales/setLKKey.php?")) {
				String parameters = uri.substring("http://www.vendor.example/sales/setLKKey.php?".length());
				String key = null;
				String token = null;
				// Parameters are split on '&' and their values are kept exactly as written. For
				// "KEY=ab&TOKEN=x" key is "ab" and token is "x", and a repeated name keeps its
				// last value.
				for (String parameter : parameters.split("&")) {
					if (parameter.startsWith("KEY=")) {
						key = parameter.substring("KEY=".length());
					}
					if (parameter.startsWith("TOKEN=")) {
						token = parameter.substring("TOKEN=".length());
					}
				}
				if (key != null) {
					Intent setKeyIntent = new Intent();
					setKeyIntent.setAction("talreTo.remotePhoneLK.SETKEY");
					setKeyIntent.putExtra("KEY", key);
					if (token != null) {
						setKeyIntent.putExtra("TOKEN", token);
					}
					startActivity(setKeyIntent);
				}
			}
		}
	}
}
