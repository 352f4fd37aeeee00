/*
 * Stand-in for BoofCV's Android glue class of this name, which Maven Central does not serve at
 * BoofCV 0.22: makes a bitmap whose pixels are the grey levels of the image.
 */
package boofcv.android;

import android.graphics.Bitmap;

import boofcv.struct.image.ImageUInt8;

public class ConvertBitmap {

	public static Bitmap grayToBitmap(ImageUInt8 gray, Bitmap.Config config) {
		int[] colors = new int[gray.width * gray.height];
		for (int y = 0; y < gray.height; y++) {
			for (int x = 0; x < gray.width; x++) {
				colors[y * gray.width + x] = 0xFF000000 | gray.unsafe_get(x, y) * 0x010101;
			}
		}
		return Bitmap.createBitmap(colors, gray.width, gray.height, config);
	}
}
