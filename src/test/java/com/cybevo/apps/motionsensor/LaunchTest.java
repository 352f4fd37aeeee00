/*
 * Checks start-up for every screen. The app must run as AnalyticsApplication with exactly four
 * launcher entries, and each screen must put its preview view first in camera_preview, leave the
 * camera previewing and take a frame without failing. When opening the camera throws, each screen
 * must still launch, pause and resume with no camera, and the exposure toggle of the second light
 * screen must still set its flag.
 */
package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ResolveInfo;
import android.hardware.Camera;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.util.List;

/** Starts every screen from its launcher entry, as the README's start command does. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends CameraScreens {

	@Test
	public void everyLauncherEntryStartsWithItsCameraPreview() throws Exception {
		assertTrue(RuntimeEnvironment.getApplication() instanceof AnalyticsApplication);
		List<ResolveInfo> entries = launcherEntries();
		assertEquals(4, entries.size());
		for (ResolveInfo entry : entries) {
			CameraActivity screen = launch(Class.forName(entry.activityInfo.name).asSubclass(CameraActivity.class)).get();
			FrameLayout preview = (FrameLayout) screen.findViewById(R.id.camera_preview);
			assertSame(screen.getCameraPreview(), preview.getChildAt(0));
			assertTrue(shadowOf(screen.getCamera()).isPreviewing());
			// Grey that rises with x gives every screen a frame that is not flat; the test passes
			// as long as no exception is thrown.
			feed(screen, frame(screen, (x, y) -> x));
		}
	}

	@Test
	@Config(shadows = CameraInUse.class)
	public void everyScreenStartsAndResumesWhenTheCameraIsInUse() throws Exception {
		for (ResolveInfo entry : launcherEntries()) {
			ActivityController<? extends CameraActivity> controller =
					launch(Class.forName(entry.activityInfo.name).asSubclass(CameraActivity.class));
			// Pausing and resuming tries the camera again, which must again come back null instead
			// of crashing.
			controller.pause().resume();
			assertNull(controller.get().getCamera());
		}
		LightDetector2Activity screen = launch(LightDetector2Activity.class).get();
		screen.findViewById(R.id.toggleButton_exposicion).performClick();
		assertTrue(screen.bloquear_exposicion);
	}

	/** Another app holds the camera, so opening it fails as on a phone. */
	@Implements(Camera.class)
	public static class CameraInUse extends ShadowCamera {
		@Implementation
		protected static Camera open() {
			throw new RuntimeException("Fail to connect to camera service");
		}
	}
}
