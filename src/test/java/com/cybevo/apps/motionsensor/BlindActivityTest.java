/*
 * Drives the motion screen with made-up frames spaced more than half a second apart. It checks
 * that a change between frames vibrates for ten milliseconds per rounded percent of changed
 * pixels, and that a tone then plays whose pitch rises with that percentage. It also checks that
 * the sensitivity buttons set how large a change must be. The last test covers the menu: settings
 * starts nothing, the light detector item starts that screen and exit finishes the activity.
 */
package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioTrack;
import android.os.Vibrator;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowVibrator;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BlindActivityTest extends CameraScreens {

	@Test
	public void vibratesInProportionToTheChangeAndShowsTheRotatedFrame() throws Exception {
		BlindActivity screen = launch(BlindActivity.class).get();
		screen.findViewById(R.id.button_vibr_on).performClick();
		Camera.Size size = previewSize(screen);
		ShadowVibrator vibrator = shadowOf((Vibrator) screen.getSystemService(Vibrator.class));

		feed(screen, frame(screen, (x, y) -> 100));
		// Each sleep puts more than half a second between frames; two identical frames leave the
		// vibrator still.
		Thread.sleep(600);
		feed(screen, frame(screen, (x, y) -> 100));
		assertFalse(vibrator.isVibrating());

		Thread.sleep(600);
		// The left half of the sensor frame turns bright; the pixels within 3 of the border keep
		// the full 0-255 range, so they never count as changed.
		feed(screen, frame(screen, (x, y) -> x < size.width / 2 ? 250 : 100));
		// With a 320 x 240 preview, 157 x 234 = 36738 changed pixels of 76800 is 47.8 percent,
		// which rounds to 48 and gives 480 ms.
		long percent = Math.round(100.0 * (size.width / 2 - 3) * (size.height - 6) / (size.width * size.height));
		assertEquals(10 * percent, vibrator.getMilliseconds());

		Bitmap shown = shown(screen);
		assertEquals(size.height, shown.getWidth());
		assertEquals(size.width, shown.getHeight());
		// Rotated 90 degrees: the frame's left column becomes the top row.
		assertEquals(0xFFFAFAFA, shown.getPixel(0, 0));
		assertEquals(0xFF646464, shown.getPixel(0, size.width - 1));
	}

	@Test
	public void sensitivityButtonsRoundingAndTone() throws Exception {
		BlindActivity screen = launch(BlindActivity.class).get();
		screen.findViewById(R.id.button_vibr_on).performClick();
		screen.findViewById(R.id.button_sound_on).performClick();
		Vibrator vibrator = (Vibrator) screen.getSystemService(Vibrator.class);
		ByteArrayOutputStream tone = new ByteArrayOutputStream();
		// Every buffer written to any AudioTrack is copied into tone, so the samples can be
		// counted afterwards.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tone.write(data, 0, data.length));
		// 25 sensor rows turn bright: 25 x 314 pixels off the border, 10.2 percent of 320 x 240.
		Grey wide = (x, y) -> y >= 40 && y < 65 ? 200 : 100;
		// 3 rows: 1.2 percent, which rounds to 1, not above the high sensitivity of 1 percent.
		Grey narrow = (x, y) -> y >= 150 && y < 153 ? 200 : 100;

		// High sensitivity first: a flat baseline frame, then the narrow band, which must neither
		// vibrate nor create the audio track.
		screen.findViewById(R.id.button_sensible_alto).performClick();
		feed(screen, frame(screen, (x, y) -> 100));
		Thread.sleep(550);
		feed(screen, frame(screen, narrow));
		assertFalse(shadowOf(vibrator).isVibrating());
		assertNull(screen.audioTrack);

		Thread.sleep(550);
		feed(screen, frame(screen, wide));
		// 10.2 percent rounds to 10, so the vibration lasts 100 ms.
		assertEquals(100, shadowOf(vibrator).getMilliseconds());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, screen.audioTrack.getPlayState());
		// 300 ms of 16-bit samples at 8000 Hz, at 200 + 7 x 10.2 Hz.
		byte[] samples = tone.toByteArray();
		// 0.3 s x 8000 samples x 2 bytes gives 4800 bytes.
		assertEquals(4800, samples.length);
		int rises = 0;
		// Counts upward zero crossings, one per period, by reading each pair of bytes as a
		// little-endian 16-bit sample.
		for (int i = 2; i < samples.length; i += 2) {
			short before = (short) ((samples[i - 2] & 0xFF) | samples[i - 1] << 8);
			short now = (short) ((samples[i] & 0xFF) | samples[i + 1] << 8);
			if (before < 0 && now >= 0) rises++;
		}
		// 200 + 7 x 10.22 is about 271.6 Hz, so about 81.5 rises in 0.3 s, allowed to be off by
		// 1.5.
		assertEquals(0.3 * (200 + 7 * (25 * 314 * 100.0 / 76800)), rises, 1.5);

		// Low sensitivity again: the 19 inner rows that go back to 100 (7.8 percent) are not enough.
		vibrator.cancel();
		// The vibrator was cancelled first, so any new vibration would show as vibrating again.
		screen.findViewById(R.id.button_sensible_bajo).performClick();
		Thread.sleep(550);
		feed(screen, frame(screen, (x, y) -> 100));
		assertFalse(shadowOf(vibrator).isVibrating());
	}

	@Test
	public void menuOpensTheLightDetectorAndExits() {
		BlindActivity screen = launch(BlindActivity.class).get();
		Menu menu = new RoboMenu(screen);
		assertTrue(screen.onCreateOptionsMenu(menu));

		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.action_settings)));
		// The settings item is reported as handled but starts no activity.
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(screen.onOptionsItemSelected(menu.findItem(R.id.action_detector_luz)));
		assertEquals(LightDetectorActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		assertFalse(screen.isFinishing());
		screen.onOptionsItemSelected(menu.findItem(R.id.action_exit));
		assertTrue(screen.isFinishing());
	}
}
