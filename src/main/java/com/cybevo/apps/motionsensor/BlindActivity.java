/*
 * Watches the camera for change between successive frames and signals how much changed through
 * vibration and a tone, both off until their buttons turn them on. procesado_fase1 converts each
 * NV21 preview frame to grayscale, passes it through rotate and keeps a bitmap of it. From the
 * previous frame it builds per-pixel ranges with gradient, and analizaRango gives the percentage
 * of current pixels outside them. That percentage goes to metodo_notificacion2, which alerts only
 * above the chosen sensitivity, and the frame is then stored as the reference for the next call.
 * procesado_fase2 shows the latest bitmap.
 */
package com.cybevo.apps.motionsensor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import boofcv.android.ConvertBitmap;
import boofcv.android.ConvertNV21;
import boofcv.struct.image.ImageUInt8;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;

public class BlindActivity extends CameraActivity implements View.OnClickListener {

	private static final String TAG = "BlindActivity";
	private int umbral_deteccion = 500;
	/**
	 * Change percentage used for low sensitivity; the high-sensitivity button lowers the bar to 1
	 * percent.
	 */
	private final static int pct_umbral_deteccion_alto = 20;
	/**
	 * Starts at low sensitivity, so more than 20 percent of pixels must change before any alert.
	 */
	private int pct_umbral_deteccion = pct_umbral_deteccion_alto;
	private boolean cambio_activo = false;
	private int contador = 0;
	private double pct_cambios;

	private TextView texto01;
	private TextView texto02;
	private TextView texto03;
	private ImageView imagen1;
	private Bitmap bitmap3;

	ImageUInt8 imagen_prev;
	ImageUInt8 imagen_act;
	private int cambios;
	long t0 = 0;
	long t1 = 0;
	
	private boolean vibrador_activo=false;
	private boolean sonido_activo=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_blind);

		setInterval(0.5);

		texto01 = (TextView) findViewById(R.id.texto_contador);

		texto02 = (TextView) findViewById(R.id.texto_libre1);

		imagen1 = (ImageView) findViewById(R.id.imagen1);
		imagen1.setScaleType(ImageView.ScaleType.FIT_XY);
		
		Button boton = (Button) findViewById(R.id.button_vibr_on);
		boton.setOnClickListener(this);
		Button boton1 = (Button) findViewById(R.id.button_vibr_off);
		boton1.setOnClickListener(this);
		Button boton2 = (Button) findViewById(R.id.button_sound_on);
		boton2.setOnClickListener(this);
		Button boton3 = (Button) findViewById(R.id.button_sound_off);
		boton3.setOnClickListener(this);
		
		Button boton4 = (Button) findViewById(R.id.button_sensible_bajo);
		boton4.setOnClickListener(this);
		Button boton5 = (Button) findViewById(R.id.button_sensible_alto);
		boton5.setOnClickListener(this);
		
		vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume() {
		super.onResume();

		 Tracker t = ((AnalyticsApplication)
		 getApplication()).getTracker(AnalyticsApplication.TrackerName.APP_TRACKER);
		 // Send a screen view.
		 t.setScreenName("Change detector");
		 t.send(new HitBuilders.ScreenViewBuilder().build());
		 

		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);

		preview.addView(getCameraPreview());

	}

	@Override
	protected void onPause() {
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.removeAllViews();
		super.onPause();
	}

	public void onClick(View src) {
        if(src.getId()==R.id.button_vibr_on){
        	vibrador_activo=true;
        }
        else if(src.getId()==R.id.button_vibr_off){
        	vibrador_activo=false;
        }
        else if(src.getId()==R.id.button_sound_on){
        	sonido_activo=true;
        }
        else if(src.getId()==R.id.button_sound_off){
        	sonido_activo=false;
        }
        else if(src.getId()==R.id.button_sensible_alto){
        	pct_umbral_deteccion=1;
        }
        else if(src.getId()==R.id.button_sensible_bajo){
        	pct_umbral_deteccion=pct_umbral_deteccion_alto;
        } 
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean res = true;
		int id = item.getItemId();
		
		if (id == R.id.action_detector_luz) {
			Intent intent = new Intent(this, LightDetectorActivity.class);
			startActivity(intent);
		}

		else if (id == R.id.action_settings) {
			res=true;
		}

		else if (id == R.id.action_exit) {
			finish();
		}

		else
			res = super.onOptionsItemSelected(item);
		return res;
	}

	@Override
	public void procesado_fase1(byte[] data) {
		Log.i(TAG, "procesado fase1");
		cambios = 0;
		long t0 = System.nanoTime();

		Camera.Parameters cam_parametros = getCamera().getParameters();
		Camera.Size size = cam_parametros.getPreviewSize();
		Log.i(TAG, "Previo: " + size.width + " " + size.height);

		ImageUInt8 image = new ImageUInt8(size.width, size.height);
		ConvertNV21.nv21ToGray(data, size.width, size.height, image);
		image = rotate(image);
		bitmap3 = ConvertBitmap.grayToBitmap(image, Bitmap.Config.ARGB_8888);
		imagen_act = image;
		// On the first frame there is no previous image yet, so nothing is compared and the frame
		// only becomes the reference.
		if (imagen_act != null && imagen_prev != null) {
			int rangos[][][] = gradient(imagen_prev, 3, 1);
			// Checks every pixel (step 1) and widens each range by 10 on both sides before
			// counting a pixel as changed.
			pct_cambios = analizaRango(image, rangos, 1, 10);

			DecimalFormat formato = new DecimalFormat("0.00");
			Log.i(TAG, " pct_cambios:" + formato.format(pct_cambios));
			
				metodo_notificacion2(pct_cambios);
		}
		// Each comparison is thus between two consecutive processed frames, not against a fixed
		// background.
		imagen_prev = imagen_act;

		long t1 = System.nanoTime();
		// Nanoseconds to seconds, e.g. 40,000,000 ns gives 0.04.
		double t_dif = (t1 - t0) * 1.0 / 1000000000.0;
		Log.i(TAG, "Tiempo proceso:" + t_dif);
	}

	@Override
	public void procesado_fase2() {
		Log.i(TAG, "procesado fase2");

		contador++;
		DecimalFormat formato2 = new DecimalFormat("0");

		imagen1.setImageBitmap(bitmap3);

	}

	// Percentage of sampled pixels falling outside the [min, max] range (widened by tolerancia)
	public double analizaRango(ImageUInt8 img1, int[][][] rango, int incr, int tolerancia) {
		int x, width, height;
		int minx, maxx;
		width = img1.getWidth();
		height = img1.getHeight();
		ImageUInt8 imagen = new ImageUInt8(width, height);
		int num_pixels = 0;
		int cambios = 0;
		// The label lets an exception from either lookup stop both loops at once, and the
		// percentage is then computed from the pixels counted so far. The range array is indexed
		// [x][y], so it must cover the whole image.
		outer:
		for (int i = 0; i < width; i += incr) {
			for (int j = 0; j < height; j += incr) {
				try {
					x = img1.unsafe_get(i, j);
					minx = rango[i][j][0];
					maxx = rango[i][j][1];
					minx = minx - tolerancia;
					maxx = maxx + tolerancia;

					// Example: a range of 100 to 120 with tolerance 10 accepts 90 to 130, so a
					// current value of 135 counts as a change.
					if ((x < minx || x > maxx)) {
						cambios++;
					}
					num_pixels++;
				} catch (Exception e) {
					e.printStackTrace();
					break outer;
				}

			}
		}
		Log.i(TAG, " cambios:" + cambios + " num_pixels:" + num_pixels);
		// E.g. 3072 changes out of 307200 sampled pixels give 1.0; if nothing was counted the
		// division is 0/0 and yields NaN.
		double pct_cambios = (cambios * 1.0 / num_pixels * 100.0);

		return pct_cambios;
	}

	Vibrator vibrador;

	private void metodo_notificacion2(double pct_cambios) {

		// Tone rises linearly from 200 Hz at 0 percent to 900 Hz at 100 percent; 50 percent gives
		// 550.
		double freqOfTone = 200.0 + 700.0 * pct_cambios / 100.0;

		long pct_int = Math.round(pct_cambios);

		// The rounded value must strictly exceed the threshold: at 20, a reading of 20.4 rounds to
		// 20 and stays silent, while 20.6 rounds to 21 and alerts. Math.round maps NaN to 0, so a
		// NaN result never alerts.
		if (pct_int > pct_umbral_deteccion) {
			if (vibrador_activo==true){
			// Vibrates 10 milliseconds per percent, so 21 percent gives 210 ms.
			vibrador.vibrate(10 * pct_int);
			}
			if (sonido_activo==true){
			playSound(freqOfTone);
			}
		}
	}

}
