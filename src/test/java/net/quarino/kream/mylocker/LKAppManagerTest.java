/*
 * Checks LKAppManager's static settings under Robolectric. Each getter is read back after its
 * setter, and some values are also read straight from HNKPreferences, so both sides must agree on
 * the keys. Every test starts from cleared preferences, so the defaults in the first test are what
 * an empty store gives. Turning the locker on and off is checked through the shadow application's
 * started services and broadcasts. The pro check needs both an installed pro package and a stored
 * UnlockerState value that matches that package's version.
 */
package net.quarino.kream.mylocker;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import java.util.List;

import net.quarino.kream.util.HNKPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/** The locker's settings, passwords, pro state and service switches, as LKApplication sets them up. */
@RunWith(RobolectricTestRunner.class)
public class LKAppManagerTest {

	@Before
	public void startFromNewSettings() {
		// HNKPreferences is reached through a static getter, so values left by an earlier test
		// would change the defaults and counters asserted here.
		HNKPreferences.getPreferences().clear();
	}

	private ShadowApplication app() {
		return shadowOf((Application) RuntimeEnvironment.getApplication());
	}

	@Test
	public void settingsStartFromTheirDefaultsAndAreKeptInThePreferences() {
		assertFalse(LKAppManager.isLockerEnabled());
		assertTrue(LKAppManager.isStatusOnNotibarEnabled());
		assertEquals(1, LKAppManager.getSecurityMode());
		assertEquals(0, LKAppManager.getLockDelayTime());

		LKAppManager.setSecurityMode(2);
		LKAppManager.setLockDelayTime(5000);
		LKAppManager.setEnableTransparentBg(true);
		LKAppManager.setShowLockerNotibar(false);

		HNKPreferences pref = HNKPreferences.getPreferences();
		// Reading SECURITY_MODE directly shows that setSecurityMode writes to the preferences
		// store.
		assertEquals(2, pref.getInt("SECURITY_MODE", 0));
		assertEquals(2, LKAppManager.getSecurityMode());
		assertEquals(5000, LKAppManager.getLockDelayTime());
		assertTrue(LKAppManager.isTransparentBgEnabled());
		assertFalse(LKAppManager.isShowLockerNotibar());
	}

	@Test
	public void theUserIdIsMadeOnceAndKept() {
		LKAppManager.lockerInitialize();
		String id = LKAppManager.USER_ID;
		assertNotNull(id);
		assertFalse(id.isEmpty());
		// A second lockerInitialize must keep the id made by the first; the assertion below fails
		// if the call replaces it.
		LKAppManager.lockerInitialize();
		assertEquals(id, LKAppManager.USER_ID);
	}

	@Test
	public void switchingTheLockerOnStartsTheServiceAndTellsIt() {
		LKAppManager.setEnableLocker(true);
		assertTrue(LKAppManager.isLockerEnabled());
		Intent started = app().getNextStartedService();
		// Enabling the locker starts LKService as well as storing the flag.
		assertEquals("net.quarino.kream.mylocker.LKService", started.getComponent().getClassName());

		LKAppManager.setEnableLocker(false);
		List<Intent> sent = app().getBroadcastIntents();
		// Enabling also sends a broadcast, so the list holds the enable action at index 0 and the
		// disable action at index 1.
		assertEquals("net.quarino.kream.mylocker.enable_locker", sent.get(0).getAction());
		assertEquals("net.quarino.kream.mylocker.disable_locker", sent.get(1).getAction());
		assertFalse(LKAppManager.isLockerEnabled());
	}

	@Test
	public void passwordsAreNullUntilSetAndThenKept() {
		assertNull(LKAppManager.getNumberLockPassword());
		assertNull(LKAppManager.getPatternLockPassword());
		// Passwords are kept as strings with # between the digits or pattern points.
		LKAppManager.setNumberLockPassword("1#2#3#4");
		LKAppManager.setPatternLockPassword("0#4#8#5");
		assertEquals("1#2#3#4", LKAppManager.getNumberLockPassword());
		assertEquals("0#4#8#5", LKAppManager.getPatternLockPassword());
	}

	@Test
	public void wrongPasswordsAreCountedUntilCleared() {
		// tryWrongPassword returns the count after adding one, so an empty store gives 1, 2, 3 and
		// clearing goes back to 1.
		assertEquals(1, LKAppManager.tryWrongPassword());
		assertEquals(2, LKAppManager.tryWrongPassword());
		assertEquals(3, LKAppManager.tryWrongPassword());
		LKAppManager.clearWrongPasswordCount();
		assertEquals(1, LKAppManager.tryWrongPassword());
	}

	@Test
	public void proNeedsTheProAppAndItsValidationForTheseVersions() {
		int vc = LKAppManager.getVersionCode();
		HNKPreferences pref = HNKPreferences.getPreferences();
		// The stored value combines a pro version of 7 with this app's version code, as the
		// arithmetic shows; it matches the package installed further down, but with no pro app
		// present isPro must still be false.
		pref.putInt("UnlockerState", 7 * 0x100 + vc - 0x5320000);
		LKAppManager.updateProjectType();
		assertFalse("no pro app installed", LKAppManager.isPro());

		PackageInfo pro = new PackageInfo();
		pro.packageName = "net.quarino.kream.mylocker.pro";
		pro.versionCode = 7;
		pro.applicationInfo = new ApplicationInfo();
		pro.applicationInfo.packageName = pro.packageName;
		// Installs a package with the pro package name and versionCode 7, the version the stored
		// value names.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
		LKAppManager.updateProjectType();
		assertTrue(LKAppManager.isPro());

		// The stored value now names version 6 while the installed package stays at 7, and that
		// mismatch alone turns isPro off.
		pref.putInt("UnlockerState", 6 * 0x100 + vc - 0x5320000);
		LKAppManager.updateProjectType();
		assertFalse("validated for another pro version", LKAppManager.isPro());
	}

	@Test
	public void theReceiverStartsTheServiceAfterBootAndOnTheRestartAlarm() {
		LKServiceReceiver receiver = new LKServiceReceiver();
		// A boot-completed intent makes the receiver start LKService.
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertEquals("net.quarino.kream.mylocker.LKService", app().getNextStartedService().getComponent().getClassName());
		receiver.onReceive(RuntimeEnvironment.getApplication(), new Intent(LKServiceReceiver.ACTION_RESTART_SERVICE));
		// Only the fact that a service was started is checked for the restart action.
		assertNotNull(app().getNextStartedService());
	}
}
