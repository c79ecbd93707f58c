package app.tone;

/**
 * Audio format shared by the tone player and the microphone reader.
 */
public final class AudioConfig {

    private AudioConfig() { }

    public static int getSampleRate() {
        return 44100;
    }
}
