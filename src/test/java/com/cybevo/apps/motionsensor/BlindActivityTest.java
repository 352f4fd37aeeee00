package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Vibrator;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVibrator;

@RunWith(RobolectricTestRunner.class)
public class BlindActivityTest extends CameraScreens {

	@Test
	public void vibratesInProportionToTheChangeAndShowsTheRotatedFrame() throws Exception {
		BlindActivity screen = launch(BlindActivity.class).get();
		screen.findViewById(R.id.button_vibr_on).performClick();
		Camera.Size size = previewSize(screen);
		ShadowVibrator vibrator = shadowOf((Vibrator) screen.getSystemService(Vibrator.class));

		feed(screen, frame(screen, (x, y) -> 100));
		Thread.sleep(600);
		feed(screen, frame(screen, (x, y) -> 100));
		assertFalse(vibrator.isVibrating());

		Thread.sleep(600);
		// The left half of the sensor frame turns bright; the pixels within 3 of the border keep
		// the full 0-255 range, so they never count as changed.
		feed(screen, frame(screen, (x, y) -> x < size.width / 2 ? 250 : 100));
		long percent = Math.round(100.0 * (size.width / 2 - 3) * (size.height - 6) / (size.width * size.height));
		assertEquals(10 * percent, vibrator.getMilliseconds());

		Bitmap shown = shown(screen);
		assertEquals(size.height, shown.getWidth());
		assertEquals(size.width, shown.getHeight());
		// Rotated 90 degrees: the frame's left column becomes the top row.
		assertEquals(0xFFFAFAFA, shown.getPixel(0, 0));
		assertEquals(0xFF646464, shown.getPixel(0, size.width - 1));
	}
}
