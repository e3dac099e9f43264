// Part of the server replacement (see StoreServer): registration, log in and out, balance, account
// data, password reset and change, and the banner and info pages.
package com.norridex.server;

import com.norridex.server.Accounts.Account;
import com.norridex.server.StoreServer.Request;
import com.norridex.server.StoreServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class AccountService {

	private static final String API = "/ppmadmin/api/";

	/** Password reminders the server has mailed: "to|text". */
	static final List<String> OUTBOX = Collections.synchronizedList(new ArrayList<String>());

	static void install(StoreServer server) {
		Accounts accounts = server.accounts;
		server.route(API + "register_client_new2.php", r -> register(accounts, r));
		server.route(API + "login_client_new2.php", r -> login(accounts, r));
		server.route(API + "get_balance.php", r -> {
			Account account = accounts.byClientId(r.param("cid"));
			return Response.text(account == null ? "0" : String.valueOf(account.balance()));
		});
		server.route(API + "forgetpwd.php", r -> {
			Account account = accounts.byEmail(r.param("email"));
			if (account == null) {
				return Response.text("The e-mail is not registered.");
			}
			OUTBOX.add(account.email + "|Your password: " + account.password);
			return Response.text("success");
		});
		server.route(API + "chgpwd.php", r -> {
			Account account = accounts.signed(r, "cid", "current_date", "signature");
			if (account == null) {
				return Response.text("The current password is wrong.");
			}
			if (r.param("new_password").isEmpty()) {
				return Response.text("The new password is empty.");
			}
			account.password = r.param("new_password");
			return Response.text("success");
		});
		server.route(API + "logout.php", r -> {
			Account account = accounts.byEmail(r.param("email"));
			if (account != null && account.deviceMac.equals(r.param("deviceMac"))) {
				account.deviceMac = "";
			}
			return Response.text("ok");
		});
		server.route(API + "client.php", r -> {
			JSONArray info = new JSONArray();
			Account account = accounts.signed(r, "clientid", "current_date", "signature");
			if (account != null) {
				info.put(new JSONObject()
						.put("balance", String.valueOf(account.balance()))
						.put("balance1", String.valueOf(account.balance1))
						.put("balance2", String.valueOf(account.balance2))
						.put("gameloft_qty", "0")
						.put("expire_date", account.expireDate));
			}
			return Response.json(new JSONObject().put("clientinfo", info).toString());
		});
		server.route("/banner/banner.php", r -> Response.html(
				"<html><body><a href=\"http://books.example/info/more.html\">New magazines every week</a></body></html>"));
		server.route("/info/more.html", r -> Response.html(
				"<html><body><h3>More</h3><a href=\"local:help.html\">Help</a></body></html>"));
		server.route("/info/help.html", r -> Response.html(
				"<html><body><h3>Help</h3><p>Buy magazines in the Store tab, read them in the Library.</p></body></html>"));
	}

	private static Response register(Accounts accounts, Request r) {
		String email = r.param("email").trim();
		if (r.param("name").trim().isEmpty() || email.isEmpty() || r.param("password").isEmpty()) {
			return Response.text("error-Name, e-mail and password are required.");
		}
		if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
			return Response.text("error-The e-mail address is not valid.");
		}
		Account account = accounts.register(email, r.param("password"));
		if (account == null) {
			return Response.text("error-The e-mail is already registered.");
		}
		for (String field : new String[] {"name", "address", "phone", "dob", "gender", "ref_email"}) {
			account.profile.put(field, r.param(field));
		}
		return Response.text("ok");
	}

	private static Response login(Accounts accounts, Request r) {
		Account account = accounts.byEmail(r.param("email"));
		if (account == null || !account.password.equals(r.param("password"))) {
			return Response.text("-1");
		}
		if (!account.deviceMac.isEmpty() && !account.deviceMac.equals(r.param("deviceMac"))) {
			return Response.text("error-This e-mail is signed in on another device.");
		}
		account.deviceMac = r.param("deviceMac");
		return Response.text(Accounts.wireId(account.readerId) + "-" + Accounts.wireId(account.clientId));
	}
}
