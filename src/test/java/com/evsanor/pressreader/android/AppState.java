package com.evsanor.pressreader.android;

import com.evsanor.pressreader.android.core.MyLibraryItem;
import com.evsanor.pressreader.android.core.Service;
import com.evsanor.pressreader.android.core.Subscription;
import com.evsanor.pressreader.android.core.catalog.BundleCatalog;
import com.evsanor.pressreader.android.core.catalog.Catalog;
import com.evsanor.pressreader.android.samsung.SSOAccount;

import java.lang.reflect.Field;

/**
 * Robolectric keeps a class's static fields from one test to the next while each test gets a new
 * application and database; this forgets the process-wide caches so each test starts like a new process.
 */
public class AppState {

	public static void reset() throws Exception {
		set(Service.class, "services", null);
		set(Service.class, "activeService", null);
		set(Catalog.class, "mCatalogs", null);
		set(Catalog.class, "mHandler", null);
		set(BundleCatalog.class, "mBundleCatalogs", null);
		set(MyLibraryItem.class, "sItems", null);
		set(MyLibraryItem.class, "sCurrent", null);
		SSOAccount.sInstance = null;
		set(Subscription.class, "sSubscriptions", null);
	}

	static void set(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
