/*
 * Stand-in for BoofCV's Android glue class of this name, which Maven Central does not serve at
 * BoofCV 0.22: it hands on to boofcv.core.encoding.ConvertNV21 of org.boofcv:ip:0.22.
 */
package boofcv.android;

import boofcv.struct.image.ImageFloat32;
import boofcv.struct.image.ImageUInt8;

public class ConvertNV21 {

	public static ImageUInt8 nv21ToGray(byte[] data, int width, int height, ImageUInt8 output) {
		return boofcv.core.encoding.ConvertNV21.nv21ToGray(data, width, height, output);
	}

	public static ImageFloat32 nv21ToGray(byte[] data, int width, int height, ImageFloat32 output) {
		return boofcv.core.encoding.ConvertNV21.nv21ToGray(data, width, height, output);
	}
}
