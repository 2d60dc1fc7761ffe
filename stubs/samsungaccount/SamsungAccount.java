package samsungaccount;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowActivity;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the Samsung account app (package com.osp.app.signin) and Samsung's account
 * servers, which cannot be had here. install() makes the app present in Robolectric's package
 * manager, signed in with one account. answer() answers the access-token request an activity
 * started for result, as the app would: the account's e-mail, user id, a new access token and
 * authorization code, and the address of the servers. The servers (a JDK HTTP server on loopback)
 * answer that token's profile request from the account and record its acceptance of the
 * third-party terms.
 */
public class SamsungAccount {

	public static final String PACKAGE = "com.osp.app.signin";
	private static final String ACTION_REQUEST_ACCESSTOKEN = "com.msc.action.samsungaccount.REQUEST_ACCESSTOKEN";

	public final String email;
	public final String userId = "4f2a91";
	public final String givenName = "Ann";
	public final String familyName = "Reader";
	public final String countryCode = "CA";
	private final HttpServer mServer;
	private String mAccessToken;
	private volatile boolean mTermsAccepted;

	private SamsungAccount(String email) throws IOException {
		this.email = email;
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		mServer.createContext("/", this::serve);
		mServer.start();
	}

	/** Makes the account app present on the device, signed in with this e-mail, and starts the servers. */
	public static SamsungAccount install(Context context, String email) throws IOException {
		PackageInfo app = new PackageInfo();
		app.packageName = PACKAGE;
		shadowOf(context.getPackageManager()).installPackage(app);
		return new SamsungAccount(email);
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Whether the account accepted the third-party terms. */
	public boolean termsAccepted() {
		return mTermsAccepted;
	}

	/** Answers the access-token request the activity started for result; false if it started none. */
	public boolean answer(Activity activity) {
		ShadowActivity shadow = shadowOf(activity);
		ShadowActivity.IntentForResult request = shadow.peekNextStartedActivityForResult();
		if (request == null || !ACTION_REQUEST_ACCESSTOKEN.equals(request.intent.getAction()) || !PACKAGE.equals(request.intent.getPackage())) {
			return false;
		}
		shadow.getNextStartedActivityForResult();
		String clientId = request.intent.getStringExtra("client_id");
		if (clientId == null || clientId.isEmpty()) {
			// The app answers only a client that names itself.
			shadow.receiveResult(request.intent, Activity.RESULT_CANCELED, null);
			return true;
		}
		synchronized (this) {
			mAccessToken = UUID.randomUUID().toString();
		}
		shadow.receiveResult(request.intent, Activity.RESULT_OK, new Intent()
				.putExtra("login_id", email)
				.putExtra("user_id", userId)
				.putExtra("access_token", mAccessToken)
				.putExtra("authcode", UUID.randomUUID().toString())
				.putExtra("api_server_url", "http://localhost:" + mServer.getAddress().getPort() + "/"));
		return true;
	}

	private void serve(HttpExchange exchange) throws IOException {
		String request = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		int status = 200;
		String answer = "";
		synchronized (this) {
			if (mAccessToken == null || !("Bearer " + mAccessToken).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
				status = 401;
				answer = "The Samsung account's access token is not valid.";
			} else if (request.equals("GET /profile/" + userId)) {
				answer = "<userProfile><userID>" + userId + "</userID><email>" + email + "</email><countryCode>" + countryCode
						+ "</countryCode><givenName>" + givenName + "</givenName><familyName>" + familyName + "</familyName></userProfile>";
			} else if (request.equals("POST /terms/" + userId)) {
				mTermsAccepted = true;
			} else {
				status = 404;
				answer = "Unknown request";
			}
		}
		byte[] body = answer.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
