/*
 * Dumps the device log to a private log.txt file and offers it to a mail app as an attachment. On
 * the button press it runs logcat once, rewrites log.txt line by line and registers a random key
 * with RemotePhoneContentProvider. It then sends a content URI carrying that key, which the
 * provider checks before serving the file. Any IOException while reading or writing ends the
 * method with a short toast.
 */
package talreTo.remotePhone;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.UUID;

import talreTo.callLog.Resources;

public class SendLog extends Activity implements View.OnClickListener {

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Resources.Layout.sendlog);

		final Button button = (Button) findViewById(Resources.Id.buttonSendLog);
		button.setOnClickListener(this);
	}

	public void onClick(View view) {

		try {

			// The -d option makes logcat print its current buffer and exit, so readLine reaches
			// null and the loop below ends.
			Process process = Runtime.getRuntime().exec("logcat -d");
			BufferedReader bufferedReader = new BufferedReader(
			new InputStreamReader(process.getInputStream()));

			String separator = System.getProperty("line.separator");
			OutputStreamWriter writer = null;

			// The old file is removed first, so the new dump never mixes with an earlier one.
			deleteFile("log.txt");
			FileOutputStream fos = null;
			try {
				fos = openFileOutput("log.txt",
						Context.MODE_PRIVATE);
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				throw e;
			}
			writer = new OutputStreamWriter(fos);
			if (fos != null) {
				try {
					String line = null;
					// readLine strips line endings, so the platform separator is appended after
					// each line.
					while ((line=bufferedReader.readLine()) != null) {
						writer.append(line);
						writer.append(separator);
					}
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				}
				// Closing the writer flushes its buffer and closes fos before the key is
				// registered and the file is offered.
				writer.close();
			}

			// Random key that unlocks the log file in RemotePhoneContentProvider
			String token = UUID.randomUUID().toString();
			// The key is registered before the chooser starts, so the receiving app's query and
			// openFile calls already find it.
			RemotePhoneContentProvider.allowLogKey(token);
			
			Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

			emailIntent.setType("text/plain");
			emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
					new String[] { "support@vendor.example" });
			emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,
					"AndroidLog");
			// The URI path has the form "/<token>/log.txt", which is the shape the provider splits
			// to recover the key.
			emailIntent.putExtra(android.content.Intent.EXTRA_STREAM, 
					Uri.parse("content://" + getString(Resources.String.app_contentProviderAuthorities) + "/" + token + "/log.txt"));

			try {
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} catch (ActivityNotFoundException ex) {
				Toast.makeText(
						SendLog.this,
						"There are no email clients installed.",
						Toast.LENGTH_SHORT).show();
			}

		} catch (IOException e) {
			Toast.makeText(this, "Error reading log: " + e, Toast.LENGTH_SHORT).show();
		}
	}
}
