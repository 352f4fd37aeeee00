/*
 * Measures scene brightness from camera preview frames and reports it as a 0–100 percentage on
 * screen and, if enabled, through vibration, speech and a tone. procesado_fase1 converts each NV21
 * frame to grayscale and reduces it to one value. That value is the mean, the maximum or the mean
 * of a central window, depending on pref_valor. It then stores media_pct and calls
 * metodo_notificacion2, while procesado_fase2 writes media_pct to the text view. Preferences are
 * read in onCreate, mirrored into toggle and radio buttons, changed in onClick and written back in
 * onStop under the same keys. The speech engine lives from onResume to onPause.
 */
package com.cybevo.apps.motionsensor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Vibrator;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ToggleButton;

import boofcv.android.ConvertNV21;
import boofcv.struct.image.ImageUInt8;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.Locale;

public class LightDetector2Activity extends CameraActivity implements View.OnClickListener  {
	private static final String TAG = "LightDetector2";
	/**
	 * Same file name is used to load in onCreate and to save in onStop, so keys must match between
	 * the two.
	 */
	public static final String PREFS_NAME = "preferencias";


	private int umbral_deteccion = 500;
	private int pct_umbral_deteccion = 20;

	private static final int pct_umbral_deteccion_alto = 20;

	private boolean cambio_activo = false;

	private Bitmap bitmap3;
	private ImageView imagen1;
	/**
	 * Brightness of the latest frame on a 0–100 scale, written by procesado_fase1 and read by
	 * procesado_fase2 and metodo_notificacion2.
	 */
	long media_pct;
	TextView text_intensidad_luz;

	ImageUInt8 imagen_prev;


	ImageUInt8 imagen_act;
	private int contador = 0;
	private int cambios;
	private double pct_cambios;

	long t0 = 0;
	long t1 = 0;

	/**
	 * Stored as 0/1 flags where 1 means on; each one is mirrored by a toggle button in onCreate.
	 */
	private int pref_vibrador_activo = 0;
	private int pref_sonido_activo = 0;
	private int pref_voz = 0;
	private int pref_sensibilidad = 0;
	private int pref_exposicion = 0;

	/**
	 * 0 selects a 1.6 s interval and 1 selects 0.25 s; change it only through setPref_refresco so
	 * refresco_seg follows.
	 */
	private int pref_refresco = 0;

	/**
	 * 0 means mean, 1 means maximum and 2 means central window; it picks the reduction used in
	 * procesado_fase1.
	 */
	private int pref_valor = 0;

	/**
	 * 0, 1 or 2, mapped to volume 0.1, 0.4 or 1.0 by setPref_volumen.
	 */
	private int pref_volumen = 0;

	private TextView texto01;
	private TextView texto02;
	private TextView texto03;

	/**
	 * Last spoken percentage. -1 means nothing has been spoken yet, and since every percentage is
	 * at least 0, the next reading is always spoken.
	 */
	long media_pct_prev = -1;
	/**
	 * Seconds between processed frames; it also scales vibration length and tone duration.
	 */
	double refresco_seg = 1.6;

	TextToSpeech ttobj;

	DecimalFormat formato1 = new DecimalFormat("0");
	DecimalFormat formato2 = new DecimalFormat("00");

	Vibrator vibrador;
	
	private Tracker tracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_light_detector2);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		tracker = application.getTracker(
				AnalyticsApplication.TrackerName.APP_TRACKER);
		
		// Default of 1.6 s, replaced below when setPref_refresco runs with the stored value.
		setInterval(refresco_seg);

		imagen1 = (ImageView) findViewById(R.id.imagen1);
		imagen1.setScaleType(ImageView.ScaleType.FIT_XY);

		text_intensidad_luz =  (TextView)this.findViewById(R.id.text_intensidad_luz);

		// Missing keys read as 0, so a first run starts with all outputs off, the 1.6 s refresh,
		// the mean value and minimum volume.
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		pref_vibrador_activo = settings.getInt("vibrador_activo", 0);
		pref_sonido_activo =  settings.getInt("sonido_activo", 0);
		pref_voz =  settings.getInt("voz", 0);
		pref_sensibilidad =  settings.getInt("sensibilidad", 0);
		setPref_refresco(settings.getInt("refresco", 0));
		pref_valor =  settings.getInt("valor", 0);
		setPref_volumen(settings.getInt("volumen", 0));


		ToggleButton tb;
		tb = (ToggleButton) this.findViewById(R.id.toggleButton_vibrador);
		if(pref_vibrador_activo == 1) tb.setChecked(true);
		else tb.setChecked(false);
		tb.setOnClickListener(this);

		tb = (ToggleButton) this.findViewById(R.id.toggleButton_sonido);
		if(pref_sonido_activo == 1) tb.setChecked(true);
		else tb.setChecked(false);
		tb.setOnClickListener(this);

		tb = (ToggleButton) this.findViewById(R.id.toggleButton_voz);
		if(pref_voz == 1) tb.setChecked(true);
		else tb.setChecked(false);
		tb.setOnClickListener(this);

		tb = (ToggleButton) this.findViewById(R.id.toggleButton_sensibilidad);
		if(pref_sensibilidad == 1) tb.setChecked(true);
		else tb.setChecked(false);
		tb.setOnClickListener(this);

		tb = (ToggleButton) this.findViewById(R.id.toggleButton_exposicion);
		tb.setOnClickListener(this);

		tb = (ToggleButton) this.findViewById(R.id.toggleButton_refresco);
		if(getPref_refresco() == 1) tb.setChecked(true);
		else tb.setChecked(false);
		tb.setOnClickListener(this);

		// Only the radio matching pref_valor is checked; a stored value outside 0–2 leaves all
		// three unchecked.
		RadioButton rb = (RadioButton) this.findViewById(R.id.radio_valor_central);
		if(pref_valor == 2) rb.setChecked(true);
		else rb.setChecked(false);
		rb.setOnClickListener(this);
		rb =  (RadioButton) this.findViewById(R.id.radio_valor_maximo);
		if(pref_valor == 1) rb.setChecked(true);
		else rb.setChecked(false);
		rb.setOnClickListener(this);
		rb =  (RadioButton) this.findViewById(R.id.radio_valor_medio);
		if(pref_valor == 0) rb.setChecked(true);
		else rb.setChecked(false);
		rb.setOnClickListener(this);
		RadioButton rb2 = (RadioButton) this.findViewById(R.id.radio_volumen_minimo);
		if(getPref_volumen() == 0) rb2.setChecked(true);
		else rb2.setChecked(false);
		rb2.setOnClickListener(this);
		rb2 = (RadioButton) this.findViewById(R.id.radio_volumen_medio);
		if(getPref_volumen() == 1) rb2.setChecked(true);
		else rb2.setChecked(false);
		rb2.setOnClickListener(this);
		rb2 = (RadioButton) this.findViewById(R.id.radio_volumen_maximo);
		if(getPref_volumen() == 2) rb2.setChecked(true);
		else rb2.setChecked(false);
		rb2.setOnClickListener(this);

		vibrador = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Override
	protected void onResume(){	
		super.onResume();

		// Made on every resume, because onPause shuts the engine down.
		// The listener reads ttobj, which is assigned only when this constructor returns; the
		// language is set just when the engine did not report ERROR.
		ttobj = new TextToSpeech(getApplicationContext(), 
				new TextToSpeech.OnInitListener() {
			@Override
			public void onInit(int status) {
				if(status != TextToSpeech.ERROR){
					ttobj.setLanguage(Locale.getDefault());
				}				
			}
		});

		tracker.setScreenName("Light explorer 2");
		tracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Reports the current on/off state of each output on every resume.
		evento("vibrador", "estado", "" + pref_vibrador_activo);
		evento("beep", "estado", "" + pref_sonido_activo);
		evento("voz", "estado", "" + pref_voz);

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
	protected void onStop(){
		super.onStop();
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("vibrador_activo", pref_vibrador_activo);
		editor.putInt("sonido_activo", pref_sonido_activo);
		editor.putInt("voz", pref_voz);
		editor.putInt("sensibilidad", pref_sensibilidad);
		editor.putInt("refresco", getPref_refresco());
		editor.putInt("valor", 	 pref_valor);	
		editor.putInt("volumen", 	 getPref_volumen());
		// commit writes synchronously, so the values are stored before onStop returns.
		editor.commit();

	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.toggleButton_vibrador) {
			boolean on = ((ToggleButton) v).isChecked();			
			if (on) {
				pref_vibrador_activo = 1;
				evento("vibrador", "click", "on");
			} else {
				pref_vibrador_activo = 0;
				evento("vibrador", "click", "off");
			}			

		} else if(v.getId() == R.id.toggleButton_sonido){
			boolean on = ((ToggleButton) v).isChecked();			
			if (on) {
				pref_sonido_activo = 1;
				evento("beep", "click", "on");
			} else {
				pref_sonido_activo = 0;
				evento("beep", "click", "off");
			}	

		} else if(v.getId() == R.id.toggleButton_voz){
			boolean on = ((ToggleButton) v).isChecked();			
			if (on) {
				pref_voz = 1;
				evento("voz", "click", "on");
			} else {
				pref_voz = 0;
				// Turning voice off forgets the last spoken value, so switching it back on speaks
				// the next reading right away.
				media_pct_prev = -1;
				evento("voz", "click", "off");
			}
		} else if(v.getId() == R.id.toggleButton_sensibilidad){
			boolean on = ((ToggleButton) v).isChecked();			
			if (on) {
				pref_sensibilidad = 1;
			} else {
				pref_sensibilidad = 0;
			}

		} else if(v.getId() == R.id.toggleButton_refresco){
			boolean on = ((ToggleButton) v).isChecked();			
			if (on) {
				setPref_refresco(1);
			} else {
				setPref_refresco(0);
			}

		} else if(v.getId() == R.id.radio_valor_medio){
			pref_valor = 0;

		} else if(v.getId() == R.id.radio_valor_maximo){
			pref_valor = 1;

		} else if(v.getId() == R.id.radio_valor_central){
			pref_valor = 2;

		} else if(v.getId() == R.id.toggleButton_exposicion){
			boolean on = ((ToggleButton) v).isChecked();			
			if (on) {
				Log.i(TAG, "exposicion bloqueada");
				bloquearExposicion(true);
			} else {
				Log.i(TAG, "exposicion desbloqueada");
				bloquearExposicion(false);
			}

		} else if(v.getId() == R.id.radio_volumen_minimo){
			setPref_volumen(0);
		} else if(v.getId() == R.id.radio_volumen_medio){
			setPref_volumen(1);
		} else if(v.getId() == R.id.radio_volumen_maximo){
			setPref_volumen(2);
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
			Intent intent = new Intent(this, LightDetector2Activity.class);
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
		double media = 0;
		// Any pref_valor outside 0–2 leaves media at 0.
		if(pref_valor==0) {
			media = media_intensidad(image);	    		
		} else if (pref_valor==1) {
			media = maximo_intensidad(image);	
		} else if (pref_valor==2) {
			media = centro_intensidad(image);	
		}

		// Scales 0–255 grey to 0–100; for example, a mean of 127.5 gives 50.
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

		// Pads to at least two digits, so 5 shows as 05 and 100 as 100.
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


	/**
	 * Starts at 0, the lowest 8-bit value, so an empty image returns 0.
	 */
	public double maximo_intensidad(ImageUInt8 img1) {
		int width = img1.getWidth();
		int height = img1.getHeight();
		double maximo = 0;
		try {
			for(int i=0;i<width;i++)
				for(int j=0;j<height;j++){
					double aux = img1.unsafe_get(i, j);
					if(aux>maximo) maximo = aux;
				}
		} catch(Exception e) {
			e.printStackTrace();
		}

		return maximo;
	}


	// Average intensity over a window of +/-10% of the size around the image centre
	public double centro_intensidad(ImageUInt8 img1) {
		// For a 640x480 frame, xc=320 and hx=64 give columns 256–384 (129 of them), and yc=240 and
		// hy=48 give rows 192–288 (97 of them), so n is 12513.
		int width = img1.getWidth();
		int height = img1.getHeight();
		int xc = width/2;
		int yc = height/2;
		int hx = width/10;
		int hy = height/10;

		double media = 0;
		int n = 0;
		try {
			for(int i=xc-hx;i<=xc+hx;i++)
				for(int j=yc-hy;j<=yc+hy;j++){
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
		// Maps 0–100 linearly onto 200–900; for example, 50 gives 550.
		double freqOfTone = 200.0 + 700.0 * media_pct / 100.0;


		if (pref_vibrador_activo == 1){
			// Length scales with brightness and refresh rate; for example, 50% at 1.6 s gives 800
			// ms, and at 0.25 s gives 125 ms.
			vibrador.vibrate(Math.round(media_pct * 10 * refresco_seg));
		}

		if (pref_voz == 1){

			// With high sensitivity both bounds equal the last spoken value, so any change is
			// spoken.
			long pct_prev_min = media_pct_prev;
			long pct_prev_max = media_pct_prev;

			// Low sensitivity: only speak when the value moves more than 10% from the last spoken one
			if(pref_sensibilidad == 0) {
				// For example, a last value of 50 gives bounds 45 and 55, so readings from 45
				// through 55 stay silent; -1 rounds to -1 for both bounds.
				pct_prev_min = Math.round(media_pct_prev *0.9);
				pct_prev_max = Math.round(media_pct_prev *1.1);
			}
			if(media_pct < pct_prev_min || media_pct > pct_prev_max) {
				// QUEUE_FLUSH drops any unfinished announcement, so the newest value is heard.
				ttobj.speak(formato1.format(media_pct), TextToSpeech.QUEUE_FLUSH, null);
				media_pct_prev = media_pct;
			}

		}


		// No tone is played at 0%.
		if (pref_sonido_activo == 1 && media_pct > 0){
			playSound(freqOfTone);			
		}		

	}

	public int getPref_refresco() {
		return pref_refresco;
	}

	/**
	 * Keeps refresco_seg, the frame interval and the tone length in step; the tone length is in
	 * ms, so 1600 or 250. Any value other than 1 selects the slow rate.
	 */
	public void setPref_refresco(int pref_refresco) {
		this.pref_refresco = pref_refresco;
		if(this.pref_refresco == 1) {
			refresco_seg = 0.25;
		} else {
			refresco_seg = 1.6;
		}
		setInterval(refresco_seg);
		setSoundDuration((int) (refresco_seg * 1000));
	}

	public int getPref_volumen() {
		return pref_volumen;
	}

	/**
	 * Values outside 0–2 store the preference but leave the volume unchanged.
	 */
	public void setPref_volumen(int pref_volumen) {
		this.pref_volumen = pref_volumen;
		if(pref_volumen==0) {
			setVolumen(0.1);
		} else if(pref_volumen==1) {
			setVolumen(0.4);
		} else if(pref_volumen==2) {
			setVolumen(1.0);
		}
	}
	
	/**
	 * Sends one analytics event through the tracker set in onCreate, so it must not run before
	 * onCreate.
	 */
	public void evento(String categoria, String accion, String label){
		tracker.send(new HitBuilders.EventBuilder()
        .setCategory(categoria)
        .setAction(accion)
        .setLabel(label)
        .build());		
	}


}
