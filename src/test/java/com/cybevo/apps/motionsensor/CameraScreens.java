package com.cybevo.apps.motionsensor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.widget.ImageView;

import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.Arrays;
import java.util.List;

/** Starts the camera screens from their launcher entries and feeds them NV21 frames. */
abstract class CameraScreens {

	@Before
	public void runTasksInPlace() {
		// AsyncTasks run at once on the calling thread, so a fed frame is fully handled before
		// feed returns.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** The launcher entries of the app's manifest. */
	static List<ResolveInfo> launcherEntries() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		return RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
	}

	/** Starts the screen from its launcher entry, then creates its preview surface. */
	static <T extends CameraActivity> ActivityController<T> launch(Class<T> screen) {
		// Starting through the manifest's launcher entry also checks the screen is declared there;
		// a screen with none fails the test.
		for (ResolveInfo entry : launcherEntries()) {
			if (entry.activityInfo.name.equals(screen.getName())) {
				Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
						.setClassName(entry.activityInfo.packageName, entry.activityInfo.name);
				ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
				createSurface(controller.get());
				return controller;
			}
		}
		throw new AssertionError("no launcher entry for " + screen);
	}

	/** Robolectric does not fire the SurfaceHolder callbacks by itself. */
	static void createSurface(CameraActivity screen) {
		// The callbacks are copied first, as surfaceCreated may add or remove callbacks on the
		// same holder.
		ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) shadowOf(screen.getCameraPreview())).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback callback : holder.getCallbacks().toArray(new SurfaceHolder.Callback[0])) {
			callback.surfaceCreated(holder);
		}
	}

	static Camera.Size previewSize(CameraActivity screen) {
		return screen.getCamera().getParameters().getPreviewSize();
	}

	/** An NV21 frame of the preview size whose luminance is grey(x, y). */
	static byte[] frame(CameraActivity screen, Grey grey) {
		Camera.Size size = previewSize(screen);
		// NV21 holds width x height luminance bytes and half as many chroma bytes: 115200 bytes
		// for 320 x 240.
		byte[] data = new byte[size.width * size.height * 3 / 2];
		// Chroma 128 is neutral, so the frame has no colour.
		Arrays.fill(data, (byte) 128);
		for (int y = 0; y < size.height; y++) {
			for (int x = 0; x < size.width; x++) {
				// The cast keeps the low 8 bits; greys 128 to 255 become negative bytes that the
				// screen reads back unsigned.
				data[y * size.width + x] = (byte) grey.at(x, y);
			}
		}
		return data;
	}

	/** Hands the frame to the screen through the camera's preview callback and lets it finish. */
	static void feed(CameraActivity screen, byte[] data) {
		shadowOf(screen.getCamera()).invokePreviewCallback(data);
		// Runs the view updates the frame posted to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The bitmap that imagen1 shows. */
	static Bitmap shown(Activity screen) {
		return ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.imagen1)).getDrawable()).getBitmap();
	}

	interface Grey {
		int at(int x, int y);
	}
}
