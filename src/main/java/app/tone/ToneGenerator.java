/*
 * Plays a continuous sine tone at a chosen frequency by building one period of 16-bit mono samples
 * and looping it endlessly in a static AudioTrack. play queues the work on a background executor
 * and stamps it with a request number. The task plays only if no later play or stop has bumped the
 * counter. The lock guards the single track so building, replacing and releasing it do not
 * overlap.
 */
package app.tone;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import app.util.thread.BackgroundExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 播放调音声波
 */
public class ToneGenerator {

    /**
     * Read once at construction. Every buffer and track built by this instance uses this rate.
     */
    private final int sampleRate = AudioConfig.getSampleRate();
    /**
     * Set by playTone before buildSineWave reads it, so the sample count must be assigned first.
     */
    private volatile int length;
    private volatile AudioTrack track;
    private final Object lock = new Object();
    /**
     * Counts play and stop calls, so that a queued play starts only if nothing came after it.
     */
    private final AtomicInteger requests = new AtomicInteger();

    /**
     * Produces length samples of sin(2πi / period), where period = sampleRate / frequency, which
     * gives roughly one cycle.
     */
    private List<Double> buildSineWave(double frequency, double sampleRate) {
        List<Double> list = new ArrayList<>();
        for (int i = 0; i < length; i++) {
            list.add(Math.sin((2 * Math.PI * i) / (sampleRate / frequency)));
        }
        return list;
    }

    private void playTone(double frequency) {
        // In exact arithmetic length reduces to round(sampleRate / frequency). For example, a
        // 48000 Hz rate at 480 Hz gives 100 samples. The looped pitch is sampleRate / length, so
        // rounding to whole samples shifts it slightly.
        final double d = (int) Math.round(sampleRate / frequency) * frequency;
        length = (int) ((d / sampleRate) * (sampleRate / frequency));

        final List<Double> soundData = buildSineWave(frequency, sampleRate);
        byte[] bytes = new byte[soundData.size() * 2];
        int n = 0;
        for (double s : soundData) {
            // Scales to the full 16-bit range and stores each sample little-endian, low byte
            // first, as PCM 16-bit expects.
            short v = (short) (s * Short.MAX_VALUE);
            bytes[n++] = (byte) (v & 0xFF);
            bytes[n++] = (byte) ((v & 0xFF00) >>> 8);
        }
        synchronized (lock) {
            // Only one track exists at a time. The old one is released before its replacement is
            // created.
            if (track != null) {
                track.release();
            }
            track = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, soundData.size() * 2, AudioTrack.MODE_STATIC);
            track.write(bytes, 0, bytes.length);
            track.reloadStaticData();
            // A loop count of -1 repeats frames 0 to length without end, until stop releases the
            // track.
            track.setLoopPoints(0, length, -1);
            track.play();
        }
    }

    public void play(final double frequency) {
        final int request = requests.incrementAndGet();
        BackgroundExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (lock) {
                        // The check runs under the lock, so it cannot interleave with stop's
                        // counter bump and release.
                        if (request == requests.get()) {
                            playTone(frequency);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void stop() {
        try {
            synchronized (lock) {
                // Safe to call repeatedly or before play; after release the field is cleared so a
                // second stop does nothing. A play still queued is dropped.
                requests.incrementAndGet();
                if (track != null) {
                    track.pause();
                    track.flush();
                    track.release();
                    track = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
