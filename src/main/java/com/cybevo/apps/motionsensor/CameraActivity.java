/*
 * Opens the camera on resume with the first supported FPS range and the smallest preview size, and
 * builds a CameraPreview that feeds preview frames back to onPreviewFrame. Frames are gated by
 * `interval` seconds, and only one ProcesadoImagen task runs at a time: procesado_fase1 runs off
 * the UI thread, procesado_fase2 runs on it, and the shared timestamp fields log how long each
 * stage took. The camera is released and any running task cancelled on pause. The class also
 * provides greyscale, rotation, min/max and difference helpers for images. It also has a tone
 * generator that fills a fading 16-bit PCM buffer and plays it through a static AudioTrack.
 */
package com.cybevo.apps.motionsensor;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;

import boofcv.struct.image.ImageFloat32;
import boofcv.struct.image.ImageUInt8;

import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;


public class CameraActivity extends Activity implements Camera.PictureCallback, Camera.PreviewCallback {
	private static final String TAG = "CamaraActivity";

	/**
	 * t0/t1 gate frames by interval and t0p/t1p time task starts; ta marks a task start, tb and tc
	 * bracket the background work, and td holds the end of the previous task.
	 */
	long t0 = 0, t1 = 0, t0p = 0, t1p = 0, ta = 0, tb = 0, tc = 0, td = 0;
	private Camera mCamera;
	private CameraPreview mPreview;
	private Camera.PictureCallback mPicture;
	private ProcesadoImagen procesadoImagen;
	private Tracker tracker;
	AudioTrack audioTrack;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The cast requires the application class to be AnalyticsApplication, otherwise a
		// ClassCastException is thrown.
		tracker = ((AnalyticsApplication) this.getApplication()).getTracker(
                AnalyticsApplication.TrackerName.APP_TRACKER);


        AudioManager audioManager=(AudioManager) getSystemService(Context.AUDIO_SERVICE);
        audioManager.setSpeakerphoneOn(true);


		WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags |= WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;//mantener la pantalla encendida
		getWindow().setAttributes(params);
	}
	@Override
	protected void onResume() {
		super.onResume();

		// Create an instance of Camera
		mCamera = getCameraInstance();
		if (mCamera == null) {
			// No camera (in use or absent): the preview stays empty and nothing is set up.
			mPreview = new CameraPreview(this, this, null);
			return;
		}
		// This rotates only the on-screen preview; the byte arrays passed to onPreviewFrame keep
		// the sensor orientation.
		mCamera.setDisplayOrientation(90);
		Camera.Parameters mPreviewParams = mCamera.getParameters();

		//frames por segundo
		List<int[]> listafps=mPreviewParams.getSupportedPreviewFpsRange();
		//lista de FPS soportadas
		for (int[] fps:listafps)
		{
			Log.i(TAG,"FPS soportados"+fps[0]+" "+fps[1]);
		}
		//seleccionar los FPS minimos
		int[] pfs_sel=listafps.get(0);
		// Takes the first supported range as-is; an empty list would throw
		// IndexOutOfBoundsException.
		mPreviewParams.setPreviewFpsRange(pfs_sel[0], pfs_sel[1]);

		int[] fpsact=new int [2];
		mPreviewParams.getPreviewFpsRange(fpsact);
		Log.i(TAG,"fps actual:"+fpsact[0]+" "+fpsact[1]);


		// Set preview dimensions
		List<Camera.Size> previos =mPreviewParams.getSupportedPreviewSizes();
		// num_pixels0 starts at Integer.MAX_VALUE so the first size always wins; e.g. 640x480
		// (307200) then 320x240 (76800) selects 320x240, and ties keep the earlier size because
		// the test is strict.
		int width_sel=0,height_sel=0,num_pixels,num_pixels0=Integer.MAX_VALUE;
		for (Camera.Size cs: previos)
		{
			num_pixels=cs.width * cs.height;
			Log.i(TAG,"PreviewSizes: "+cs.width+" "+cs.height+" "+num_pixels);
			if (num_pixels<num_pixels0)
			{
				num_pixels0=num_pixels;
				width_sel=cs.width;
				height_sel=cs.height;
			}
		}
		Log.i(TAG,"PreviewSize seleccionado: "+width_sel+" "+height_sel+" "+num_pixels0);
		mPreviewParams.setPreviewSize(width_sel, height_sel);


		// Create our Preview view
		mPreview = new CameraPreview(this, this, mCamera);

		Log.i(TAG,"Estabilizacion: "+ mPreviewParams.isVideoStabilizationSupported());
		Log.i(TAG,"Num faces:"+ mPreviewParams.getMaxNumDetectedFaces());
		List<String> lista_escenas=mPreviewParams.getSupportedSceneModes();
		if (lista_escenas!=null) {
			for (String escena : lista_escenas) {
				Log.i(TAG, "Escena soportado:" + escena);
			}
			Log.i(TAG, "Escena por defecto:" + mPreviewParams.getSceneMode());
		}else{
			Log.i(TAG,"Escenas no soportado");
		}

		Log.i(TAG,"Focus mode:"+mPreviewParams.getFocusMode());


		// Reapplies the lock stored by bloquearExposicion, so a choice made while the camera was
		// closed survives into the next session.
		mPreviewParams.setAutoExposureLock(bloquear_exposicion);

		Log.i(TAG,"Exposure Min:"+mPreviewParams.getMinExposureCompensation());
		Log.i(TAG,"Exposure Max:"+mPreviewParams.getMaxExposureCompensation());
		Log.i(TAG,"Exposure step:"+mPreviewParams.getExposureCompensationStep());
		Log.i(TAG,"Exposure compensation:"+mPreviewParams.getExposureCompensation());
		Log.i(TAG,"AutoExposureLock:"+mPreviewParams.getAutoExposureLock());

		// None of the set* calls above take effect until the parameters are written back here.
		mCamera.setParameters(mPreviewParams);

	}

	/**
	 * A safe way to get an instance of the Camera object.
	 */
	public static Camera getCameraInstance(){
		// Camera.open() opens the first back-facing camera; any exception leaves c null, so
		// callers must handle a null result.
		Camera c = null;
		try {
			c = Camera.open(); // attempt to get a Camera instance
		}
		catch (Exception e){
			// Camera is not available (in use or does not exist)
			Log.i(TAG,"Camara no disponible");

		}
		return c; // returns null if camera is unavailable
	}


	protected void onPause() {
		Log.i(TAG, "onPause 3");
		super.onPause();

		Log.i(TAG, "onPause 1");
		// Releasing here frees the camera for other apps; onResume opens a fresh one.
		releaseCamera();
		Log.i(TAG, "onPause 2");
	}

	private void releaseCamera(){


		if (procesadoImagen != null) {
			// cancel(true) interrupts the worker, and a cancelled AsyncTask skips onPostExecute,
			// so procesado_fase2 does not run for that frame.
			procesadoImagen.cancel(true);
		}

		if (mCamera != null){
			mCamera.stopPreview();
			// Clearing the callback before release stops further onPreviewFrame calls against a
			// released camera; nulling mCamera makes a repeat call a no-op.
			mCamera.setPreviewCallback(null);
			mCamera.release();        // release the camera for other applications
			mCamera = null;
		}
	}

	@Override
	public void onPictureTaken(byte[] data, Camera camera) {
		File pictureFile = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "img_ref01.png");
		if (pictureFile == null){
			Log.d(TAG, "Error creating media file, check storage permissions: ");
			return;
		}

		// Each picture overwrites the same file with the bytes exactly as the camera delivered
		// them.
		try (FileOutputStream fos = new FileOutputStream(pictureFile)) {
			fos.write(data);
		} catch (FileNotFoundException e) {
			Log.d(TAG, "File not found: " + e.getMessage());
		} catch (IOException e) {
			Log.d(TAG, "Error accessing file: " + e.getMessage());
		}
	}




	/**
	 * Minimum seconds between processed frames; 0 lets every frame through the time gate.
	 */
	double interval=0;

	public void setInterval(double segundos)
	{
		interval=segundos;
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {

		//esperar al intervalo seleccionado
		t1 = System.nanoTime();
		// t0 starts at 0, so the first frame always passes; with interval 0.5 and frames about 33
		// ms apart, roughly one frame in 15 gets past this gate.
		double t_dif = (t1 - t0)*1.0 / (1000000000.0);
		if (t_dif < interval)  return;
		// t0 moves even if the next check finds a task still busy, so that frame is dropped and
		// the wait restarts.
		t0 = t1;


		// Procesar el frame en un thread secundario
		// no comenzar el procesado si ya está procesando un frame
		if (procesadoImagen== null || procesadoImagen.getStatus() == AsyncTask.Status.FINISHED) {
			ta = System.nanoTime();


			//FPS de procesado de frames
			t1p = System.nanoTime();
			double t_difp = (t1p - t0p)*1.0 / (1000000000.0);
			t0p=t1p;

			procesadoImagen = new ProcesadoImagen();
			// The status check above ensures a new task starts only after the previous one has
			// finished.
			procesadoImagen.execute(data);
		}
	}

	public static Bitmap getBitmapFromNV21(byte[] data, int width, int height ) {

		// Only the first width*height bytes are read, which in NV21 is the luminance plane; chroma
		// is ignored.
		int               pixelsNumber = width * height;
		int[] colors = new int[pixelsNumber];
		Bitmap bm1;

		for (int pixel=0; pixel< pixelsNumber; pixel++) {
			int grey = data[pixel] & 0xff;
            // Copies the grey level into R, G and B with full alpha, e.g. grey 0x80 gives
            // 0xFF808080.
            colors[pixel] = 0xFF000000 | grey * 0x010101;
        }
        bm1 = Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888);
        return bm1;
    }

	//rotar imagen 90º
	public Bitmap rotate(Bitmap bm1){
		// Builds a height-by-width bitmap where dest(i,j)=src(j,height-1-i), so the bottom source
		// row becomes the left column, a clockwise turn; on any exception the partly filled result
		// is returned.
		int height,width,i,j;

		height=bm1.getHeight();
		width=bm1.getWidth();

		Bitmap bm=Bitmap.createBitmap(height,width,Bitmap.Config.ARGB_8888);

		for (i=0;i<height;i++) {
			for (j=0;j<width;j++) {
				int i1=height-i-1;
				try{
					bm.setPixel(i, j, bm1.getPixel(j, i1));
				}catch (Exception e)
				{
					e.printStackTrace();
					return bm;
				}
			}
		}
		return bm;
	}

	//rotar imagen 90º
	public ImageUInt8 rotate(ImageUInt8 bm1){
		// Same clockwise mapping as the Bitmap version; the new image is height wide and width
		// tall.
		int height,width,i,j;

		height=bm1.getHeight();
		width=bm1.getWidth();

		ImageUInt8 bm=new ImageUInt8(height,width);
		for (i=0;i<height;i++) {
			for (j=0;j<width;j++) {
				int i1=height-i-1;
				try{
					bm.unsafe_set(i, j, bm1.unsafe_get(j, i1));
				}catch (Exception e)
				{
					e.printStackTrace();
					return bm;
				}
			}
		}
		return bm;
	}

	//rotar imagen 90º
	public ImageFloat32 rotate(ImageFloat32 bm1){
		// Same clockwise mapping as the Bitmap version, for float pixels.
		int height,width,i,j;

		height=bm1.getHeight();
		width=bm1.getWidth();

		ImageFloat32 bm=new ImageFloat32(height,width);
		for (i=0;i<height;i++) {
			for (j=0;j<width;j++) {
				int i1=height-i-1;
				try{
					bm.unsafe_set(i, j, bm1.unsafe_get(j, i1));
				}catch (Exception e)
				{
					e.printStackTrace();
					return bm;
				}
			}
		}
		return bm;
	}

	/**
	 * Returns grad[x][y] = {min, max} over the (2*size+1) square window, only at points stepped by
	 * incr; grid points within size of an edge keep {0,255}, and all other entries stay {0,0}.
	 */
	public int[][][] gradient(ImageUInt8 bm1,int size,int incr){
		int height,width,i,j;

		height=bm1.getHeight();
		width=bm1.getWidth();

		int grad[][][]=new int[width][height][2];

		try{

			for (i=0;i<width;i+=incr) {
				for (j = 0; j < height; j+=incr) {
					grad[i][j][0]=0;
					grad[i][j][1]=255;
				}
			}
			// Interior points start at size, so they coincide with the first loop's grid only when
			// size is a multiple of incr; e.g. size 1 and incr 2 fill x=1,3,5 while x=0,2,4 keep
			// {0,255}.
			for (i=size;i<width-size;i+=incr) {
				for (j = size; j < height-size; j+=incr) {
					int minv = bm1.unsafe_get(i, j);
					int maxv = minv;
					for (int hx = -size; hx <= size; hx++) {
						for (int hy = -size; hy <= size; hy++) {
							int v1 = bm1.unsafe_get(i + hx, j + hy);
							if (v1 < minv) minv = v1;
							if (v1 > maxv) maxv = v1;
						}
					}
					grad[i][j][0]=minv;
					grad[i][j][1]=maxv;
				}
			}
		}catch (Exception e)
		{
			e.printStackTrace();
			return grad;
		}

		return grad;
	}


	//diferencia entre dos imagenes
	public ImageUInt8 diferencia(ImageUInt8 img1,ImageUInt8 img2){
		// Output is sized from img1, and each pixel is |img1-img2|, e.g. 200 and 50 give 150; on
		// an exception the image filled so far is returned.
		int height,width,i,j;

		height=img1.getHeight();
		width=img1.getWidth();

		ImageUInt8 dif=new ImageUInt8(width,height);

		for (i=0;i<width;i++) {
			for (j = 0; j < height; j++) {
				int x;
				try {
					x = img1.unsafe_get(i, j);
					int y = img2.unsafe_get(i, j);
					dif.unsafe_set(i, j,Math.abs(x-y));
				}catch (Exception e)
				{
					e.printStackTrace();
					return dif;
				}
			}
		}

		return dif;
	}

	/**
	 * doInBackground runs on a worker thread, and onPostExecute runs afterwards on the UI thread.
	 */
	private class ProcesadoImagen extends AsyncTask<byte[], Void,Integer> {

		private Bitmap bitmap3;




		@Override
        protected Integer doInBackground(byte[]... parm) {
			int n=0;

			tb=System.nanoTime();

			procesado_fase1(parm[0]);

			tc=System.nanoTime();

			// The result is always 0; onPostExecute does not read it.
			return n;
		}

		@Override
		protected void onPostExecute(Integer cambios) {
			long taux,difda,difba,difcb,difdc,diftot;

			procesado_fase2();

			taux=System.nanoTime();
			// Because td is the end of the previous task, difda is the gap between tasks; on the
			// first run td is 0, so difda and diftot are huge.
			difda=(ta-td);
			difba=(tb-ta);
			difcb=(tc-tb);
			difdc=(taux-tc);
			diftot=(taux-td);
			td=taux;

			Log.i(TAG, "DIF tot="+diftot*1.0/1000000000+" da:"+difda*1.0/1000000000+" ab:"+difba*1.0/1000000000+" bc:"+difcb*1.0/1000000000+" cd:"+difdc*1.0/1000000000);
		}
	};

	public void procesado_fase1(byte data[])
	{
		Log.i(TAG,"procesado fase1");
	}


	public void procesado_fase2()
	{
		Log.i(TAG,"procesado fase2");
	}

	public Camera getCamera()
	{
		return mCamera;
	}

	public CameraPreview getCameraPreview()
	{
		return mPreview;
	}

	/**
	 * Tone length in ms; at 8000 Hz, 300 ms gives 2400 samples and a 4800-byte buffer.
	 */
	private int duration = 300;
	private int sampleRate = 8000;

	private int numSamples = duration * sampleRate / 1000;
	private double[] sample=new double[numSamples];
	private byte generatedSnd[] = new byte[numSamples*2];

	Handler handler = new Handler();

	/**
	 * Peak amplitude as a fraction of full scale; 0.1 gives a peak near 3277, and values above 1
	 * would overflow the short conversion.
	 */
	double volumen=0.1;

	boolean bloquear_exposicion=false;

	void genTone(double freqOfTone){

		//fade out
        double volumen1;

        Log.i("SONIDO","volumen:"+volumen);

		// Recomputed because setSoundDuration only changes duration and leaves the field
		// initializers' values stale.
		numSamples = duration * sampleRate / 1000;

		//si la duracion del sonido a cambiado
        if (sample.length!=numSamples)
        {
            sample=new double[numSamples];
            generatedSnd = new byte[numSamples*2];
        }

		//generar tono
        for (int i=0; i<numSamples; i++) {
            // Linear fade-out: the gain falls from almost volumen to 0 at the last sample; with
            // 2400 samples, i=1199 gives half volumen.
            volumen1=volumen*(1-(i+1)*1.0/numSamples);
            // sampleRate/freqOfTone is the number of samples per cycle, e.g. 1000 Hz at 8000 Hz
            // repeats every 8 samples.
            sample[i] = Math.sin(2 * Math.PI * i /(sampleRate/freqOfTone))*volumen1;
        }

		//convert to 16 bit pcm sound array
		//assumes the sample buffer is normalised.
		int idx = 0;
		for (final double dVal : sample)
		{
			// scale to maximum amplitude
			final short val = (short) ((dVal *32767));
			// in 16 bit wav PCM, first byte is the low order byte
			generatedSnd[idx++] = (byte) (val & 0x00ff);
			generatedSnd[idx++] = (byte) ((val & 0xff00) >>> 8);
		}
	}

	void playSound(double freqOfTone){


		// The buffer must be rebuilt before the track is created, since its length sets the
		// track's buffer size.
		genTone(freqOfTone);
		// release the previous audio track before creating a new one
		if (audioTrack != null) {
			audioTrack.stop();
			// Stopping here cuts off a tone that is still playing.
			audioTrack.release();
		}
		audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
				sampleRate,
				AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, generatedSnd.length,
				AudioTrack.MODE_STATIC);

		// A MODE_STATIC track plays only the data written before play().
		audioTrack.write(generatedSnd, 0, generatedSnd.length);


			audioTrack.play();
	}

	public boolean onKeyUp(int keyCode, KeyEvent event) {
		Log.i(TAG,"Tecla soltada:"+keyCode);
		boolean consume;
		switch (keyCode) {
			// D is consumed with no action, on both key down and key up; other keys get the
			// Activity's default handling.
			case KeyEvent.KEYCODE_D:
				consume=true;break;
			default:
				consume = super.onKeyUp(keyCode, event);
		}
		return consume;
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		Log.i(TAG,"Tecla apretada:"+keyCode);
		boolean consume;
		switch (keyCode) {
			case KeyEvent.KEYCODE_D:
				consume=true;break;
			default:
				consume = super.onKeyDown(keyCode, event);
		}
		return consume;
	}

	void bloquearExposicion(boolean bloquear)
	{
		// The flag is always stored, so onResume can reapply it to the next camera.
		bloquear_exposicion=bloquear;
		// Without an open camera the lock is only kept; onResume applies it to the next camera.
		if (getCamera() == null) return;
		// Lock changes take effect only through this read-modify-write round trip on the
		// parameters.
		Camera.Parameters mPreviewParams = getCamera().getParameters();
		mPreviewParams.setAutoExposureLock(bloquear);
		getCamera().setParameters(mPreviewParams);
	}

	//cambiar el volumen del sonido
	public void setVolumen(double volumen)
	{
		this.volumen=volumen;
	}

	//cambiar la duracion del sonido
	public void setSoundDuration(int duration_ms) {

		// The buffers are resized on the next genTone call, not here.
		duration = duration_ms;
		Log.i("SONIDO", "Duracion en ms: " + duration);
	}
}
