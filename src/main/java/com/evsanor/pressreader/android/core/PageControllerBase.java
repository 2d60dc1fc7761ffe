package com.evsanor.pressreader.android.core;

import android.content.Intent;

/**
 * Builds the Intents of the app's screens. GApp.getPageController() returns this type, so every
 * screen a caller asks for is declared here; a subclass decides the activity classes.
 */
public abstract class PageControllerBase {

	public abstract Intent getMain();

	public abstract Intent getMyLibrary();

	public abstract Intent getLocalStore();

	public abstract Intent getSettings();

	public abstract Intent getAccounts();

	public abstract Intent getSubscriptions();

	public abstract Intent getWebViewer(int resourceId, int titleId);

	public abstract Intent getWebViewer(String url);

	public abstract Intent getNewspaperView();

	public abstract Intent getTOCView();

	public abstract Intent getArticleView(String articleId);

	public abstract Intent getRadio(String issueTitle, String issueCid, String issueDate);

	/**
	 * @param toLocalStore true opens the local store once the authorization screen is done
	 */
	public abstract Intent getAuthorization(boolean toLocalStore);

	public abstract Intent getRegistration();

	/**
	 * The authorization screen, which returns to the caller when done.
	 */
	public Intent getAuthorization() {
		return getAuthorization(false);
	}

	public Intent getRegistrationIntent() {
		return getRegistration();
	}
}
