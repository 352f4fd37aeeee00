/*
 * Launches the first light screen with vibration on and feeds it flat grey frames. Grey 128 reads
 * 50 percent and vibrates for 500 ms, ten milliseconds per percent. Speech is checked only after a
 * pause and resume has given a live engine, with 1.7 s sleeps spacing the frames apart. A reading
 * that has not changed is not spoken a second time.
 */
package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Vibrator;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class LightDetectorActivityTest extends CameraScreens {

	@Test
	public void showsVibratesAndSpeaksTheMeanLevel() throws Exception {
		ActivityController<LightDetectorActivity> controller = launch(LightDetectorActivity.class);
		LightDetectorActivity screen = controller.get();
		screen.findViewById(R.id.button_vibr_on).performClick();

		// Sound off: grey 128 is 50 percent, shown and vibrated 500 ms, but not spoken.
		feed(screen, frame(screen, (x, y) -> 128));
		// 128 / 255 is 50.2 percent, shown as 50.
		assertEquals("50", ((TextView) screen.findViewById(R.id.text_intensidad_luz)).getText().toString());
		assertEquals(500, shadowOf((Vibrator) screen.getSystemService(Vibrator.class)).getMilliseconds());
		assertNull(shadowOf(screen.ttobj).getLastSpokenText());

		// Sound on, after a pause and resume: a live engine speaks the reading.
		screen.findViewById(R.id.button_sound_on).performClick();
		controller.pause().resume();
		// Resuming rebuilds the preview, so its surface callbacks are fired again by hand.
		createSurface(screen);
		// Sleeps 1.7 s before each frame that is meant to be spoken, so it is taken as a new
		// reading.
		Thread.sleep(1700);
		feed(screen, frame(screen, (x, y) -> 128));
		ShadowTextToSpeech speech = shadowOf(screen.ttobj);
		assertFalse(speech.isShutdown());
		assertEquals("50", speech.getLastSpokenText());

		// An unchanged reading is not spoken again.
		speech.clearLastSpokenText();
		Thread.sleep(1700);
		feed(screen, frame(screen, (x, y) -> 128));
		assertNull(speech.getLastSpokenText());
	}
}
