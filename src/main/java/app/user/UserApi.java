/*
 * Declares the account, trial, payment and preference operations that UserManager implements on
 * top of SettingsStore and a shared key-value store. Callers reach the implementation through
 * UserManager.getInstance, which returns this interface type.
 */
package app.user;

import com.evtavan.cellotuner.tuner.instrument.InstrumentGroups;

import java.util.List;

public interface UserApi {
    /**
     * In UserManager, true once the time since first use reaches the trial length, with exactly
     * equal counting as expired.
     */
    boolean isTrialExpired();           // 试用期是否过
    boolean isQqPayEnabled();           // QQ支付是否可用
    /**
     * Stores the current time as first use when none is stored. Otherwise it has no effect.
     */
    void ensureFirstTime();             // 确认初始时间
    boolean isPaid();                   // 是否已受权
    void markPaid();                    // 标记已受权
    void setUnionId(String unionId);    // 设置微信unionId
    void setTone(String tone);            // 设置节拍器音色
    void setSampleDuration(int sampleDuration);  // 设置采样时间
    void resetFetchErrorCount();                     // 重置出错次数
    /**
     * Only moves the stored first-use time earlier. A later or equal value is ignored.
     */
    void setFirstTime(long time);                    // 设置第一次使用时间
    void setPaizi(int paizi);                     // 设置拍子
    String getUserName();

    /**
     * UserManager returns the registry entry looked up by its instrument key.
     */
    InstrumentGroups getToneLibrary();

    boolean isPayCheckDue();             // 距上次支付日期是否已满7天
    void markFirstPopupShown();          // 标记第一次弹框支付显示
    void updateLastPayDate();            // 更新上一次的支付日期
    void setAliPayEnabled(boolean enabled);
    void setSpeed(int speed);            // 设置Speed val
    void setWxPayEnabled(boolean enabled);
    String getUserHeader();
    void setChangeDevice(boolean change);           // 是否有切换新手机
    float getPrice();                   // 获取价格
    void setUserName(String userName);
    void setDebugMode(boolean enabled);               // 是否debug 模式
    /**
     * Whole hours. Elapsed time is rounded down, and the result never goes below 0.
     */
    int getRemainingTrialHours();       // 获取剩余试用小时数
    void setBgIndex(int bgIndex);      // 设置背景index
    String getUnionId();               // 获取微信UnionId
    void setTunerMode(int mode);      // 设置Mode 值
    void setStandHz(int val);                          // 设置标准频率
    void setPrice(float price);
    void setPayFuncEnabled(boolean enabled);
    boolean isWxPayEnabled();
    void setUserHeader(String userHeader);
    /**
     * Returns the count after incrementing, so the first call after a reset yields 1.
     */
    int incrementFetchErrorCount();                  // 增加拉取错误次数
    /**
     * Removes the name, union id and header, and leaves payment state and settings untouched.
     */
    void clearUserInfo();
    boolean isAliPayEnabled();
    int getSpeed();                  // 获取Speed val
    int getTunerMode();            // 获取Mode 值
    void clearPaid();
    int getStandHz();                                // 获取标准频率
    String getTone();                  // 获取节拍器音色
    boolean isFirstPopupShown();          // 第一次弹框支付是否有显示
    boolean isPayFuncEnabled();
    void setQqPayEnabled(boolean enabled);
    int getPaizi();                               // 获取拍子
    List<String> getToneNames();
    int getSampleDuration();                         // 获取采样时间
    int getBgIndex();
}
