/*
 * Drives a tuner screen whose needle, labels and string buttons follow a detected pitch. Readings
 * enter through onPitchDetected, which filters them and posts the frequency into targetFrequency
 * on the UI thread. A Timer ticking every refreshPeriod ms posts updateNeedle, which asks
 * PitchTable for the nearest note and picks a string to compare against: the closest instrument
 * key in slot 0, otherwise the selected string. It then sets the labels and animates the needle.
 * Note buttons push a chosen note through the same path via selectNote.
 */
package com.evtavan.cellotuner.tuner.play;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.TextView;

import app.user.UserManager;
import core.base.app.utils.UiUtils;

import com.evtavan.cellotuner.R;
import com.evtavan.cellotuner.startup.FreezeListener;
import com.evtavan.cellotuner.tuner.TunerModeAdapter;
import com.evtavan.cellotuner.tuner.TunerModeGallery;
import com.evtavan.cellotuner.tuner.instrument.InstrumentGroups;
import com.evtavan.cellotuner.tuner.pitch.PitchTable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class FragmentAutoMode extends FrameLayout
{
	private float referenceFrequency = 440.0f;

	private TextView frequencyText;

	private TextView  keyText;

	/**
	 * Index into the tone library's groups, read from the user's tuner mode; it is also the key of
	 * keysCache.
	 */
	private int groupIndex;

	private View degreeNeedle;

	/**
	 * 0 means auto mode; 1 to 4 select a string, read as list index offset-1.
	 */
	private int galleryOffset = 0;
	
	/**
	 * Start angle of the next needle animation. Only updateNeedle stores the angle it rotates to.
	 */
	private float lastAngle = 0;
	
	private TextView noteButton1,noteButton2,noteButton3,noteButton4;
	
	private FreezeListener frozenListener;

	private int rightColor, wrongColor;
	
	private TextView payTipsView;
	
	private View bottomPanel;
	
	private TextView permissionTipsView;
	
	private int refreshPeriod;
	
	private float sensitivity = 0.5f;
	
	private float tolerance = 120.0f;
	
	private boolean playing = false;
	
	/**
	 * Note chosen with a button. While playing, only readings nearest to it are accepted.
	 */
	private String  currentNote = null;
	
	private PlayListener playListener = null;
	
	public interface PlayListener
	{
		void onFrequencyChanged(float frequency);
	}

	/**
	 * Normalized key names per group index. A group's entry is built once and is not rebuilt by
	 * this class.
	 */
	private HashMap<Integer, List<String>> keysCache = new HashMap<Integer, List<String>>();
	
	/**
	 * Half the note's frequency goes to the play listener. currentNote is set before
	 * onPitchDetected so that, while playing, its filter compares against this same note. The
	 * volume of Integer.MAX_VALUE always passes the sensitivity check.
	 */
	private void selectNote(String note)
	{
		float freq = PitchTable.getInstance().frequencyOf(note, referenceFrequency);
		if(playListener != null)
		{
			playListener.onFrequencyChanged(freq/2);
		}
		currentNote = note;
		onPitchDetected(freq,Integer.MAX_VALUE);
	}
	
	private void rotateNeedle(float angle, int duration)
	{
		// Rotates about the bottom centre of the needle view, starting from lastAngle. Fill-after
		// keeps the needle at the end angle until the next animation.
		RotateAnimation animation = new	RotateAnimation(lastAngle, angle,Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 1.0f);
				animation.setDuration(duration);
				animation.setFillAfter(true);
				degreeNeedle.clearAnimation();
				degreeNeedle.startAnimation(animation);
	}
	
	private void postToUi(Runnable r)
	{
		post(r);
 	}
	
	private Context getActivity()
	{
		return this.getContext();
	}
	
	private List<String> getCurrentInstrumentKeys()
	{
		int selectedGroup = getGroupIndex();
		if (keysCache.containsKey(selectedGroup))
			return keysCache.get(selectedGroup);
		InstrumentGroups tunerGroups = UserManager.getInstance().getToneLibrary();
		List<Pair<String, String>> data = tunerGroups.groups.get(selectedGroup).second;
		List<String> origins = new ArrayList<String>();
		for (int i = 0; data != null && i < data.size(); i++)
		{
			origins.add(PitchTable.getInstance().normalize(data.get(i).second));
		}
		keysCache.put(selectedGroup, origins);
		return origins;
	}
	
	private String getCurrentSelectKey()
	{
		InstrumentGroups tunerGroups = UserManager.getInstance().getToneLibrary();
		int selectedGroup = getGroupIndex();
		// Gallery offsets 1 to 4 map to string indices 0 to 3; offset 0 also reads index 0.
		int selectedString = Math.max(getGalleryOffset() - 1, 0);
		// When any single entries exist, the single at the group index is returned regardless of
		// the selected string.
		if (tunerGroups.singles.size() > 0)
		{
			return tunerGroups.singles.get(selectedGroup).second;
		}
		if (selectedGroup < tunerGroups.groups.size())
		{
			if (selectedString < tunerGroups.groups.get(selectedGroup).second.size())
			{
				return tunerGroups.groups.get(selectedGroup).second.get(selectedString).second;
			}
		}
		return null;
	}
	
	private int getScreenWidth()
	{
		try
		{
			WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
			DisplayMetrics outMetrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(outMetrics);
			return outMetrics.widthPixels;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return 0;
	}
	
	private float lastFrequency = 0.0f;

	private void updateNeedle(float frequency)
	{
		if(keyText == null)
			return;
		// The timer repeats an unchanged targetFrequency every tick, and this check skips
		// re-animating it. A gallery change clears lastFrequency so that it is drawn.
		if (lastFrequency == frequency)
			return;
		lastFrequency = frequency;
		// Copied because the auto-mode sort below would otherwise reorder the cached list.
		List<String> keys = new ArrayList<String>(getCurrentInstrumentKeys());
		Pair<String, Float> target = PitchTable.getInstance().nearestNote(frequency, referenceFrequency);
		float offset = target.second;
		boolean isAutoMode = getGalleryOffset() == 0;
		if (isAutoMode)
		{
			// Sorts keys by semitone distance to the detected note, so keys.get(0) is the string
			// closest in pitch. Collections.sort is stable, so tied keys keep their list order.
			Collections.sort(keys, new Comparator<String>()
			{
				public int compare(String s1, String s2)
				{
					int d1 = PitchTable.getInstance().distance(s1, target.first);
					int d2 = PitchTable.getInstance().distance(s2, target.first);
					if (d1 > d2)
						return 1;
					else if (d1 < d2)
						return -1;
					return 0;
				}
			});
			// 1-based string position, or -1 if the key is absent, which selects the fallback
			// label.
			int pos = positionOf(keys.get(0));
			if (pos > 0)
			{
				keyText.setText(pos + "弦");
			}
			else
			{
				keyText.setText("未知");
			}
			// If the closest string is not the detected note itself, the needle is pinned to full
			// deflection on that string's side: offset ±90, which is angle 100 or -150.
			if (!TextUtils.equals(keys.get(0), target.first))
			{
				if (frequency > PitchTable.getInstance().frequencyOf(keys.get(0), referenceFrequency))
				{
					offset = 90;
				}
				else
				{
					offset = -90;
				}
			}
		}
		else
		{
			// Manual mode compares against the string picked in the gallery. A null key never
			// equals target.first, and frequencyOf treats it as index 0.
			String key = PitchTable.getInstance().normalize(getCurrentSelectKey());
			if (!TextUtils.equals(key, target.first))
			{
				if (frequency > PitchTable.getInstance().frequencyOf(key, referenceFrequency))
				{
					offset = 90;
				}
				else
				{
					offset = -90;
				}
				keyText.setText(getGalleryOffset() + "弦");
			}
			
			keyText.setText(getGalleryOffset() + "弦");
		}

		// The in-tune band is angle [-50, 0], which is offset [-18, 18]; offset 18 gives
		// 108·250/180−150 = 0. E.g. offset 34.4 gives angle 22.8, landing on the sharp-side label
		// in wrongColor.
		float angle = angleFor(offset);
		if (angle > 0)
		{
			frequencyText.setText("高了");
			frequencyText.setTextColor(wrongColor);
		}
		else if (angle < -50)
		{
			frequencyText.setText("低了");
			frequencyText.setTextColor(wrongColor);
		}
		else
		{
			frequencyText.setText("正好");
			frequencyText.setTextColor(rightColor);
		}
		// Moves within the in-tune band take 300 ms, and entering it from outside takes 200 ms.
		// Any other move takes refreshPeriod clamped to [300, 800] ms. A lastAngle of exactly 0 or
		// -50, including the initial 0, takes the last branch.
		if (lastAngle < 0 && lastAngle > -50)
		{
			if (angle < 0 && angle > -50)
			{
				rotateNeedle(angle, 300);
			}
			else
			{
				rotateNeedle(angle, Math.min(800, Math.max(refreshPeriod, 300)));
			}
		}
		else if (lastAngle > 0 || lastAngle < -50)
		{
			if (angle < 0 && angle > -50)
			{
				rotateNeedle(angle, 200);
			}
			else
			{
				rotateNeedle(angle, Math.min(800, Math.max(refreshPeriod, 300)));
			}
		}
		else
		{
			rotateNeedle(angle, Math.min(800, Math.max(refreshPeriod, 300)));
		}
		lastAngle = angle;
	}

	// Maps an offset in [-90, 90] to a needle angle in [-150, 100].
	private float angleFor(float offset)
	{
		// Offset 0 gives 90·250/180 − 150 = −25, the angle bindViews parks the needle at.
		return (offset + 90) * 250 / 180 - 150;
	}

	private String stripOctave(String name)
	{
		if(TextUtils.isEmpty(name))
			return name;
		// Only a trailing "3" is removed, e.g. "c3" becomes "c"; other octave digits stay.
		if (name.endsWith("3"))
		{
			return name.substring(0, name.length() - 1);
		}
		else
		{
			return name;
		}
	}

	private int positionOf(String note)
	{
		List<String> keys = getCurrentInstrumentKeys();
		int pos = -1;
		for (int i = 0; i < keys.size(); i++)
		{
			if (TextUtils.equals(note, keys.get(i)))
			{
				pos = i + 1;
				break;
			}
		}
		return pos;
	}

	private void loadGroupIndex()
	{
		groupIndex = UserManager.getInstance().getTunerMode();
	}

	private void setupGallery()
	{
		InstrumentGroups instrument =  UserManager.getInstance().getToneLibrary();
		List<Pair<String, String>> data = instrument.groups.get(groupIndex).second;
		ArrayList<String> titles = new ArrayList<String>();
		titles.add("自动");
		for (int i = 0; i < data.size(); i++)
		{
			titles.add(data.get(i).first);
		}
		TunerModeGallery modeWheel = findViewById(R.id.gallery);
		TunerModeAdapter adapter = new TunerModeAdapter(getActivity());
		adapter.setItems(titles);
		modeWheel.setAdapter(adapter);
		modeWheel.setScreenWidth(getScreenWidth());
		// 16000 % 5 is 0, so the initial selection maps to galleryOffset 0, which is auto mode.
		modeWheel.setSelection(16000);
		modeWheel.setSpacing(UiUtils.dpToPx(12.0f));
		modeWheel.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			{
				if(frozenListener != null)
				{
					frozenListener.checkFrozen();
				}
				// The modulus assumes five titles, auto plus four strings; e.g. position 16002
				// gives offset 2, which is string index 1.
				galleryOffset = position % 5;
				// Clearing lastFrequency defeats updateNeedle's unchanged-frequency check, so the
				// needle redraws for the new string.
				lastFrequency = 0.0f;

				if (targetFrequency > 0)
				{
					updateNeedle(targetFrequency);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0)
			{
				// do nothing
			}
		});
	}
	
	private void loadSettings()
	{
		int avgRefreshPeriod = UserManager.getInstance().getSampleDuration();
		// A sample duration of 1000 becomes 800, and 20 becomes 50. Sensitivity and tolerance are
		// then taken from that period over the 50–800 range.
		refreshPeriod = Math.max(Math.min(avgRefreshPeriod, 800), 50);
		
		sensitivity = UiUtils.mapRange(refreshPeriod, 50.0f, 800.0f, 0.5f, 0.9f);
		tolerance   = UiUtils.mapRange(refreshPeriod, 50.0f, 800.0f, 10.0f, 20.0f);
	}

	private void loadReferenceFrequency()
	{
		referenceFrequency = UserManager.getInstance().getStandHz();
	}

	public FragmentAutoMode(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(LayoutInflater.from(context));
	}

	private float targetFrequency = 0.0f;

	private Timer timer;

	private TimerTask timerTask;


	private void startTimer()
	{
		if (timer == null)
		{
			// Kept if present. restart and stopTimer null it after cancel, because a cancelled
			// java.util.Timer rejects new tasks.
			timer = new Timer();
		}

		timerTask = new TimerTask()
		{
			@Override
			public void run()
			{
				// Runs on the Timer thread, so the work is posted to the view's UI thread, where
				// targetFrequency is also written.
				postToUi(new Runnable()
				{
					@Override
					public void run()
					{
						if (targetFrequency > 0)
						{
							updateNeedle(targetFrequency);
						}
						
						// Ticks reach the freeze listener only while neither tip view is visible.
						if(frozenListener != null && !isTipVisible())
						{
							frozenListener.onTick();
						}
					}
				});
			}
		};
		// purge drops cancelled tasks from the queue. Scheduling starts at once and repeats every
		// refreshPeriod ms.
		timer.purge();
		timer.scheduleAtFixedRate(timerTask, 0, refreshPeriod);
	}

	private void bindViews()
	{
		frequencyText = findViewById(R.id.frequency);
		keyText = findViewById(R.id.key);
		degreeNeedle = findViewById(R.id.turner_degree);
		rotateNeedle(-5.0f, 0);
		payTipsView = findViewById(R.id.pay_tips);
		payTipsView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(frozenListener != null)
				{
					frozenListener.checkFrozen();
				}
			}
		});
		bottomPanel = findViewById(R.id.tuner_bottom_panel);
		permissionTipsView = findViewById(R.id.permission_tips);
		permissionTipsView.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(frozenListener != null)
				{
					frozenListener.requestPermission();
				}
			}
		});
		noteButton1 = findViewById(R.id.yinfu1);
		noteButton2 = findViewById(R.id.yinfu2);
		noteButton3 = findViewById(R.id.yinfu3);
		noteButton4 = findViewById(R.id.yinfu4);
		
		noteButton1.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// A checkFrozen result of true swallows the click. Otherwise the tag holds the raw
				// key name, which is normalized before selection.
				boolean wasFrozen = false;
				if(frozenListener != null)
				{
					wasFrozen = frozenListener.checkFrozen();
				}
				
				if(wasFrozen)
				{
		    		return;
				}
				
				String targetNote = PitchTable.getInstance().normalize(noteButton1.getTag().toString());
				selectNote(targetNote);
			}
		});
		
		noteButton2.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean wasFrozen = false;
				if(frozenListener != null)
				{
					wasFrozen = frozenListener.checkFrozen();
				}
				
				if(wasFrozen)
				{
		    		return;
				}
				
				String targetNote = PitchTable.getInstance().normalize(noteButton2.getTag().toString());
				selectNote(targetNote);
			}
		});
		
		noteButton3.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean wasFrozen = false;
				if(frozenListener != null)
				{
					wasFrozen = frozenListener.checkFrozen();
				}
				
				if(wasFrozen)
				{
		    		return;
				}
				
				String targetNote = PitchTable.getInstance().normalize(noteButton3.getTag().toString());
				selectNote(targetNote);
			}
		});
		
		noteButton4.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				boolean wasFrozen = false;
				if(frozenListener != null)
				{
					wasFrozen = frozenListener.checkFrozen();
				}
				
				if(wasFrozen)
				{
		    		return;
				}
				
				String targetNote = PitchTable.getInstance().normalize(noteButton4.getTag().toString());
				selectNote(targetNote);
			}
		});
		
		// With a duration of 1 ms, this leaves the needle at −25, the in-tune centre for offset 0.
		rotateNeedle(-25.0f, 1);

	}
	
	public void restart()
	{
		try
		{
			// The timer is nulled so startTimer builds a new one. loadSettings runs first so the
			// period picks up the current sample duration.
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
			if (timerTask != null)
			{
				timerTask.cancel();
				timerTask = null;
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

		loadSettings();
		startTimer();
	}

	private void loadColors()
	{
		rightColor = UiUtils.getColor(R.color.tuner_right);
		wrongColor = UiUtils.getColor(R.color.tuner_wrong);
	}
	
	public void reloadReference()
	{
		// The needle is redrawn only once the frequency changes, since updateNeedle skips repeated
		// values.
		referenceFrequency = UserManager.getInstance().getStandHz();
	}

	/**
	 * Order matters. groupIndex must be set before updateNoteButtons and setupGallery index
	 * groups with it. bindViews must run before updateNoteButtons, which returns early without
	 * buttons. loadSettings must run before startTimer, since a refreshPeriod of 0 makes
	 * scheduleAtFixedRate throw.
	 */
	public void init(LayoutInflater inflater)
	{
		inflater.inflate(R.layout.frament_auto_mode_layout, this, true);
		loadGroupIndex();
		loadColors();
		bindViews();
		loadReferenceFrequency();
		updateNoteButtons();
		setupGallery();
		loadSettings();
		startTimer();
	}

	public void refresh()
	{
		loadGroupIndex();
		updateNoteButtons();
	}
	
	public void onPitchDetected(final float frequency,final  float volume)
	{
		if(volume < sensitivity || frequency < tolerance)
			return;
		if(playing)
		{
			if(!TextUtils.isEmpty(currentNote))
			{
				Pair<String, Float> target = PitchTable.getInstance().nearestNote(frequency, referenceFrequency);
				// While a chosen note is playing, a reading passes only if its nearest note is
				// that note and its offset is within ±30, a third of the half-semitone scale.
				if(!TextUtils.equals(currentNote,target.first) || Math.abs(target.second) > 30.0f)
				{
					return;
				}
			}
		}
		postToUi(new Runnable()
		{
			@Override
			public void run()
			{
				// targetFrequency is written on the UI thread, the same thread on which the
				// timer's updateNeedle reads it.
				targetFrequency = frequency;
			}
		});
	}
	
	public void stopTimer()
	{
		try
		{
			if (timer != null)
			{
				timer.cancel();
				timer = null;
			}
			if (timerTask != null)
			{
				timerTask.cancel();
				timerTask = null;
			}

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}

	}
	
	public void setPayTipsVisible(boolean visible)
	{
		if(payTipsView != null)
		{
			payTipsView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}
	
	public void setPermissionTipsVisible(boolean visible)
	{
		if(permissionTipsView != null)
		{
			permissionTipsView.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
		
		if(bottomPanel != null)
		{
			bottomPanel.setVisibility(visible ? View.GONE : View.VISIBLE);
		}
	}
	
	public int getGroupIndex()
	{
		return groupIndex;
	}
	
	public int getGalleryOffset()
	{
		return galleryOffset;
	}
	
	public void updateNoteButtons()
	{
		if(noteButton1 == null || noteButton3 == null)
			return;
		InstrumentGroups tunerGroups  = UserManager.getInstance().getToneLibrary();
		galleryOffset = 0;
		// Text before "(" is split on "-" and assigned in reverse: for "C-G-d-a(…)", button 4
		// shows "C" and button 1 shows "a". Tags take the first four string keys in list order.
		String groupName = tunerGroups.groups.get(groupIndex).first;
		if (groupName.contains("("))
		{
			groupName = groupName.substring(0, groupName.indexOf("("));
		}
		
		String[] names = groupName.split("-");
		try
		{
			noteButton4.setText(stripOctave(names[0]));
			noteButton3.setText(stripOctave(names[1]));
			noteButton2.setText(stripOctave(names[2]));
			noteButton1.setText(stripOctave(names[3]));
			noteButton1.setTag(tunerGroups.groups.get(groupIndex).second.get(0).second);
			noteButton2.setTag(tunerGroups.groups.get(groupIndex).second.get(1).second);
			noteButton3.setTag(tunerGroups.groups.get(groupIndex).second.get(2).second);
			noteButton4.setTag(tunerGroups.groups.get(groupIndex).second.get(3).second);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	public void setFrozenListener(FreezeListener l)
	{
		frozenListener = l;
	}
	
	public void setPlayListener(PlayListener listener)
	{
		playListener = listener;
	}
	
	public void setPlayStatus(boolean playing)
	{
		this.playing = playing;
	}
	
	public boolean isTipVisible()
	{
		return (payTipsView != null && payTipsView.getVisibility() == View.VISIBLE)
		|| (permissionTipsView != null && permissionTipsView.getVisibility() == View.VISIBLE);
	}
}
