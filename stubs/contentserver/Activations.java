/*
 * Answers the server's register-device, authorize-user and deauthorize-device commands. Trial
 * devices must send the MD5-derived password for their user name, and users must match a name and
 * access code from users.txt. Each success ties the account to the device and returns a service
 * element.
 */
package contentserver;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the content server's device activations: registers trial devices (checking the
 * device password the app derives from its user name), authorizes users of stubs/data/users.txt
 * and those registered since (Registrations) on a device, and deauthorizes. Answers the service record the app stores.
 */
class Activations {

	/** The word the app's device password is derived with (GeneralInfo.SECRET_WORD). */
	private static final String SECRET_WORD = "SECRET_WORD_PLACEHOLDER";
	static final String SERVICE_NAME = "News Portal";

	private final ContentServer mServer;
	private final Map<String, String> mUsers = new HashMap<String, String>();

	Activations(ContentServer server, File data) throws IOException {
		mServer = server;
		for (String line : Files.readAllLines(new File(data, "users.txt").toPath())) {
			String[] fields = line.trim().split("\\s+");
			if (fields.length == 2 && !line.startsWith("#")) {
				mUsers.put(fields[0], fields[1]);
			}
		}
		server.command("register-device", this::registerDevice);
		server.command("authorize-user", this::authorizeUser);
		server.command("deauthorize-device", request -> {
			mServer.deactivate(mServer.account(request));
			return "";
		});
	}

	boolean isUser(String userName) {
		return mUsers.containsKey(userName);
	}

	/** A user registered on the server (Registrations). */
	void addUser(String userName, String password) {
		mUsers.put(userName, password);
	}

	private String registerDevice(ContentServer.Request request) throws ContentServer.Refusal {
		String userName = request.text("user-name");
		if (request.text("device").isEmpty() || !devicePassword(userName).equals(request.text("password"))) {
			throw new ContentServer.Refusal(200, "The device could not be registered");
		}
		ContentServer.Account account = mServer.getAccount(userName);
		if (account == null) {
			account = mServer.addAccount(userName, false);
		}
		return record(SERVICE_NAME + " trial", request, account);
	}

	private String authorizeUser(ContentServer.Request request) throws ContentServer.Refusal {
		String userName = request.text("user-name");
		if (!request.text("password").equals(mUsers.get(userName))) {
			throw new ContentServer.Refusal(100, "Wrong user name or access code");
		}
		ContentServer.Account account = mServer.getAccount(userName);
		if (account != null && account.deviceId != null && !account.deviceId.equals(request.text("device"))) {
			throw new ContentServer.Refusal(101, "The user name is already activated on another device");
		}
		if (account == null) {
			account = mServer.addAccount(userName, true);
		}
		return record(SERVICE_NAME, request, account);
	}

	private String record(String name, ContentServer.Request request, ContentServer.Account account) {
		account.deviceId = request.text("device");
		return "<service name=\"" + name + "\" client-name=\"" + ContentServer.escape(request.text("client-name"))
				+ "\" url=\"" + mServer.url() + "\" user-name=\"" + ContentServer.escape(account.userName)
				+ "\" activation-number=\"" + account.activationNumber + "\" activation-id=\"" + account.activationNumber + "\"/>";
	}

	static String devicePassword(String userName) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest((SECRET_WORD + userName).getBytes());
			return String.format("%032x", new BigInteger(1, digest));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
