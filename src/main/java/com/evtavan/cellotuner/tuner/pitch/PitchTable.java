/*
 * Maps between semitone names and frequencies for a tuner. One eagerly created instance holds 88
 * names in ascending pitch order, and entry i sounds at standard·2^(i/12)/16. With a standard of
 * 440, index 0 is 27.5 Hz and index 48 ("a1") equals the standard itself. Name lookups scan that
 * list linearly, while nearestNote binary-searches the same ladder to return the closest name with
 * a signed offset scaled to ±90. normalize rewrites flat spellings onto the sharp names the list
 * uses.
 */
package com.evtavan.cellotuner.tuner.pitch;

import android.text.TextUtils;
import android.util.Pair;

import java.util.ArrayList;

public class PitchTable
{
	/**
	 * Index order is pitch order. freq, distance and nearestNote all rely on position, so
	 * inserting or reordering names shifts every frequency.
	 */
	public ArrayList<String> notes = null;

	private static PitchTable instance = new PitchTable();

	private PitchTable()
	{
		ensureLoaded();
	}

	private float scaleOffset(float diff, float halfGap)
	{
		// Maps a Hz difference onto ±90, where a difference of ±halfGap (half a semitone) reaches
		// the limit. Larger differences are clamped.
		return Math.max(-90, Math.min(90, diff * 90 / halfGap));
	}

	public static PitchTable getInstance()
	{
		return instance;
	}

	private float freq(int number, float standard)
	{
		return (float) (standard * Math.pow(2, number / 12.0f) / 16.0f);
	}

	private void ensureLoaded()
	{
		if (notes == null)
		{
			loadNotes();
		}
	}

	private void loadNotes()
	{
		notes = new ArrayList<String>();
		notes.add("A2");
		notes.add("♯A2");
		notes.add("B2");
		notes.add("C1");

		notes.add("♯C1");
		notes.add("D1");
		notes.add("♯D1");
		notes.add("E1");

		notes.add("F1");
		notes.add("♯F1");
		notes.add("G1");
		notes.add("♯G1");

		notes.add("A1");
		notes.add("♯A1");
		notes.add("B1");
		notes.add("C");

		notes.add("♯C");
		notes.add("D");
		notes.add("♯D");
		notes.add("E");

		notes.add("F");
		notes.add("♯F");
		notes.add("G");
		notes.add("♯G");

		notes.add("A");
		notes.add("♯A");
		notes.add("B");
		notes.add("c");

		notes.add("♯c");
		notes.add("d");
		notes.add("♯d");
		notes.add("e");

		notes.add("f");
		notes.add("♯f");
		notes.add("g");
		notes.add("♯g");

		notes.add("a");
		notes.add("♯a");
		notes.add("b");
		notes.add("c1");

		notes.add("♯c1");
		notes.add("d1");
		notes.add("♯d1");
		notes.add("e1");

		notes.add("f1");
		notes.add("♯f1");
		notes.add("g1");
		notes.add("♯g1");

		notes.add("a1");
		notes.add("♯a1");
		notes.add("b1");
		notes.add("c2");

		notes.add("♯c2");
		notes.add("d2");
		notes.add("♯d2");
		notes.add("e2");

		notes.add("f2");
		notes.add("♯f2");
		notes.add("g2");
		notes.add("♯g2");

		notes.add("a2");
		notes.add("♯a2");
		notes.add("b2");
		notes.add("c3");

		notes.add("♯c3");
		notes.add("d3");
		notes.add("♯d3");
		notes.add("e3");

		notes.add("f3");
		notes.add("♯f3");
		notes.add("g3");
		notes.add("♯g3");

		notes.add("a3");
		notes.add("♯a3");
		notes.add("b3");
		notes.add("c4");

		notes.add("♯c4");
		notes.add("d4");
		notes.add("♯d4");
		notes.add("e4");

		notes.add("f4");
		notes.add("♯f4");
		notes.add("g4");
		notes.add("♯g4");

		notes.add("a4");
		notes.add("♯a4");
		notes.add("b4");
		notes.add("c5");
	}

	public int distance(String note1, String note2)
	{
		return Math.abs(indexOf(note1) - indexOf(note2));
	}

	public Pair<String, Float> nearestNote(float current, float stand)
	{
		ensureLoaded();
		int begin = 0;
		int end = notes.size() - 1;
		// Narrows [begin, end] until the two indices are adjacent. A frequency below index 0 or
		// above the last entry leaves the bracket at that end of the table.
		while (begin < end && begin + 1 < end)
		{
			int pivot = (begin + end) / 2;
			float freq = freq(pivot, stand);
			if (current < freq)
			{
				end = pivot;
			}
			else if (current > freq)
			{
				begin = pivot;
			}
			else
			{
				return new Pair<String, Float>(notes.get(pivot), 0.0f);
			}
		}
		float freq1 = freq(begin, stand);
		float freq2 = freq(end, stand);
		float diff1 = current - freq(begin, stand);
		float diff2 = current - freq(end, stand);
		// Half of the semitone step between the two bracketing notes; freq1 is only a fallback if
		// both ends coincide. E.g. at a standard of 440, a reading of 445 Hz is bracketed by 440
		// and 466.16, so halfGap is 13.08 and the closer lower note gets an offset of 5·90/13.08 ≈
		// 34.4.
		float halfGap = freq1;
		if (freq2 != freq1)
		{
			halfGap = (freq2 - freq1) / 2.0f;
		}
		if (Math.abs(diff1) < Math.abs(diff2))
		{
			diff1 = scaleOffset(diff1,halfGap);
			return new Pair<String, Float>(notes.get(begin), diff1);
		}
		else
		{
			diff2 = scaleOffset(diff2,halfGap);
			return new Pair<String, Float>(notes.get(end), diff2);
		}
	}
	
	public int indexOf(String noteName)
	{
		int found = 0;
		// Linear scan. A null or unmatched name yields 0, the same as the first entry, so distance
		// and frequencyOf treat unknown names as index 0.
		for (int i = 0; i < getInstance().notes.size(); i++)
		{
			String name = getInstance().notes.get(i);
			if (TextUtils.equals(noteName, name))
			{
				found = i;
				break;
			}
		}
		return found;
	}
	
	public float frequencyOf(String noteName, float stand)
	{
		return freq(indexOf(noteName), stand);
	}

	/**
	 * Null or empty input is returned unchanged. A name containing "♭" loses its first character,
	 * and the table entry a semitone below the rest is returned. An unmatched rest yields the first
	 * entry.
	 */
	public String normalize(String note)
	{
		if(TextUtils.isEmpty(note))
			return note;
		if (note.contains("♭"))
		{
			String trimmed = note.substring(1, note.length());
			int below = Math.max(0, indexOf(trimmed) - 1);
			note = notes.get(below);
		}
		return note;
	}
}
