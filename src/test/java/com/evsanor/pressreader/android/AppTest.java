package com.evsanor.pressreader.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import com.evsanor.pressreader.android.core.DataStorageHelper;
import com.evsanor.pressreader.android.core.HandlerHolder;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Service.ActivationTypes;
import com.evsanor.pressreader.android.core.UserSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Before
	public void setUp() throws Exception {
		AppState.reset();
	}

	@Test
	public void applicationStartsWithHandlerStorageAndSettings() {
		assertSame(RuntimeEnvironment.getApplication(), GApp.sInstance);
		assertSame(Looper.getMainLooper(), HandlerHolder.getHandler().getLooper());
		assertTrue(DataStorageHelper.getDataDir(true).isDirectory());
		UserSettings settings = GApp.sInstance.getUserSettings();
		assertTrue(settings.containsNewArticleView());
		assertTrue(settings.isNewArticleView());
	}

	@Test
	public void servicesTableAndActiveServiceStayInStep() throws Exception {
		Service first = Service.create("first", "client", "http://first.example/", null, "user1", "1", ActivationTypes.Implicit, "a1");
		Service second = Service.create("second", "client", "http://second.example/", null, "user2", "2", ActivationTypes.Explicit, "a2");
		first.setActive();
		assertEquals(2, Service.getServicesCount());

		AppState.reset();
		assertEquals("first", Service.getActive().getName());
		assertTrue(Service.get("second").isExplicitlyActivated());

		Service.getActive().delete();
		assertEquals("second", Service.getActive().getName());
		AppState.reset();
		assertEquals(1, Service.getServicesCount());
		assertEquals("second", Service.getActive().getName());

		Service.getActive().delete();
		assertNull(Service.getActive());
		assertNull(GApp.sInstance.getUserSettings().getActiveServiceName());
		AppState.reset();
		assertEquals(0, Service.getServicesCount());
		assertFalse(second.isActive());
	}

	@Test
	public void tipsShowUntilHiddenAndResetShowsThemAgain() {
		UserSettings settings = GApp.sInstance.getUserSettings();
		String key = "paperview_tips_invisibility";
		assertTrue(settings.isShowTips(key));
		settings.setShowTips(key, true);
		assertFalse(settings.isShowTips(key));
		settings.resetTips();
		assertTrue(settings.isShowTips(key));
	}
}
