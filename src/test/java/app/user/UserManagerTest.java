package app.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.util.KeyValueStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UserManagerTest {

    private final UserApi user = UserManager.getInstance();

    @Test
    public void settingPersistsAcrossStoreInstancesWithItsDefaultWhenUnset() {
        assertEquals(440, user.getStandHz());
        assertEquals(200, user.getSampleDuration());
        user.setStandHz(442);
        user.setSampleDuration(300);
        KeyValueStore.init(RuntimeEnvironment.getApplication());
        assertEquals(442, user.getStandHz());
        assertEquals(300, user.getSampleDuration());
    }

    @Test
    public void trialExpiresAfterTwentyFourHours() {
        long now = System.currentTimeMillis();
        user.setFirstTime(now - 24 * 3600000L + 60000L);
        assertFalse(user.isTrialExpired());
        assertEquals(1, user.getRemainingTrialHours());
        user.setFirstTime(now - 24 * 3600000L);
        assertTrue(user.isTrialExpired());
        assertEquals(0, user.getRemainingTrialHours());
    }

    @Test
    public void firstTimeOnlyMovesEarlier() {
        user.ensureFirstTime();
        long first = ((UserManager) user).getFirstTime();
        user.setFirstTime(first + 3600000L);
        assertEquals(first, ((UserManager) user).getFirstTime());
        user.setFirstTime(first - 3600000L);
        assertEquals(first - 3600000L, ((UserManager) user).getFirstTime());
    }

    @Test
    public void payCheckIsDueUntilAPayDateIsStored() {
        assertTrue(user.isPayCheckDue());
        user.updateLastPayDate();
        assertFalse(user.isPayCheckDue());
    }

    @Test
    public void fetchErrorCountCountsFromOneAfterReset() {
        assertEquals(1, user.incrementFetchErrorCount());
        assertEquals(2, user.incrementFetchErrorCount());
        user.resetFetchErrorCount();
        assertEquals(1, user.incrementFetchErrorCount());
    }

    @Test
    public void clearUserInfoKeepsPayment() {
        user.setUserName("name");
        user.setUnionId("union");
        user.setUserHeader("header");
        user.markPaid();
        user.clearUserInfo();
        assertNull(user.getUserName());
        assertNull(user.getUnionId());
        assertNull(user.getUserHeader());
        assertTrue(user.isPaid());
    }

    @Test
    public void toneNamesHoldTheDefaultTone() {
        assertTrue(user.getToneNames().contains(user.getTone()));
        assertEquals(user.getToneLibrary().tones.size(), user.getToneNames().size());
    }
}
