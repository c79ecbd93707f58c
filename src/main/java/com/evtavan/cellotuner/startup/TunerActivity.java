package com.evtavan.cellotuner.startup;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.view.View;

import app.privacy.PrivacyDialog;
import app.privacy.QuitDialog;
import app.tone.AudioConfig;
import app.tone.ToneGenerator;
import app.user.UserApi;
import app.user.UserManager;
import app.util.KeyValueStore;

import be.tarsos.dsp.pitch.PitchDetectionResult;
import be.tarsos.dsp.pitch.Yin;

import com.evtavan.cellotuner.R;
import com.evtavan.cellotuner.tuner.play.FragmentAutoMode;

/**
 * Launcher: shows the tuner, asks for consent, feeds it the microphone's pitch and plays the
 * reference tones.
 */
public class TunerActivity extends Activity implements FreezeListener, FragmentAutoMode.PlayListener,
		PrivacyDialog.AgreeListener, QuitDialog.QuitListener
{
	private static final String KEY_PRIVACY_AGREED = "privacy_agreed";

	private static final int BUFFER_SIZE = 2048;

	private FragmentAutoMode tuner;

	private final ToneGenerator toneGenerator = new ToneGenerator();

	private volatile Thread listener;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tuner);
		tuner = findViewById(R.id.tuner);
		tuner.setFrozenListener(this);
		tuner.setPlayListener(this);
		UserManager.getInstance().ensureFirstTime();
		if (!KeyValueStore.getInstance().getBoolean(KEY_PRIVACY_AGREED, false))
		{
			// Posted so that the popup finds the tuner attached to its window.
			tuner.post(() -> new PrivacyDialog(this, tuner).show(this));
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		tuner.reloadReference();
		tuner.refresh();
		tuner.restart();
		listenIfPermitted();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		listener = null;
		toneGenerator.stop();
		tuner.setPlayStatus(false);
		tuner.stopTimer();
	}

	@Override
	public void onAgree(View v)
	{
		KeyValueStore.getInstance().putBoolean(KEY_PRIVACY_AGREED, true);
	}

	@Override
	public void onRefuse(View v)
	{
		new QuitDialog(this, tuner).show(this);
	}

	@Override
	public void onQuit(View v)
	{
		finish();
	}

	@Override
	public boolean checkFrozen()
	{
		UserApi user = UserManager.getInstance();
		boolean frozen = user.isTrialExpired() && !user.isPaid();
		tuner.setPayTipsVisible(frozen);
		return frozen;
	}

	@Override
	public void onTick()
	{
		checkFrozen();
	}

	@Override
	public void requestPermission()
	{
		requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, 1);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		listenIfPermitted();
	}

	@Override
	public void onFrequencyChanged(float frequency)
	{
		toneGenerator.stop();
		toneGenerator.play(frequency);
		tuner.setPlayStatus(true);
	}

	private void listenIfPermitted()
	{
		boolean granted = checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
		tuner.setPermissionTipsVisible(!granted);
		if (granted && listener == null)
		{
			listener = new Thread(this::listen, "microphone");
			listener.start();
		}
	}

	/**
	 * Reads the microphone until onPause clears the listener, detecting the pitch of each buffer.
	 */
	private void listen()
	{
		int sampleRate = AudioConfig.getSampleRate();
		AudioRecord record = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, AudioFormat.CHANNEL_IN_MONO,
				AudioFormat.ENCODING_PCM_16BIT, Math.max(AudioRecord.getMinBufferSize(sampleRate,
						AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), BUFFER_SIZE * 2));
		Yin yin = new Yin(sampleRate, BUFFER_SIZE);
		short[] pcm = new short[BUFFER_SIZE];
		float[] samples = new float[BUFFER_SIZE];
		record.startRecording();
		while (listener == Thread.currentThread())
		{
			if (record.read(pcm, 0, BUFFER_SIZE) < BUFFER_SIZE)
			{
				continue;
			}
			for (int i = 0; i < BUFFER_SIZE; i++)
			{
				samples[i] = pcm[i] / 32768f;
			}
			PitchDetectionResult result = yin.getPitch(samples);
			if (!tuner.isTipVisible())
			{
				tuner.onPitchDetected(result.getPitch(), result.getProbability());
			}
		}
		record.stop();
		record.release();
	}
}
