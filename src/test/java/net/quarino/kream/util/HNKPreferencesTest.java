/*
 * Checks that HNKPreferences values live in the store and not in the cached instance: each test
 * writes values, clears the static mPrefMap cache so the next getPreferences builds a new object,
 * and then reads through that new object. The account test also checks that a store under another
 * name does not see the values. The remove test checks that a removed key is gone for good.
 */
package net.quarino.kream.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HNKPreferencesTest {

	@Before
	public void init() {
		// Runs before each test, so HNKAppManager is set up with the Robolectric application
		// before any getPreferences call.
		HNKAppManager.initialize(RuntimeEnvironment.getApplication());
	}

	/** What a restart does: the next getPreferences builds a new instance. */
	private static void forgetInstances() throws Exception {
		// The field is static, so f.get(null) reads it without an instance; clearing the map drops
		// every cached HNKPreferences while the stored values stay.
		Field f = HNKPreferences.class.getDeclaredField("mPrefMap");
		f.setAccessible(true);
		((Map<?, ?>) f.get(null)).clear();
	}

	@Test
	public void valuesOutliveTheInstance() throws Exception {
		HNKPreferences p = HNKPreferences.getPreferences("account");
		p.putString("user_email", "me@example.com");
		p.putInt("count", 42);
		p.putBoolean("auto_login", true);
		p.putFloat("scale", 0.75f);

		// From here on, any value that q reads must have come back from storage.
		forgetInstances();
		HNKPreferences q = HNKPreferences.getPreferences("account");
		// Proves the cache really was cleared, so the reads below cannot be served by p's own
		// memory.
		assertNotSame(p, q);
		assertEquals("me@example.com", q.getString("user_email", null));
		assertEquals(42, q.getInt("count", 0));
		assertTrue(q.getBoolean("auto_login", false));
		assertEquals(0.75f, q.getFloat("scale", 0f), 0f);
		// other stores don't see them
		assertEquals(null, HNKPreferences.getPreferences("other").getString("user_email", null));
	}

	@Test
	public void removedValueGivesTheDefaultAgain() throws Exception {
		HNKPreferences p = HNKPreferences.getPreferences();
		p.putLong("last", 99L);
		p.remove("last");
		forgetInstances();
		// After the cache is dropped, the removed key is still absent, so remove reached the store
		// and not just the old instance.
		assertFalse(HNKPreferences.getPreferences().contains("last"));
		// The default 5 comes back, not the 99 written before the remove.
		assertEquals(5L, HNKPreferences.getPreferences().getLong("last", 5L));
	}
}
