package talreTo.remotePhone;

import static org.junit.Assert.*;

import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import talreTo.callLog.Resources;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void launcherOpensWithItsButtons() {
		RemotePhoneController activity = Robolectric.buildActivity(RemotePhoneController.class).setup().get();
		assertNotNull((Button) activity.findViewById(Resources.Id.startRemoteTelephone));
	}
}
