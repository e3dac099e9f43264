// Part of the server replacement (see StoreServer): voucher codes, balance top-ups paid through
// PaymentService, and vouchers ordered by bank transfer. No voucher code exists until a test's own
// call creates one.
package com.norridex.server;

import com.norridex.server.Accounts.Account;
import com.norridex.server.StoreServer.Request;
import com.norridex.server.StoreServer.Response;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class VoucherService {

	/** Voucher codes not yet redeemed, with their amounts. */
	private final Map<String, Integer> codes = new HashMap<>();
	private final Set<String> redeemed = new HashSet<>();
	/** Pay keys whose top-up was credited, so that a retried order is not credited twice. */
	private final Set<String> credited = new HashSet<>();
	/** Bank-transfer voucher orders: the fields the app sent, with "order" and "product_name". */
	public final List<Map<String, String>> orders = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	private final StoreServer server;

	VoucherService(StoreServer server) {
		this.server = server;
		server.route("/ppmadmin/api/voucher.php", this::redeem);
		server.route(PaymentService.API, r -> {
			if ("products".equals(r.param("get_info"))) {
				JSONArray products = new JSONArray();
				for (String[] row : server.seed("topup")) {
					products.put(new JSONObject().put("id", row[0]).put("name", row[1]).put("cost", row[2]));
				}
				return Response.json(products.toString());
			}
			return r.params.containsKey("data[order_product][pay_key]") ? topUp(r) : null;
		});
		server.route("/indobooks/get-products.php", r -> {
			JSONObject lists = new JSONObject();
			for (String[] row : server.seed("voucher_product")) {
				lists.append(row[0], new JSONObject().put("product_id", row[1]).put("product_name", row[2])
						.put("catalog", row[3]).put("group_id", row[4]).put("operator", row[5])
						.put("poin", row[6]).put("poin_f", rupiah(row[6])).put("price", row[7]).put("price_f", rupiah(row[7]))
						.put("shipment", row[8]).put("status", row[9]));
			}
			return Response.json(lists.toString());
		});
		server.route("/indobooks/post.php", this::order);
	}

	/** A new voucher code worth the amount: only a test's own call makes one. */
	public synchronized void create(String code, int amount) {
		codes.put(code, amount);
	}

	private synchronized Response redeem(Request r) {
		Account account = server.accounts.byClientId(r.param("cid"));
		String code = r.param("vcode").trim();
		if (account == null) {
			return Response.text("Unknown client.");
		}
		if (redeemed.contains(code)) {
			return Response.text("The voucher code has already been used.");
		}
		Integer amount = codes.remove(code);
		if (amount == null) {
			return Response.text("The voucher code is not valid.");
		}
		redeemed.add(code);
		account.credit(amount);
		return Response.text(String.valueOf(account.balance()));
	}

	private Response topUp(Request r) throws Exception {
		Account account = server.accounts.signed(r, "secure[clientid]", "secure[current_date]", "secure[signature]");
		String payKey = r.param("data[order_product][pay_key]");
		String[] product = row("topup", 0, r.param("data[order_product][product_id]"));
		if (account == null) {
			return Response.json("{\"error\":\"The request is not signed.\"}");
		}
		if (product == null) {
			return Response.json("{\"error\":\"Unknown product.\"}");
		}
		if (!server.payments.claim(payKey, "topup:" + account.clientId + ":" + product[0])) {
			return Response.json("{\"error\":\"The payment has not been received.\"}");
		}
		synchronized (this) {
			if (credited.add(payKey)) {
				account.topUp(Integer.parseInt(product[2]));
			}
		}
		return Response.json(new JSONObject().put("error", "false").put("success", "ok")
				.put("balance", String.valueOf(account.balance1)).put("balance2", String.valueOf(account.balance2)).toString());
	}

	private synchronized Response order(Request r) {
		String[] product = row("voucher_product", 1, r.param("TipeVoucher"));
		if (r.param("nama").isEmpty() || r.param("email").isEmpty() || r.param("nomor3").isEmpty() || !"agree".equals(r.param("agree"))) {
			return Response.html("<p>Please fill in your name, phone number and e-mail and accept the terms.</p>");
		}
		if (product == null) {
			return Response.html("<p>The chosen voucher is not on sale.</p>");
		}
		Map<String, String> order = new LinkedHashMap<>(r.params);
		order.put("order", "BT" + (1001 + orders.size()));
		order.put("product_name", product[2]);
		orders.add(order);
		return Response.html("<p>Thank you, " + r.param("nama") + ".</p><p>Order " + order.get("order") + ": " + product[2]
				+ ".</p><p>Please transfer Rp " + rupiah(product[7]) + " to our " + r.param("JenisPembayaran")
				+ " account with the order number as the note. The voucher code is sent to " + r.param("email")
				+ " once the transfer has been received.</p>");
	}

	private String[] row(String section, int column, String value) {
		for (String[] row : server.seed(section)) {
			if (row[column].equals(value)) {
				return row;
			}
		}
		return null;
	}

	private static String rupiah(String amount) {
		return String.format(Locale.US, "%,d", Integer.parseInt(amount)).replace(',', '.');
	}
}
