/*
 * Keeps the known services in a static map keyed by name, loaded from the database on first use,
 * and tracks one active service whose name is also saved in user settings. Each static accessor
 * calls loadServices while the map is null. A null cursor leaves the map null, so the accessors
 * return empty or null results and the load is tried again on the next call. create writes a new
 * or changed service to the database and then the map, and delete removes it and hands the active
 * role to another service.
 */
package com.evsanor.pressreader.android.core;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import com.evsanor.pressreader.android.GApp;
import com.evsanor.pressreader.android.core.trx.ServiceDbAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

public class Service {
	
	/**
	 * Used by create when no application URL is given.
	 */
	private static final String DEFAULT_APPLICATION_URL = "http://www.news-portal.example/portal/";
	
	public enum ActivationTypes {
		Explicit,
		Implicit
	}
	
	/**
	 * Stays null until a load gets a cursor.
	 */
	private static HashMap<String, Service> services;
	private static Service activeService;
	
	private boolean mIsActive;
	
	private long mId;
	private String mName;
	private String mClientName;
	private String mUrl;
	private String mApplicationUrl;
	private String mUserName;
	private String mActivationNumber;
	private ActivationTypes mActivationType;
	private String mActivationId;
	
	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getClientName() {
		return mClientName;
	}

	public String getUrl() {
		return mUrl;
	}
	
	public String getApplicationUrl() {
		return mApplicationUrl;
	}

	public String getUserName() {
		return mUserName;
	}
	
	public String getActivationNumber() {
		return mActivationNumber;
	}
	
	public boolean isImplicitlyActivated() {
		return mActivationType == ActivationTypes.Implicit;
	}
	
	public String getActivationId() {
		return mActivationId;
	}
	
	public boolean isExplicitlyActivated() {
		return mActivationType == ActivationTypes.Explicit;
	}
	
	public boolean isActive() {
		return mIsActive;
	}
	
	/**
	 * Clears the flag on the previous active service so at most one holds it through this path,
	 * then saves the name in settings.
	 */
	public void setActive() {
		if (activeService != null)
			activeService.mIsActive = false;

		mIsActive = true;
		activeService = this;
		GApp.sInstance.getUserSettings().setActiveServiceName(mName);
	}
	
	private Service(){}
	
	/**
	 * The database delete runs first; if it throws, the flag is already cleared but the map is
	 * unchanged. When the active service is removed and others remain, the first in HashMap order,
	 * which is unspecified, becomes active.
	 */
	public void delete() throws SQLiteException {
		mIsActive = false;
		ServiceDbAdapter.delete(this);
		services.remove(mName);

		if (services.size() == 0) {
			activeService = null;
			GApp.sInstance.getUserSettings().setActiveServiceName(null);
		}
		else if (activeService == this) {
			Iterator<Service> iter = services.values().iterator();
			if (iter.hasNext()) {
				Service first = iter.next();
				first.setActive();
			}
		}
	}
	
	/**
	 * Returns the map's values view, so later creates and deletes show through it.
	 */
	public static Collection<Service> getServices() {
		if (services == null) {
			loadServices();
		}
		// loadServices leaves the map null when the cursor is null; there are no services then.
		return services != null ? services.values() : new ArrayList<Service>();
	}
	
	public static int getServicesCount() {
		if (services == null) {
			loadServices();
		}
		return services != null ? services.size() : 0;
	}
	
	public static Service get(String name) {
		if (services == null) {
			loadServices();
		}

		return services != null ? services.get(name) : null;
	}
	
	/**
	 * Null when no stored service matched the saved active name.
	 */
	public static Service getActive() {
		if (services == null) {
			loadServices();
		}
		return activeService;	
	}
	
	/**
	 * Looks up the service by exact name and overwrites its fields, or makes a new one. Returns
	 * null when the insert yields -1 or the update reports failure.
	 */
	public static Service create(String name, String clientName, String url, String applicationUrl, String userName, 
			String activationNumber, ActivationTypes activationType, String activationId) {
		
		if (services == null) {
			loadServices();
		}
		// Without the stored services, a new name cannot be told from an existing one.
		if (services == null) {
			return null;
		}
		
		boolean isNew = false;
		Service service = services.get(name);
		if (service == null) {
			service = new Service();
			isNew = true;
		}
				
		service.mName = name;
		service.mClientName = clientName;
		service.mUrl = url;
		service.mApplicationUrl = applicationUrl != null ? applicationUrl : DEFAULT_APPLICATION_URL;
		service.mUserName = userName;
		
		service.mActivationNumber = activationNumber;
		service.mActivationType = activationType;
		service.mActivationId = activationId;

		// A new service enters the map only after the insert returned a row id.
		if (isNew) {
			service.mId = ServiceDbAdapter.insert(service);
			if (service.mId == -1) {
				service = null;
			}
			else {
				services.put(name, service);
			}
		}
		else if (!ServiceDbAdapter.update(service)) {
			service = null;
		}

		return service;
	}

	/**
	 * Returns the first implicitly activated service in HashMap order, unspecified when several
	 * exist.
	 */
	public static Service getImplicitService() {
		if (services == null) {
			loadServices();
		}
		if (services != null && services.size() != 0) {
			for (Iterator<Service> iter = services.values().iterator(); iter.hasNext();) {
				Service service = iter.next();
				if (service.isImplicitlyActivated()) {
					return service;
				}
			}
		}
		return null;
	}
	
	/**
	 * Matches the saved active name without regard to case. The finally block closes the cursor
	 * and the database even if reading a row throws.
	 */
	private static void loadServices() {
		Cursor cur = ServiceDbAdapter.getServices();
		if (cur != null) {
			services = new HashMap<String, Service>();
			
			String activeServiceName = GApp.sInstance.getUserSettings().getActiveServiceName();
			
			try {
				int idxId = cur.getColumnIndex("id");
				int idxName = cur.getColumnIndex("name");
				int idxClientName = cur.getColumnIndex("client_name");
				int idxUrl = cur.getColumnIndex("url");
				int idxApplicationUrl = cur.getColumnIndex("application_url");
				int idxUserName = cur.getColumnIndex("user_name");
				int idxActivationNumber = cur.getColumnIndex("activation_number");
				int idxActivationType = cur.getColumnIndex("activation_type");
				int idxActivationId = cur.getColumnIndex("activation_id");
				
				while (cur.moveToNext()) {
					Service service = new Service();
					service.mId = cur.getLong(idxId);
					service.mName = cur.getString(idxName);
					service.mClientName = cur.getString(idxClientName);
					service.mUrl = cur.getString(idxUrl);
					service.mApplicationUrl = cur.getString(idxApplicationUrl);
					service.mUserName = cur.getString(idxUserName);
					service.mActivationNumber = cur.getString(idxActivationNumber);
					// A stored value of 1 means Explicit; any other value means Implicit.
					service.mActivationType = (cur.getInt(idxActivationType) == 1) ? ActivationTypes.Explicit : ActivationTypes.Implicit;
					service.mActivationId = cur.getString(idxActivationId);
					
					services.put(service.mName, service);
					
					if (service.mName.equalsIgnoreCase(activeServiceName)) {
						service.mIsActive = true;
						activeService = service;
					}
				}
			}
			finally {
				cur.close();
				DataStorageHelper.closeDatabase();
			}
			
			// the stored active service no longer exists
			if (activeService == null && activeServiceName != null) {
				GApp.sInstance.getUserSettings().setActiveServiceName(null);
			}
		}
	}
}
