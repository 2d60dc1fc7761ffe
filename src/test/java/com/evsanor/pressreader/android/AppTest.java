/*
 * Checks that the Service table in the database and the cached active service agree.
 * AppState.reset drops the process-wide caches between steps, so each later read comes back from
 * the database. A second test puts a directory at the database path so the database cannot open.
 * It then checks that reads find nothing and create returns null until the path is freed.
 */
package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Service.ActivationTypes;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Before
	public void setUp() throws Exception {
		AppState.reset();
	}

	@Test
	public void servicesTableAndActiveServiceStayInStep() throws Exception {
		Service first = Service.create("first", "client", "http://first.example/", null, "user1", "1", ActivationTypes.Implicit, "a1");
		Service second = Service.create("second", "client", "http://second.example/", null, "user2", "2", ActivationTypes.Explicit, "a2");
		first.setActive();
		assertEquals(2, Service.getServicesCount());

		// Dropping the caches here forces getActive and get to reload, so these checks test what
		// was stored, not what was cached.
		AppState.reset();
		assertEquals("first", Service.getActive().getName());
		assertTrue(Service.get("second").isExplicitlyActivated());

		// Deleting the active service makes the remaining one active, and the reload after it
		// shows that choice was stored too.
		Service.getActive().delete();
		assertEquals("second", Service.getActive().getName());
		AppState.reset();
		assertEquals(1, Service.getServicesCount());
		assertEquals("second", Service.getActive().getName());

		Service.getActive().delete();
		// With no service left, the active name in the user settings is cleared as well as the
		// cache.
		assertNull(Service.getActive());
		assertNull(GApp.sInstance.getUserSettings().getActiveServiceName());
		AppState.reset();
		assertEquals(0, Service.getServicesCount());
		assertFalse(second.isActive());
	}

	@Test
	public void servicesReadWhileTheDatabaseCannotBeOpenedAreNoneUntilItOpens() throws Exception {
		File database = GApp.sInstance.getDatabasePath("app.db");
		database.delete();
		// A directory at the database's path keeps it from being opened as a file.
		assertTrue(database.mkdirs());
		assertTrue(Service.getServices().isEmpty());
		assertNull(Service.get("first"));
		assertNull(Service.getImplicitService());
		assertNull(Service.create("first", "client", "http://first.example/", null, "user1", "1", ActivationTypes.Implicit, "a1"));

		assertTrue(database.delete());
		assertNotNull(Service.create("first", "client", "http://first.example/", null, "user1", "1", ActivationTypes.Implicit, "a1"));
		assertEquals(1, Service.getServices().size());
	}

}
