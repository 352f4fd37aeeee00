/*
 * Tests the shared image helpers of the camera screens on tiny hand-built images. It covers the
 * clockwise quarter turn for grey, float and bitmap images, the grey bitmap built from an NV21
 * luminance plane, the per-pixel min and max windows, the absolute difference, the share of pixels
 * outside widened ranges and the three light readings. Except for the key test, the helpers are
 * called on activities made with new, which are never launched. It also checks that a taken
 * picture is written to the public pictures folder.
 */
package com.cybevo.apps.motionsensor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Environment;
import android.view.KeyEvent;

import boofcv.struct.image.ImageFloat32;
import boofcv.struct.image.ImageUInt8;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest extends CameraScreens {

	/** A 3 x 2 image whose pixel (x, y) holds 10 * x + y. */
	private static ImageUInt8 numbered() {
		ImageUInt8 image = new ImageUInt8(3, 2);
		for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) image.set(x, y, 10 * x + y);
		return image;
	}

	@Test
	public void rotateMovesEachPixelNinetyDegrees() {
		// rotate needs no started activity, so a plain BlindActivity is enough here.
		CameraActivity screen = new BlindActivity();
		ImageUInt8 grey = screen.rotate(numbered());
		ImageFloat32 floats = new ImageFloat32(3, 2);
		Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) {
			floats.set(x, y, 10 * x + y);
			bitmap.setPixel(x, y, 0xFF000000 | (10 * x + y));
		}
		floats = screen.rotate(floats);
		bitmap = screen.rotate(bitmap);

		// The 3 x 2 image comes back 2 x 3.
		assertEquals(2, grey.width);
		assertEquals(3, grey.height);
		assertEquals(2, bitmap.getWidth());
		for (int x = 0; x < 3; x++) for (int y = 0; y < 2; y++) {
			// Clockwise: (x, y) of a w x h image goes to (h - 1 - y, x).
			assertEquals(10 * x + y, grey.get(1 - y, x));
			assertEquals(10 * x + y, floats.get(1 - y, x), 0);
			assertEquals(0xFF000000 | (10 * x + y), bitmap.getPixel(1 - y, x));
		}
	}

	@Test
	public void bitmapFromNV21IsTheOpaqueGreyOfTheLuminancePlane() {
		// 2 x 2 luminance, then the chroma bytes, which are left out.
		byte[] nv21 = {0, (byte) 0x80, (byte) 0xFF, 7, 1, 2};
		// Each luminance byte is read unsigned and becomes R, G and B of an opaque pixel, so 0x80
		// gives 0xFF808080, not a negative level.
		Bitmap bitmap = CameraActivity.getBitmapFromNV21(nv21, 2, 2);
		assertEquals(0xFF000000, bitmap.getPixel(0, 0));
		assertEquals(0xFF808080, bitmap.getPixel(1, 0));
		assertEquals(0xFFFFFFFF, bitmap.getPixel(0, 1));
		assertEquals(0xFF070707, bitmap.getPixel(1, 1));
	}

	@Test
	public void gradientDiferenciaAndTheReadings() {
		CameraActivity screen = new BlindActivity();
		ImageUInt8 image = new ImageUInt8(5, 4);
		for (int x = 0; x < 5; x++) for (int y = 0; y < 4; y++) image.set(x, y, 10 * x + y);

		// With radius 1 on both axes, each border pixel gets the full range 0..255 instead of a
		// window's min and max; inside, the window around (2, 1) has its minimum 10 at (1, 0) and
		// its maximum 32 at (3, 2).
		int[][][] ranges = screen.gradient(image, 1, 1);
		assertArrayEquals(new int[] {0, 255}, ranges[0][2]);
		assertArrayEquals(new int[] {0, 255}, ranges[4][1]);
		assertArrayEquals(new int[] {0, 255}, ranges[2][3]);
		// The 3 x 3 window around (2, 1) spans x 1..3 and y 0..2.
		assertArrayEquals(new int[] {10, 32}, ranges[2][1]);

		ImageUInt8 other = new ImageUInt8(5, 4);
		other.set(3, 2, 100);
		// The difference is absolute: |32 - 100| = 68 at (3, 2), and |12 - 0| = 12 where other is
		// zero.
		assertEquals(68, screen.diferencia(image, other).get(3, 2));
		assertEquals(12, screen.diferencia(image, other).get(1, 2));

		// Widened by 5, the range 20..30 keeps 15..35: columns x 0, 1 and 4 fall outside, but for
		// (4, 0) at 35, 11 of the 20 pixels.
		int[][][] range = new int[5][4][];
		for (int x = 0; x < 5; x++) for (int y = 0; y < 4; y++) range[x][y] = new int[] {20, 30};
		image.set(4, 0, 35);
		// The result is the percentage of pixels outside the widened range. Columns 0, 1 and 4
		// hold 12 pixels, but (4, 0) at exactly 35 counts as inside, so 11 of 20 remain, 55
		// percent.
		assertEquals(55.0, new BlindActivity().analizaRango(image, range, 1, 5), 1e-9);

		LightDetector2Activity light = new LightDetector2Activity();
		ImageUInt8 scene = new ImageUInt8(20, 10);
		scene.set(0, 0, 200);
		// The central window of a 20 x 10 image is x 8..12, y 4..6.
		for (int x = 8; x <= 12; x++) for (int y = 4; y <= 6; y++) scene.set(x, y, 100);
		// The mean covers the whole image: 15 window pixels at 100 plus one at 200 make 1700 over
		// 200 pixels, or 8.5.
		assertEquals(1700 / 200.0, light.media_intensidad(scene), 1e-9);
		assertEquals(200, light.maximo_intensidad(scene), 0);
		assertEquals(100, light.centro_intensidad(scene), 0);
	}

	@Test
	public void takenPictureIsWrittenToPictures() throws Exception {
		byte[] picture = {1, 2, 3};
		// A null camera is passed, so the write must not need the camera.
		new BlindActivity().onPictureTaken(picture, null);
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "img_ref01.png");
		assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void theDKeyIsConsumed() {
		CameraActivity screen = launch(LightDetectorActivity.class).get();
		// Both the press and the release of D are reported as handled, while another key such as A
		// falls through as not handled.
		assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_D, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_D)));
		assertTrue(screen.onKeyUp(KeyEvent.KEYCODE_D, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_D)));
		assertFalse(screen.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		assertFalse(screen.onKeyUp(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A)));
	}
}
