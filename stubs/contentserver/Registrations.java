package contentserver;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the content server's registration of new users: lists the plans of
 * stubs/data/plans.txt (one free) and registers a user on one of them. A paid plan is charged
 * through the Billing stand-in, which declines unless a test marked the payment paid. The new user
 * can then authorize a device (Activations); the account starts unpaid, a paid plan adding only its
 * subscription.
 */
class Registrations {

	private final ContentServer mServer;
	private final Activations mActivations;
	/** Plan id to {fee in cents, name}. */
	private final Map<String, String[]> mPlans = new LinkedHashMap<String, String[]>();

	Registrations(ContentServer server, Activations activations, File data) throws IOException {
		mServer = server;
		mActivations = activations;
		for (String line : Files.readAllLines(new File(data, "plans.txt").toPath())) {
			String[] fields = line.trim().split("\\s+", 3);
			if (fields.length == 3 && !line.startsWith("#")) {
				mPlans.put(fields[0], new String[] { fields[1], fields[2] });
			}
		}
		server.command("get-registration-plans", request -> plans());
		server.command("register-user", this::register);
	}

	private String plans() {
		StringBuilder answer = new StringBuilder("<plans>");
		for (Map.Entry<String, String[]> plan : mPlans.entrySet()) {
			int fee = Integer.parseInt(plan.getValue()[0]);
			answer.append("<plan id=\"").append(plan.getKey()).append("\" name=\"").append(ContentServer.escape(plan.getValue()[1]))
				.append("\" fee=\"").append(fee).append("\" fee-formatted=\"")
				.append(fee == 0 ? "Free" : String.format("$%d.%02d a month", fee / 100, fee % 100)).append("\"/>");
		}
		return answer.append("</plans>").toString();
	}

	private String register(ContentServer.Request request) throws ContentServer.Refusal {
		String email = request.text("email");
		String password = request.text("password");
		String[] plan = mPlans.get(request.text("plan"));
		if (email == null || !email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || password == null || password.isEmpty() || plan == null) {
			throw new ContentServer.Refusal(1, "The registration is incomplete");
		}
		if (mActivations.isUser(email)) {
			throw new ContentServer.Refusal(300, "This e-mail address is already registered");
		}
		boolean paid = Integer.parseInt(plan[0]) > 0;
		if (paid && !mServer.billing.charge(request.text("card-number"))) {
			throw new ContentServer.Refusal(301, "The payment was declined");
		}
		mActivations.addUser(email, password);
		ContentServer.Account account = mServer.addAccount(email, true);
		if (paid) {
			account.subscriptionStatus = 1;
		}
		return "";
	}
}
