package com.evtavan.cellotuner.startup;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.tone.AudioConfig;

import com.evtavan.cellotuner.R;

import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Starts the app in Robolectric, which stands in for the device; an AudioRecord source stands in
 * for the microphone and hears a sine of -Dtone Hz. Agrees to the consent and grants the
 * permission as a user would, then prints what the tuner shows and saves target/tuner.png.
 * The README's start command runs it; the test run does not.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TunerRun
{
	private static volatile float tone;

	@Test
	public void run() throws Exception
	{
		hear(Float.parseFloat(System.getProperty("tone", "220")));
		ActivityController<TunerActivity> controller = Robolectric.buildActivity(TunerActivity.class).setup();
		TunerActivity activity = controller.get();
		popupView(R.id.media_more_ok).performClick();
		grantPermission(activity);
		waitFor(2000);
		System.out.println("tone " + tone + " Hz: key " + text(activity, R.id.key) + ", " + text(activity, R.id.frequency)
				+ ", pay tip " + activity.findViewById(R.id.pay_tips).isShown()
				+ ", permission tip " + activity.findViewById(R.id.permission_tips).isShown());
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/tuner.png"))
		{
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: target/tuner.png");
		controller.pause();
	}

	/**
	 * The microphone hears a sine of this frequency from now on, read at the real pace.
	 */
	static void hear(float frequency)
	{
		tone = frequency;
		ShadowAudioRecord.AudioRecordSource source = new ShadowAudioRecord.AudioRecordSource()
		{
			private double phase;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean isBlocking)
			{
				for (int i = 0; i < size; i++)
				{
					phase += 2 * Math.PI * tone / AudioConfig.getSampleRate();
					data[offset + i] = (short) (Math.sin(phase) * 16000);
				}
				try
				{
					Thread.sleep(size * 1000L / AudioConfig.getSampleRate());
				}
				catch (InterruptedException e)
				{
					Thread.currentThread().interrupt();
				}
				return size;
			}
		};
		ShadowAudioRecord.setSourceProvider(record -> source);
	}

	/**
	 * Lets the given real time pass while the main looper runs what the tuner posts.
	 */
	static void waitFor(long millis) throws InterruptedException
	{
		for (long waited = 0; waited < millis; waited += 50)
		{
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	static PopupWindow popup()
	{
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
	}

	static View popupView(int id)
	{
		return popup().getContentView().findViewById(id);
	}

	static String text(TunerActivity activity, int id)
	{
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Taps the permission tip and allows the request.
	 */
	static void grantPermission(TunerActivity activity)
	{
		activity.findViewById(R.id.permission_tips).performClick();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_GRANTED });
	}
}
