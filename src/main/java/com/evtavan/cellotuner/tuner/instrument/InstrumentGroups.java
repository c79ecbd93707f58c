package com.evtavan.cellotuner.tuner.instrument;

import android.util.Pair;

import java.util.List;

/**
 * One instrument's tunings. Each group is (name, strings), its name read as "n0-n1-n2-n3(...)"
 * and each string (title, note name in PitchTable). Singles are (title, note); tones are
 * (tone name, title).
 */
public class InstrumentGroups
{
	public final List<Pair<String, String>> tones;

	public final List<Pair<String, List<Pair<String, String>>>> groups;

	public final List<Pair<String, String>> singles;

	public InstrumentGroups(List<Pair<String, String>> tones, List<Pair<String, List<Pair<String, String>>>> groups,
			List<Pair<String, String>> singles)
	{
		this.tones = tones;
		this.groups = groups;
		this.singles = singles;
	}
}
