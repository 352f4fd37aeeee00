/*
 * Launches the threshold screen, moves its seek bar and feeds one made-up frame, then checks that
 * the shown bitmap is the frame turned a quarter turn and split into black and white at the chosen
 * level. A pixel equal to the threshold comes out black, and one a single step above it comes out
 * white.
 */
package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BinaryActivityTest extends CameraScreens {

	@Test
	public void showsTheRotatedFrameSplitAtTheSeekBarThreshold() {
		BinaryActivity screen = launch(BinaryActivity.class).get();
		TextView label = (TextView) screen.findViewById(R.id.texto_libre2);
		// The seek bar starts at 125, and moving it to 60 rewrites the label to match.
		assertEquals(125, ((SeekBar) screen.findViewById(R.id.seekBar1)).getProgress());

		((SeekBar) screen.findViewById(R.id.seekBar1)).setProgress(60);
		assertEquals("Umbral:60", label.getText().toString());

		// The sensor frame's left half is at the threshold, its right half just above it.
		Camera.Size size = previewSize(screen);
		feed(screen, frame(screen, (x, y) -> x < size.width / 2 ? 60 : 61));

		Bitmap shown = shown(screen);
		// Width and height swap, so a w x h frame shows as h x w.
		assertEquals(size.height, shown.getWidth());
		assertEquals(size.width, shown.getHeight());
		// Rotated 90 degrees: the left half becomes the top half.
		assertEquals(Color.BLACK, shown.getPixel(0, 0));
		// The last pixel of the top half and the first of the bottom half sit on either side of
		// the border at size.width / 2.
		assertEquals(Color.BLACK, shown.getPixel(size.height - 1, size.width / 2 - 1));
		assertEquals(Color.WHITE, shown.getPixel(0, size.width / 2));
		assertEquals(Color.WHITE, shown.getPixel(size.height - 1, size.width - 1));
	}
}
