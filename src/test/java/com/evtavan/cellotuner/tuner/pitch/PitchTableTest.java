package com.evtavan.cellotuner.tuner.pitch;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PitchTableTest {

    private final PitchTable table = PitchTable.getInstance();

    private static void assertNote(String note, float offset, Pair<String, Float> actual) {
        assertEquals(note, actual.first);
        assertEquals(offset, actual.second, 0.1f);
    }

    @Test
    public void nearestNoteGivesOffsetOnTheNinetyScale() {
        assertEquals(220f, table.frequencyOf("a", 440), 0.01f);
        assertNote("a1", 0f, table.nearestNote(440f, 440f));
        assertNote("a1", 34.4f, table.nearestNote(445f, 440f));
    }

    @Test
    public void nearestNoteClampsOutsideTheTableAndTakesTheHigherOnATie() {
        assertNote("A2", -90f, table.nearestNote(10f, 440f));
        assertNote("c5", 90f, table.nearestNote(10000f, 440f));
        float middle = (table.frequencyOf("A2", 440f) + table.frequencyOf("♯A2", 440f)) / 2;
        assertNote("♯A2", -90f, table.nearestNote(middle, 440f));
    }

    @Test
    public void normalizeTakesAFlatAsTheSemitoneBelow() {
        assertEquals("♯A", table.normalize("♭B"));
        assertEquals("A2", table.normalize("♭X"));
        assertEquals("d", table.normalize("d"));
        assertEquals(21, table.distance("a", "C"));
    }
}
