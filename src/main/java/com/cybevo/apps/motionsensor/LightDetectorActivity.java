/*
 * Measures the mean brightness of camera preview frames as a 0–100 percentage, shows it, and can
 * vibrate and speak it. procesado_fase1 turns each NV21 frame into grayscale, averages all pixels
 * into media_pct and calls metodo_notificacion2; procesado_fase2 then writes media_pct to the text
 * view. Four buttons switch the vibration and speech flags, which are kept only in memory. The
 * speech engine is created in onResume and shut down in onPause, where media_pct_prev is also
 * reset.
 */
package com.cybevo.apps.motionsensor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import boofcv.android.ConvertNV21;
import boofcv.struct.image.ImageUInt8;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.Locale;

public class LightDetectorActivity extends CameraActivity implements View.OnClickListener  {
	private static final String TAG = "LightDetector";

	private int umbral_deteccion = 500;
	private int pct_umbral_deteccion = 20;

	private static final int pct_umbral_deteccion_alto = 20;

	private boolean cambio_activo = false;

	private Bitmap bitmap3;
	private ImageView imagen1;
	long media_pct;
	TextView text_intensidad_luz;

	ImageUInt8 imagen_prev;


	ImageUInt8 imagen_act;
	private int contador = 0;
	private int cambios;
	private double pct_cambios;

	long t0 = 0;
	long t1 = 0;

	private TextView texto01;
	private TextView texto02;
	private TextView texto03;

	/**
	 * Held only in fields, so both start off on each new instance.
	 */
	private boolean vibrador_activo = false;
	/**
	 * Despite its name, this flag gates the spoken readout in metodo_notificacion2.
	 */
	private boolean sonido_activo = false;
	/**
	 * -1 means nothing has been spoken yet; every percentage differs from it, so the next reading
	 * is spoken.
	 */
	long media_pct_prev = -1;

	TextToSpeech ttobj;

	DecimalFormat formato1 = new DecimalFormat("0");
	DecimalFormat formato2 = new DecimalFormat("00");

	Vibrator vibrador;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_detector);
		// Fixed interval, set once; unlike LightDetector2Activity there is no fast rate here.
		setInterval(1.6);

		imagen1 = (ImageView) findViewById(R.id.imagen1);
		imagen1.setScaleType(ImageView.ScaleType.FIT_XY);

		text_intensidad_luz =  (TextView)this.findViewById(R.id.text_intensidad_luz);


		Button b;
		b = (Button) this.findViewById(R.id.button_vibr_on);
		b.setOnClickListener(this);

		b = (Button) this.findViewById(R.id.button_vibr_off);
		b.setOnClickListener(this);

		b = (Button) this.findViewById(R.id.button_sound_on);
		b.setOnClickListener(this);

		b = (Button) this.findViewById(R.id.button_sound_off);
		b.setOnClickListener(this);

		vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume(){	
		super.onResume();

		// Made on every resume, because onPause shuts the engine down.
		ttobj = new TextToSpeech(getApplicationContext(), 
				new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR){
					ttobj.setLanguage(Locale.getDefault());
				}				
			}
		});

		Tracker t;
		AnalyticsApplication application = (AnalyticsApplication) getApplication();

		t = application.getTracker(
				AnalyticsApplication.TrackerName.APP_TRACKER);

		t.setScreenName("Light detector");
		t.send(new HitBuilders.ScreenViewBuilder().build());


		// Added here and removed in onPause, so the frame holds a single preview between the two.
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.addView(getCameraPreview());			

	}

	@Override
	protected void onPause(){	
		FrameLayout preview = (FrameLayout) findViewById(R.id.camera_preview);
		preview.removeAllViews();
		super.onPause();
		// Resetting to -1 makes the first reading after resuming be spoken again.
		media_pct_prev = -1;
		if(ttobj !=null){
			ttobj.stop();
			// onResume makes a new engine.
			ttobj.shutdown();
		}

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.button_vibr_on) {

			vibrador_activo = true;

		} else if(v.getId() == R.id.button_vibr_off){
			vibrador_activo = false;

		} else if(v.getId() == R.id.button_sound_on){
			sonido_activo = true;

		} else if(v.getId() == R.id.button_sound_off){
			sonido_activo = false;
			// Turning speech off forgets the last spoken value, so switching it back on speaks the
			// next reading at once.
			media_pct_prev = -1;
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_detector_luz ) {
			// Starts a fresh instance of this same activity on top of the current one.
			Intent intent = new Intent(this, LightDetectorActivity.class);
			startActivity(intent);
			return true;

		} else if (id == R.id.action_settings) {
			return true;

		} else if ( id == R.id.action_exit) {
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	public void procesado_fase1(byte[] data) {
		Log.i(TAG, "procesado fase1");

		cambios = 0;
		long t0 = System.nanoTime();

		Camera.Parameters params = getCamera().getParameters();
		Camera.Size size = params.getPreviewSize();
		Log.i(TAG, "Previo: " + size.width + " " + size.height);

		// A new grayscale buffer per frame, sized from the current preview size.
		ImageUInt8 image = new ImageUInt8(size.width,size.height);
		ConvertNV21.nv21ToGray(data, size.width, size.height, image);

		double media = media_intensidad(image);
		// Scales 0–255 grey to 0–100; for example, a mean of 204 gives 80.
		media_pct = Math.round(media / 255 * 100);

		Log.i(TAG, " media:" + media); 

		long t1 = System.nanoTime();
		double t_dif = (t1-t0)*1./1000000000;   

		Log.i(TAG, "Tiempo proceso:" + t_dif);    	

		metodo_notificacion2();


	}

	@Override
	public void procesado_fase2() {
		Log.i(TAG, "procesado fase2");

		contador++;

		imagen1.setImageBitmap(bitmap3);   	

		text_intensidad_luz.setText(formato2.format(media_pct));

	}

	/**
	 * Sums every pixel and divides by the count. An empty image makes 0/0, giving NaN, which
	 * Math.round in the caller turns into 0.
	 */
	public double media_intensidad(ImageUInt8 img1) {
		int width = img1.getWidth();
		int height = img1.getHeight();
		double media = 0;
		int n = 0;
		try {
			for(int i=0;i<width;i++)
				for(int j=0;j<height;j++){
					double aux = img1.unsafe_get(i, j);
					media += aux;
					n++;
				}
		} catch(Exception e) {
			e.printStackTrace();
		}

		media /= n;
		return media;
	}

	private void metodo_notificacion2() {
		double freqOfTone = 200.0 + 700.0 * media_pct / 100.0;


		if (vibrador_activo){
			// Ten milliseconds per percent; for example, 80% vibrates for 800 ms.
			vibrador.vibrate(media_pct*10);
		}

		// Speak the value only when it has changed since the last time
		if (sonido_activo){
			if(media_pct != media_pct_prev) {
				// QUEUE_FLUSH drops any unfinished announcement, so the newest value is heard.
				ttobj.speak(formato1.format(media_pct), TextToSpeech.QUEUE_FLUSH, null);
				media_pct_prev = media_pct;
			}

		}

	}


}
