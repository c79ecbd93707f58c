package core.base.app.utils;

import android.content.Context;

/**
 * View helpers on the application context, which the Application hands in once at start.
 */
public final class UiUtils {

    private static Context appContext;

    private UiUtils() { }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * appContext.getResources().getDisplayMetrics().density);
    }

    /**
     * Maps value from [inMin, inMax] linearly onto [outMin, outMax].
     */
    public static float mapRange(float value, float inMin, float inMax, float outMin, float outMax) {
        return outMin + (value - inMin) * (outMax - outMin) / (inMax - inMin);
    }

    public static int getColor(int resId) {
        return appContext.getColor(resId);
    }
}
