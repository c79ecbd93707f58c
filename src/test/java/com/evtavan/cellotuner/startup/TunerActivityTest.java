package com.evtavan.cellotuner.startup;

import static com.evtavan.cellotuner.startup.TunerRun.hear;
import static com.evtavan.cellotuner.startup.TunerRun.popup;
import static com.evtavan.cellotuner.startup.TunerRun.popupView;
import static com.evtavan.cellotuner.startup.TunerRun.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.Gallery;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.user.SettingsStore;
import app.user.UserManager;
import app.util.thread.BackgroundExecutor;

import com.evtavan.cellotuner.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioTrack;

@RunWith(RobolectricTestRunner.class)
public class TunerActivityTest
{
	private ActivityController<TunerActivity> controller;

	private TunerActivity activity;

	private void start(boolean permitted)
	{
		if (permitted)
		{
			shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
		}
		controller = Robolectric.buildActivity(TunerActivity.class).setup();
		activity = controller.get();
	}

	@After
	public void stop()
	{
		controller.pause();
	}

	private String text(int id)
	{
		return TunerRun.text(activity, id);
	}

	private boolean shown(int id)
	{
		return activity.findViewById(id).isShown();
	}

	@Test
	public void startShowsTheTunerAndRecordsFirstUse()
	{
		hear(0);
		start(true);
		assertEquals("C G D A", text(R.id.yinfu4) + " " + text(R.id.yinfu3) + " " + text(R.id.yinfu2) + " " + text(R.id.yinfu1));
		Gallery gallery = activity.findViewById(R.id.gallery);
		assertEquals("自动", gallery.getSelectedItem());
		assertEquals("4弦", gallery.getAdapter().getItem(16004));
		assertTrue(shown(R.id.turner_degree));
		assertTrue(popup().isShowing());
		assertNotEquals(0L, SettingsStore.getInstance().getFirstTime());
	}

	@Test
	public void agreedConsentIsNotAskedAgain()
	{
		hear(0);
		start(true);
		PopupWindow privacy = popup();
		popupView(R.id.media_more_ok).performClick();
		stop();
		start(true);
		assertSame(privacy, popup());
	}

	@Test
	public void refusingAsksAgainAndQuitCloses()
	{
		hear(0);
		start(true);
		PopupWindow privacy = popup();
		popupView(R.id.media_more_cancel).performClick();
		assertNotSame(privacy, popup());
		assertTrue(((TextView) popupView(R.id.privacy_tips)).getText().toString().contains("无法使用"));
		popupView(R.id.media_more_cancel).performClick();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void agreeingInTheQuitDialogGoesOn()
	{
		hear(0);
		start(true);
		popupView(R.id.media_more_cancel).performClick();
		PopupWindow quit = popup();
		popupView(R.id.media_more_ok).performClick();
		assertFalse(activity.isFinishing());
		stop();
		start(true);
		assertSame(quit, popup());
	}

	@Test
	public void agreementTitlesOpenTheirPages()
	{
		hear(0);
		start(true);
		TextView tips = (TextView) popupView(R.id.privacy_tips);
		Spanned text = (Spanned) tips.getText();
		ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
		assertEquals(2, spans.length);
		for (ClickableSpan span : spans)
		{
			span.onClick(tips);
			Intent intent = shadowOf(activity).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, intent.getAction());
			assertTrue(intent.getData().toString().endsWith(".html"));
		}
	}

	@Test
	public void autoModeShowsTheNearestStringAndHowFarItIs() throws InterruptedException
	{
		hear(220);
		start(true);
		waitFor(1000);
		assertEquals("1弦 正好", text(R.id.key) + " " + text(R.id.frequency));
		hear(207);
		waitFor(1000);
		assertEquals("1弦 低了", text(R.id.key) + " " + text(R.id.frequency));
		hear(150);
		waitFor(1000);
		assertEquals("2弦 高了", text(R.id.key) + " " + text(R.id.frequency));
	}

	@Test
	public void stringModeMeasuresAgainstTheChosenString() throws InterruptedException
	{
		hear(220);
		start(true);
		((Gallery) activity.findViewById(R.id.gallery)).setSelection(16004);
		waitFor(1000);
		assertEquals("4弦 高了", text(R.id.key) + " " + text(R.id.frequency));
	}

	@Test
	public void noteButtonPlaysItsToneUntilPause() throws InterruptedException
	{
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		List<Integer> written = new ArrayList<Integer>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			tracks.add(track);
			written.add(data.length);
		});
		hear(207);
		start(true);
		activity.findViewById(R.id.yinfu1).performClick();
		waitFor(1000);
		assertEquals(1, tracks.size());
		assertEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
		// A whole period of the listener's 110 Hz, two bytes a sample.
		assertEquals(2 * Math.round(44100 / 110.0), (long) written.get(0));
		assertEquals("1弦 正好", text(R.id.key) + " " + text(R.id.frequency));
		stop();
		assertNotEquals(AudioTrack.PLAYSTATE_PLAYING, tracks.get(0).getPlayState());
	}

	@Test
	public void aToneStillQueuedIsDroppedByTheNextTapOrAPause() throws InterruptedException
	{
		List<AudioTrack> tracks = new ArrayList<AudioTrack>();
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> tracks.add(track));
		hear(207);
		start(true);
		CountDownLatch busy = holdBackground();
		activity.findViewById(R.id.yinfu1).performClick();
		activity.findViewById(R.id.yinfu2).performClick();
		busy.countDown();
		waitFor(500);
		assertEquals(1, tracks.stream().filter(t -> t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING).count());
		busy = holdBackground();
		activity.findViewById(R.id.yinfu3).performClick();
		stop();
		busy.countDown();
		waitFor(500);
		assertEquals(0, tracks.stream().filter(t -> t.getPlayState() == AudioTrack.PLAYSTATE_PLAYING).count());
	}

	/**
	 * Keeps the tone's background thread busy until the latch is counted down.
	 */
	private static CountDownLatch holdBackground()
	{
		CountDownLatch latch = new CountDownLatch(1);
		BackgroundExecutor.getInstance().execute(() -> {
			try
			{
				latch.await();
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
			}
		});
		return latch;
	}

	@Test
	public void expiredTrialLocksUntilPaid() throws InterruptedException
	{
		UserManager.getInstance().setFirstTime(System.currentTimeMillis() - 25 * 3600000L);
		hear(0);
		start(true);
		waitFor(500);
		assertTrue(shown(R.id.pay_tips));
		hear(220);
		activity.findViewById(R.id.yinfu1).performClick();
		waitFor(500);
		assertEquals("", text(R.id.key));
		UserManager.getInstance().markPaid();
		activity.findViewById(R.id.pay_tips).performClick();
		waitFor(500);
		assertFalse(shown(R.id.pay_tips));
		assertEquals("1弦", text(R.id.key));
	}

	@Test
	public void permissionTipShowsUntilGranted() throws InterruptedException
	{
		hear(220);
		start(false);
		assertTrue(shown(R.id.permission_tips));
		assertFalse(shown(R.id.tuner_bottom_panel));
		activity.findViewById(R.id.permission_tips).performClick();
		assertArrayEquals(new String[] { Manifest.permission.RECORD_AUDIO },
				shadowOf(activity).getLastRequestedPermission().requestedPermissions);
		activity.onRequestPermissionsResult(1, new String[] { Manifest.permission.RECORD_AUDIO },
				new int[] { PackageManager.PERMISSION_DENIED });
		waitFor(500);
		assertTrue(shown(R.id.permission_tips));
		assertEquals("", text(R.id.key));
		TunerRun.grantPermission(activity);
		waitFor(1000);
		assertTrue(shown(R.id.tuner_bottom_panel));
		assertEquals("1弦", text(R.id.key));
	}

	@Test
	public void changedReferencePitchIsTakenOnResume() throws InterruptedException
	{
		hear(207.5f);
		start(true);
		waitFor(1000);
		assertEquals("低了", text(R.id.frequency));
		UserManager.getInstance().setStandHz(415);
		controller.pause().resume();
		waitFor(1000);
		assertEquals("正好", text(R.id.frequency));
	}
}
