/*
 * Drives the second light screen through its toggles and radio buttons with made-up frames. The
 * refresh toggle switches the interval between 1.6 and 0.25 s, so feedAfterFastInterval waits 300
 * ms before each frame. The tests check the mean, maximum and central readings as percentages and
 * the beep length. They also check that the options outlast a destroy and a new launch, that the
 * exposure lock is set again after a resume, and that the voice skips small changes while
 * analytics hits are logged.
 */
package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.media.AudioTrack;
import android.widget.CompoundButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class LightDetector2ActivityTest extends CameraScreens {

	private static String reading(LightDetector2Activity screen) {
		return ((TextView) screen.findViewById(R.id.text_intensidad_luz)).getText().toString();
	}

	private static void feedAfterFastInterval(LightDetector2Activity screen, Grey grey) throws InterruptedException {
		// Waits past the 0.25 s fast interval before feeding, so each frame falls in a new
		// interval.
		Thread.sleep(300);
		feed(screen, frame(screen, grey));
	}

	@Test
	public void readsTheChosenValueAndBeepsForTheFastInterval() throws Exception {
		LightDetector2Activity screen = launch(LightDetector2Activity.class).get();
		ByteArrayOutputStream tone = new ByteArrayOutputStream();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tone.write(data, 0, data.length));
		screen.findViewById(R.id.toggleButton_refresco).performClick();
		screen.findViewById(R.id.toggleButton_sonido).performClick();
		assertEquals(0.25, screen.interval, 0);

		// Grey 102 (40 percent) with the central window at 153 (60 percent) and one pixel at 255.
		Camera.Size size = previewSize(screen);
		// (0, 0) at 255 lifts the maximum to 100 percent. The central window, |x - 160| <= 32 and
		// |y - 120| <= 24, reads 153, and every other pixel reads 102.
		Grey grey = (x, y) -> x == 0 && y == 0 ? 255
				: Math.abs(x - size.width / 2) <= size.width / 10 && Math.abs(y - size.height / 2) <= size.height / 10 ? 153 : 102;
		feedAfterFastInterval(screen, grey);
		// The window is 65 x 49 of 320 x 240 pixels: the mean is 104.1, 41 percent.
		assertEquals("41", reading(screen));
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, screen.audioTrack.getPlayState());
		// 250 ms of 16-bit samples at 8000 Hz.
		assertEquals(4000, tone.size());

		screen.findViewById(R.id.radio_valor_maximo).performClick();
		feedAfterFastInterval(screen, grey);
		// The maximum is 255 of 255, which reads 100.
		assertEquals("100", reading(screen));

		screen.findViewById(R.id.radio_valor_central).performClick();
		feedAfterFastInterval(screen, grey);
		// The center is 153 / 255, exactly 60 percent.
		assertEquals("60", reading(screen));

		screen.findViewById(R.id.toggleButton_refresco).performClick();
		assertEquals(1.6, screen.interval, 0);
	}

	@Test
	public void optionsSurviveAStopAndANewStart() {
		ActivityController<LightDetector2Activity> controller = launch(LightDetector2Activity.class);
		LightDetector2Activity screen = controller.get();
		int[] toggles = {R.id.toggleButton_vibrador, R.id.toggleButton_sonido, R.id.toggleButton_voz,
				R.id.toggleButton_sensibilidad, R.id.toggleButton_refresco};
		// Every toggle starts off, so one click each turns them all on.
		for (int toggle : toggles) screen.findViewById(toggle).performClick();
		screen.findViewById(R.id.radio_valor_maximo).performClick();
		screen.findViewById(R.id.radio_volumen_maximo).performClick();
		// The screen is destroyed and a new one launched, so the choices must be kept outside the
		// old instance.
		controller.pause().stop().destroy();

		screen = launch(LightDetector2Activity.class).get();
		for (int toggle : toggles) assertTrue(((CompoundButton) screen.findViewById(toggle)).isChecked());
		assertTrue(((CompoundButton) screen.findViewById(R.id.radio_valor_maximo)).isChecked());
		assertFalse(((CompoundButton) screen.findViewById(R.id.radio_valor_medio)).isChecked());
		assertTrue(((CompoundButton) screen.findViewById(R.id.radio_volumen_maximo)).isChecked());
		// radio_volumen_maximo gives volume 1.0, and the refresh toggle, restored as on, brings
		// back the 0.25 s interval.
		assertEquals(1.0, screen.volumen, 0);
		assertEquals(0.25, screen.interval, 0);
	}

	@Test
	public void exposureLockIsAppliedAgainAfterAPauseAndResume() {
		ActivityController<LightDetector2Activity> controller = launch(LightDetector2Activity.class);
		LightDetector2Activity screen = controller.get();
		screen.findViewById(R.id.toggleButton_exposicion).performClick();
		// The toggle sets the camera's auto-exposure lock parameter at once.
		assertTrue(screen.getCamera().getParameters().getAutoExposureLock());

		controller.pause().resume();
		// Resuming opens the camera again, so the lock has to be set again on the new parameters.
		assertTrue(screen.getCamera().getParameters().getAutoExposureLock());
	}

	@Test
	public void lowSensitivityVoiceSkipsReadingsWithinTenPercentAndTheScreenIsTracked() throws Exception {
		ActivityController<LightDetector2Activity> controller = launch(LightDetector2Activity.class);
		LightDetector2Activity screen = controller.get();
		// After a pause and resume, a live engine speaks.
		controller.pause().resume();
		// Resuming sets up the preview again, so its surface callbacks must be fired by hand once
		// more.
		createSurface(screen);
		screen.findViewById(R.id.toggleButton_refresco).performClick();
		screen.findViewById(R.id.toggleButton_voz).performClick();
		// The tracker logs each hit under the tag Tracker with its screen name and fields, so the
		// log shows both the screen view and the voice toggle event.
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
				.anyMatch(log -> log.msg.contains("screen=Light explorer 2 {type=screenview}")));
		assertTrue(ShadowLog.getLogsForTag("Tracker").stream()
				.anyMatch(log -> log.msg.contains("action=click, category=voz, label=on, type=event")));

		ShadowTextToSpeech speech = shadowOf(screen.ttobj);
		assertFalse(speech.isShutdown());
		feedAfterFastInterval(screen, (x, y) -> 102);
		// 102 / 255 is exactly 40 percent.
		assertEquals("40", speech.getLastSpokenText());

		speech.clearLastSpokenText();
		feedAfterFastInterval(screen, (x, y) -> 110);
		// 110 reads 43.1, shown as 43, which is within ten percent of the spoken 40, so it is not
		// spoken.
		assertEquals("43", reading(screen));
		assertNull(speech.getLastSpokenText());

		feedAfterFastInterval(screen, (x, y) -> 115);
		// 115 reads 45.1, shown as 45. That is 5 above 40, more than ten percent of 40 (which is
		// 4), so it is spoken.
		assertEquals("45", speech.getLastSpokenText());
	}
}
