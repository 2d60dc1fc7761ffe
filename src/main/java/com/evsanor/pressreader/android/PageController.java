/*
 * Builds the Intents that open each screen of the reader. Each one targets an activity class and
 * is created with the application-wide GApp.sInstance as its context, and callers start or adjust
 * it. Some targets are chosen at call time from configuration. Others carry extras that the
 * receiving activity must read back under the same string keys.
 */
package com.evsanor.pressreader.android;

import android.content.Intent;

import com.evsanor.pressreader.android.core.PageControllerBase;
import com.evsanor.pressreader.android.samsung.SSOAccount;
import com.evsanor.pressreader.android.samsung.SSOAccounts;

public class PageController extends PageControllerBase {

	/**
	 * Picks the web-based or the native article screen from the app configuration. Both get the
	 * same article id extra, so whichever activity opens must read that key.
	 */
	public Intent getArticleView(final String articleId) {
		Intent intent;
        if(GApp.sInstance.getAppConfiguration().isWebTextView()) {
            intent = new Intent(GApp.sInstance, ArticleViewWeb.class);
        } else {
            intent = new Intent(GApp.sInstance, ArticleView.class);
        }
		intent.putExtra("com.evsanor.pressreader.android.ArticleId", articleId);
		return intent;
	}

	public Intent getLocalStore() {
		// CLEAR_TOP makes a start return to an existing LocalStore in the task and finish the
		// activities above it, rather than stacking a new copy.
		return new Intent(GApp.sInstance, LocalStore.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public Intent getSettings() {
		return new Intent(GApp.sInstance, Settings.class);
	}

	public Intent getMain() {
		return new Intent(GApp.sInstance, Main.class);
	}

	public Intent getAccounts() {
		// With SSO enabled, the SSOAccounts screen replaces the plain Accounts screen. The choice
		// is made on every call, so a change in that setting applies to the next intent built.
		return SSOAccount.isEnabled() ?
				new Intent(GApp.sInstance, SSOAccounts.class) :
				new Intent(GApp.sInstance, Accounts.class);
	}

	/**
	 * Passes resource ids rather than text. The other overload passes a URL instead, so WebViewer
	 * receives one set of extras or the other.
	 */
	public Intent getWebViewer(final int resourceId, final int titleId) {
		final Intent intent = new Intent(GApp.sInstance, WebViewer.class);
		intent.putExtra("WEB_RESOURCE_ID", resourceId);
		intent.putExtra("WEB_TITLE_ID", titleId);
		return intent;
	}

	public Intent getWebViewer(final String url) {
		final Intent intent = new Intent(GApp.sInstance, WebViewer.class);
		intent.putExtra("WEB_URL", url);
		return intent;
	}

	public Intent getAuthorization(boolean toLocalStore) {
		final Intent intent = new Intent(GApp.sInstance, Authorization.class);
		intent.putExtra("toLocalStore", toLocalStore);
		return intent;
	}

	public Intent getMyLibrary() {
		return new Intent(GApp.sInstance, MyLibrary.class)
				.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	}

	public Intent getNewOrder() {
		return new Intent(GApp.sInstance, NewOrder.class);
	}

	public Intent getNewspaperView() {
		return new Intent(GApp.sInstance, NewspaperView.class);
	}

	public Intent getSubscriptions() {
		return new Intent(GApp.sInstance, Subscriptions.class);
	}

	public Intent getTOCView() {
		return new Intent(GApp.sInstance, TOCView.class);
	}

	/**
	 * Issue title, cid and date go under lowercase keys, which the receiving activity must read
	 * with identical strings.
	 */
	public Intent getRadio(String issueTitle, String issueCid, String issueDate) {
		final Intent intent = new Intent(GApp.sInstance, Radio.class);
		intent.putExtra("issue_title", issueTitle);
		intent.putExtra("issue_cid", issueCid);
		intent.putExtra("issue_date", issueDate);
		return intent;
	}

	public Intent getRegistration() {
		return new Intent(GApp.sInstance, RegistrationActivity.class);
	}
}
