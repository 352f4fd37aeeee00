/*
 * Shows the live camera preview beside a black-and-white version of each frame, with the pixel
 * cut-off picked on a slider from 0 to 255. procesado_fase1 turns the NV21 preview bytes into a
 * float grayscale image and passes it through rotate. It then thresholds the image with the
 * slider's current value, stretches the result to 0/255 and keeps it as a bitmap in bitmap3.
 * procesado_fase2 puts that bitmap in imagen1, so it shows whatever the last fase1 call produced.
 * The preview view is added to its frame on resume and removed on pause.
 */
package com.cybevo.apps.motionsensor;

import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import boofcv.alg.filter.binary.ThresholdImageOps;
import boofcv.android.ConvertBitmap;
import boofcv.android.ConvertNV21;
import boofcv.struct.image.ImageFloat32;
import boofcv.struct.image.ImageUInt8;

public class BinaryActivity extends CameraActivity {
	private static final String TAG = "BinaryActivity";
	private ImageView imagen1;
	private Bitmap bitmap3;
	private TextView texto03;
	SeekBar seekbar1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_binary);

		imagen1 = (ImageView) findViewById(R.id.imagen1);
		imagen1.setScaleType(ImageView.ScaleType.FIT_XY);

		texto03 = (TextView) findViewById(R.id.texto_libre2);
		// Starts the label at the same value the slider is set to below, so both agree before any
		// movement.
		texto03.setText("  Umbral:" + 125);

		seekbar1 = (SeekBar) findViewById(R.id.seekBar1);
		seekbar1.setMax(255);
		seekbar1.setProgress(125);

		seekbar1.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only the label changes here; the threshold itself is read from the slider on
				// each frame in procesado_fase1.
				texto03.setText("Umbral:" + progress);
			}

		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);

		preview.addView(getCameraPreview());
	}

	@Override
	protected void onPause() {
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		// Clearing the frame before pausing keeps it holding only the single preview that onResume
		// adds again.
		preview.removeAllViews();
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.binary, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void procesado_fase1(byte[] data) {
		Log.i(TAG, "procesado fase1");
		long t0 = System.nanoTime();

		Camera.Parameters cam_parametros = getCamera().getParameters();
		Camera.Size size = cam_parametros.getPreviewSize();
		Log.i(TAG, "Previo: " + size.width + " " + size.height);

		ImageFloat32 image = new ImageFloat32(size.width, size.height);
		ConvertNV21.nv21ToGray(data, size.width, size.height, image);
		image = rotate(image);
		ImageUInt8 binary = new ImageUInt8(image.width, image.height);

		// Read on every frame, so a slider move affects the next processed frame. With down set to
		// false, pixels brighter than this value become 1: at 125, a gray of 200 ends white and a
		// gray of 90 ends black.
		int mean = seekbar1.getProgress();
		Log.i(TAG, "mean=" + mean);
		ThresholdImageOps.threshold(image, binary, mean, false);

		// Scale the 0/1 binary values to 0/255 for display
		for (int i = 0; i < binary.width; i++) {
			for (int j = 0; j < binary.height; j++) {
				int v = binary.unsafe_get(i, j);
				binary.unsafe_set(i, j, v * 255);
			}
		}

		bitmap3 = ConvertBitmap.grayToBitmap(binary, Bitmap.Config.ARGB_8888);
	}

	@Override
	public void procesado_fase2() {
		Log.i(TAG, "procesado fase2");

		imagen1.setImageBitmap(bitmap3);

	}

}
