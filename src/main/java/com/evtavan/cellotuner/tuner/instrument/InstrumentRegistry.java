package com.evtavan.cellotuner.tuner.instrument;

import android.util.Pair;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tone library by instrument name.
 */
public enum InstrumentRegistry
{
	INSTANCE;

	private final Map<String, InstrumentGroups> instruments = new HashMap<String, InstrumentGroups>();

	InstrumentRegistry()
	{
		// Strings 1 to 4, highest first.
		List<Pair<String, List<Pair<String, String>>>> groups = Arrays.asList(
				new Pair<>("C-G-D-A(标准)", strings("a", "d", "G", "C")),
				new Pair<>("C-G-D-G(降A弦)", strings("g", "d", "G", "C")));
		List<Pair<String, String>> tones = Arrays.asList(
				new Pair<>("Tone1", "音色1"), new Pair<>("Tone2", "音色2"), new Pair<>("Tone3", "音色3"));
		instruments.put("cello", new InstrumentGroups(tones, groups, Collections.<Pair<String, String>>emptyList()));
	}

	private static List<Pair<String, String>> strings(String... notes)
	{
		Pair<String, String>[] list = new Pair[notes.length];
		for (int i = 0; i < notes.length; i++)
		{
			list[i] = new Pair<>((i + 1) + "弦", notes[i]);
		}
		return Arrays.asList(list);
	}

	public InstrumentGroups find(String name)
	{
		return instruments.get(name);
	}
}
