/*
 * Implements UserApi as a lazily created singleton that keeps no fields of its own. Preferences
 * and payment flags go through SettingsStore. Account name, union id, header, device-change flag
 * and price are stored directly in KeyValueStore under their own keys. Trial logic rests on a
 * first-use timestamp that getFirstTime creates on demand, so any trial query also initializes it.
 * Time checks compare System.currentTimeMillis against stored millisecond values.
 */
package app.user;

import app.util.KeyValueStore;

import com.evtavan.cellotuner.tuner.instrument.InstrumentGroups;
import com.evtavan.cellotuner.tuner.instrument.InstrumentRegistry;

import java.util.ArrayList;
import java.util.List;

public class UserManager implements UserApi {

    /**
     * volatile makes the double-checked locking in getInstance publish a fully constructed object
     * to other threads.
     */
    private static volatile UserApi instance;

    private UserManager() {
    }

    public static UserApi getInstance() {
        // The outer check skips locking once the instance exists. The inner check stops two
        // threads that both passed the outer check from creating two objects.
        if (instance == null) {
            synchronized (UserManager.class) {
                if (instance == null) {
                    instance = new UserManager();
                }
            }
        }
        return instance;
    }

    @Override
    public boolean isTrialExpired() {
        // Example: with the default 24-hour trial the limit is 86,400,000 ms, and reaching exactly
        // that elapsed time counts as expired.
        return System.currentTimeMillis() - getFirstTime() >= getTrialHours() * 3600000L;
    }

    @Override
    public boolean isQqPayEnabled() {
        return SettingsStore.getInstance().isQqPayEnabled();
    }

    @Override
    public void ensureFirstTime() {
        // Called only for its side effect: getFirstTime writes the current time when no valid
        // first time is stored.
        getFirstTime();
    }

    @Override
    public boolean isPaid() {
        return SettingsStore.getInstance().isPayment();
    }

    @Override
    public void markPaid() {
        SettingsStore.getInstance().setPayment(true);
    }

    @Override
    public void setUnionId(String unionId) {
        KeyValueStore.getInstance().putString("CELLO_TUNER_WX_USER_UNIONID", unionId);                // 设置微信unionId
    }

    @Override
    public void setTone(String tone) {
        SettingsStore.getInstance().setTone(tone);
    }

    @Override
    public void setSampleDuration(int sampleDuration) {
        SettingsStore.getInstance().setSampleDuration(sampleDuration);
    }

    @Override
    public void resetFetchErrorCount() {
        SettingsStore.getInstance().setFetchErrorCount(0);
    }

    @Override
    public void setFirstTime(long time) {
        // getFirstTime may itself store now before the comparison. A past time then always
        // replaces a missing value, and later times never overwrite an earlier start.
        if (time < getFirstTime()) {
            SettingsStore.getInstance().setFirstTime(time);
        }
    }

    @Override
    public void setPaizi(int paizi) {
        SettingsStore.getInstance().setPaizi(paizi);
    }

    @Override
    public String getUserName() {
        // Returns null when no name has been stored.
        return KeyValueStore.getInstance().getString("CELLO_TUNER_WX_USER_NAME", null);
    }

    @Override
    public InstrumentGroups getToneLibrary() {
        return InstrumentRegistry.INSTANCE.find("cello");
    }

    @Override
    public boolean isPayCheckDue() {
        // 7 days is 604,800,000 ms. With no stored pay date the value is 0, so the check is due
        // immediately.
        return System.currentTimeMillis() - getLastPayDate() >= 7 * 24 * 3600 * 1000L;
    }

    @Override
    public void markFirstPopupShown() {
        SettingsStore.getInstance().setFirstPopupShown(true);
    }

    @Override
    public void updateLastPayDate() {
        SettingsStore.getInstance().setLastPayDate(System.currentTimeMillis());
    }

    @Override
    public void setAliPayEnabled(boolean enabled) {
        SettingsStore.getInstance().setAliPayEnabled(enabled);
    }

    @Override
    public void setSpeed(int speed) {
        SettingsStore.getInstance().setSpeed(speed);
    }

    @Override
    public void setWxPayEnabled(boolean enabled) {
        SettingsStore.getInstance().setWxPayEnabled(enabled);
    }

    @Override
    public String getUserHeader() {
        return KeyValueStore.getInstance().getString("CELLO_TUNER_WX_USER_HEADER", null);
    }

    @Override
    public void setChangeDevice(boolean changeDevice) {
        KeyValueStore.getInstance().putBoolean("CELLO_TUNER_CHANGE_DEVICE", changeDevice);      // 是否有切换新手机
    }

    @Override
    public float getPrice() {
        // Defaults to 15 when no price is stored.
        return KeyValueStore.getInstance().getFloat("CELLO_TUNER_PRICE_N1", 15f);
    }

    public long getFirstTime() {
        long firstTime = SettingsStore.getInstance().getFirstTime();
        // A zero value (never set) or a value later than the current clock is replaced by now,
        // which restarts the trial from this moment.
        if (firstTime == 0 || firstTime > System.currentTimeMillis()) {
            firstTime = System.currentTimeMillis();
            SettingsStore.getInstance().setFirstTime(firstTime);
        }
        return firstTime;
    }

    public long getLastPayDate() {
        return SettingsStore.getInstance().getLastPayDate();
    }

    public int getTrialHours() {
        int hours = SettingsStore.getInstance().getPayConfigValidTime();
        // A stored 0 means no configured length, so 24 hours applies.
        return hours == 0 ? 24 : hours;
    }

    @Override
    public void setUserName(String userName) {
        KeyValueStore.getInstance().putString("CELLO_TUNER_WX_USER_NAME", userName);
    }

    @Override
    public void setDebugMode(boolean enabled) {
        SettingsStore.getInstance().setDebugMode(enabled);
    }

    @Override
    public int getRemainingTrialHours() {
        long firstTime = getFirstTime();
        // Elapsed time is floored to whole hours before subtracting, then clamped at 0. Example: a
        // 24-hour trial with 5.5 h elapsed gives 24 - 5 = 19, and with 30 h elapsed gives 0.
        return (int) Math.max(0, getTrialHours() - ((System.currentTimeMillis() - firstTime) / (3600 * 1000L)));
    }

    @Override
    public void setBgIndex(int bgIndex) {
        SettingsStore.getInstance().setBgIndex(bgIndex);
    }

    @Override
    public String getUnionId() {
        return KeyValueStore.getInstance().getString("CELLO_TUNER_WX_USER_UNIONID", null);
    }

    @Override
    public void setTunerMode(int mode) {
        SettingsStore.getInstance().setTunerMode(mode);
    }

    @Override
    public void setStandHz(int val) {
        SettingsStore.getInstance().setStandHz(val);
    }

    @Override
    public void setPrice(float price) {
        KeyValueStore.getInstance().putFloat("CELLO_TUNER_PRICE_N1", price);
    }

    @Override
    public void setPayFuncEnabled(boolean enabled) {
        SettingsStore.getInstance().setPayFuncEnabled(enabled);
    }

    @Override
    public boolean isWxPayEnabled() {
        return SettingsStore.getInstance().isWxPayEnabled();
    }

    @Override
    public void setUserHeader(String userHeader) {
        KeyValueStore.getInstance().putString("CELLO_TUNER_WX_USER_HEADER", userHeader);
    }

    @Override
    public int incrementFetchErrorCount() {
        // Read, increment, write, then return the new value. For example, a stored 2 becomes 3,
        // and 3 is returned.
        int count = SettingsStore.getInstance().getFetchErrorCount();
        SettingsStore.getInstance().setFetchErrorCount(++count);
        return count;
    }

    @Override
    public void clearUserInfo() {
        // Only these three account keys are removed. Payment, trial and settings keys remain.
        KeyValueStore.getInstance().remove("CELLO_TUNER_WX_USER_NAME");
        KeyValueStore.getInstance().remove("CELLO_TUNER_WX_USER_UNIONID");
        KeyValueStore.getInstance().remove("CELLO_TUNER_WX_USER_HEADER");
    }

    @Override
    public boolean isAliPayEnabled() {
        return SettingsStore.getInstance().isAliPayEnabled();
    }

    @Override
    public int getSpeed() {
        return SettingsStore.getInstance().getSpeed();
    }

    @Override
    public int getTunerMode() {
        return SettingsStore.getInstance().getTunerMode();
    }

    @Override
    public void clearPaid() {
        // Only the payment flag is cleared. The last pay date stays as stored.
        SettingsStore.getInstance().setPayment(false);
    }

    @Override
    public int getStandHz() {
        return SettingsStore.getInstance().getStandHz();
    }

    @Override
    public String getTone() {
        return SettingsStore.getInstance().getTone();
    }

    @Override
    public boolean isFirstPopupShown() {
        return SettingsStore.getInstance().isFirstPopupShown();
    }

    @Override
    public boolean isPayFuncEnabled() {
        return SettingsStore.getInstance().isPayFuncEnabled();
    }

    @Override
    public void setQqPayEnabled(boolean enabled) {
        SettingsStore.getInstance().setQqPayEnabled(enabled);
    }

    @Override
    public int getPaizi() {
        return SettingsStore.getInstance().getPaizi();
    }

    @Override
    public List<String> getToneNames() {
        // Names are the first element of each pair in the group's tones list, kept in list order.
        InstrumentGroups group = getToneLibrary();
        ArrayList<String> ret = new ArrayList<>();
        for (int i = 0; i < group.tones.size(); i++) {
            ret.add(group.tones.get(i).first);
        }
        return ret;
    }

    @Override
    public int getSampleDuration() {
        return SettingsStore.getInstance().getSampleDuration();
    }

    @Override
    public int getBgIndex() {
        return SettingsStore.getInstance().getBgIndex();
    }
}
