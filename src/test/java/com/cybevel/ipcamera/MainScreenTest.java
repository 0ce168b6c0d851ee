package com.cybevel.ipcamera;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** Main-screen jobs, through IPCameraActivity as the launcher starts it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	static Intent nextStarted(IPCameraActivity activity) throws InterruptedException {
		for (int i = 0; i < 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent next = shadowOf(activity).getNextStartedActivity();
			if (next != null) {
				return next;
			}
			Thread.sleep(20);
		}
		return null;
	}

	@Test
	public void startWithNoCameraOpensAddCamera() throws Exception {
		IPCameraActivity activity = Robolectric.buildActivity(IPCameraActivity.class).setup().get();
		assertEquals(AddCamera.class.getName(), nextStarted(activity).getComponent().getClassName());
	}
}
