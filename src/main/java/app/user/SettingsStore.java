/*
 * Wraps a shared key-value store with typed getters and setters for user preferences, payment
 * flags and timestamps. Nothing is cached here: each call goes straight to KeyValueStore with a
 * fixed key. Each getter supplies the default returned when that key was never written. A getter
 * and its setter are linked only by the identical key string, so renaming one side silently splits
 * them.
 */
package app.user;

import app.util.KeyValueStore;

/**
 * 用户设置
 */
public class SettingsStore {

    /**
     * Created lazily by getInstance. The class has no state, so the singleton only avoids repeated
     * allocation.
     */
    private static SettingsStore instance;

    private SettingsStore() { }

    /**
     * synchronized so two first calls on different threads cannot create two instances.
     */
    public static synchronized SettingsStore getInstance() {
        if (instance == null) {
            instance = new SettingsStore();
        }
        return instance;
    }

    public void setPayment(boolean isPayment) {
        KeyValueStore.getInstance().putBoolean("SETTING_PAYMENT", isPayment);
    }

    public void setPaizi(int paizi) {
        KeyValueStore.getInstance().putInt("setting_jiepaiqi_paizi", paizi);
    }

    public void setSpeed(int speed) {
        KeyValueStore.getInstance().putInt("setting_jiepaiqi_speed", speed);
    }

    public void setPayFuncEnabled(boolean enabled) {
        KeyValueStore.getInstance().putBoolean("setting_pay_func_enable", enabled);
    }

    public void setQqPayEnabled(boolean enabled) {
        KeyValueStore.getInstance().putBoolean("setting_pay_qq_enable", enabled);
    }

    public void setStandHz(int standHz) {
        KeyValueStore.getInstance().putInt("setting_standhz", standHz);
    }

    public void setTunerMode(int tunerMode) {
        KeyValueStore.getInstance().putInt("setting_tuner_mode", tunerMode);
    }

    public void setSampleDuration(int sampleDuration) {
        // Must stay identical to the key in getSampleDuration. Otherwise saved values become
        // unreadable and the default 200 comes back.
        KeyValueStore.getInstance().putInt("setting_tuner_sample_duration_130", sampleDuration);
    }

    public void setWxPayEnabled(boolean enabled) {
        KeyValueStore.getInstance().putBoolean("setting_pay_wx_enable", enabled);
    }

    public int getBgIndex() {
        // Defaults to 10 when no background was ever chosen.
        return KeyValueStore.getInstance().getInt("setting_bg_index", 10);
    }

    public int getFetchErrorCount() {
        return KeyValueStore.getInstance().getInt("setting_fetch_func_error_count", 0);
    }

    public long getFirstTime() {
        // A stored 0 means unset. UserManager.getFirstTime treats it as missing and writes the
        // current time.
        return KeyValueStore.getInstance().getLong("SETTING_FIRST_TIME", 0);
    }

    public String getTone() {
        return KeyValueStore.getInstance().getString("setting_jiepaiqi_tone", "Tone1");
    }

    public long getLastPayDate() {
        // 0 means no payment date was recorded, which makes UserManager's seven-day check due at
        // once.
        return KeyValueStore.getInstance().getLong("setting_lastpay_date", 0L);
    }

    public int getPaizi() {
        // Defaults to 6 when nothing is stored.
        return KeyValueStore.getInstance().getInt("setting_jiepaiqi_paizi", 6);
    }

    public int getSpeed() {
        // Defaults to 360 when nothing is stored.
        return KeyValueStore.getInstance().getInt("setting_jiepaiqi_speed", 360);
    }

    public int getPayConfigValidTime() {
        // No setter in this class. UserManager turns the default 0 into a 24-hour trial.
        return KeyValueStore.getInstance().getInt("setting_pay_config_valid_time", 0);
    }

    public int getStandHz() {
        // Defaults to 440 when unset.
        return KeyValueStore.getInstance().getInt("setting_standhz", 440);
    }

    public int getTunerMode() {
        return KeyValueStore.getInstance().getInt("setting_tuner_mode", 0);
    }

    public int getSampleDuration() {
        return KeyValueStore.getInstance().getInt("setting_tuner_sample_duration_130", 200);
    }

    public boolean isAliPayEnabled() {
        // Each payment-channel flag defaults to enabled, while the overall pay function flag
        // defaults to disabled.
        return KeyValueStore.getInstance().getBoolean("setting_pay_ali_enable", true);
    }

    public boolean isFirstPopupShown() {
        return KeyValueStore.getInstance().getBoolean("SETTING_FIRST_POPPAY", false);
    }

    public boolean isPayment() {
        return KeyValueStore.getInstance().getBoolean("SETTING_PAYMENT", false);
    }

    public boolean isPayFuncEnabled() {
        return KeyValueStore.getInstance().getBoolean("setting_pay_func_enable", false);
    }

    public boolean isQqPayEnabled() {
        return KeyValueStore.getInstance().getBoolean("setting_pay_qq_enable", true);
    }

    public boolean isWxPayEnabled() {
        return KeyValueStore.getInstance().getBoolean("setting_pay_wx_enable", true);
    }

    public void setAliPayEnabled(boolean enabled) {
        KeyValueStore.getInstance().putBoolean("setting_pay_ali_enable", enabled);
    }

    public void setBgIndex(int bg) {
        KeyValueStore.getInstance().putInt("setting_bg_index", bg);
    }

    public void setDebugMode(boolean enabled) {
        // Written here but not read by any getter in this class.
        KeyValueStore.getInstance().putBoolean("setting_debug_mode", enabled);
    }

    public void setFetchErrorCount(int count) {
        // Stores the value as given. UserManager performs the increment and the reset to 0.
        KeyValueStore.getInstance().putInt("setting_fetch_func_error_count", count);
    }

    public void setFirstPopupShown(boolean flag) {
        KeyValueStore.getInstance().putBoolean("SETTING_FIRST_POPPAY", flag);
    }

    public void setFirstTime(long time) {
        KeyValueStore.getInstance().putLong("SETTING_FIRST_TIME", time);
    }

    public void setTone(String tone) {
        KeyValueStore.getInstance().putString("setting_jiepaiqi_tone", tone);
    }

    public void setLastPayDate(long date) {
        KeyValueStore.getInstance().putLong("setting_lastpay_date", date);
    }
}
