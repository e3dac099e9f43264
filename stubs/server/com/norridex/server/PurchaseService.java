// Part of the server replacement (see StoreServer): buying magazines (balance, purchase check, paid
// orders), the signed PDF download with Range, push registrations and the operator (SMS) payments.
// An operator payment stays unpaid until a test's own call reports the operator's answer.
package com.norridex.server;

import com.norridex.server.Accounts.Account;
import com.norridex.server.MagazineService.Magazine;
import com.norridex.server.PaymentService.CardTransaction;
import com.norridex.server.StoreServer.Request;
import com.norridex.server.StoreServer.Response;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class PurchaseService {

	private final Accounts accounts;
	private final MagazineService magazines;
	private final PaymentService payments;
	/** GCM registration id of each client id. */
	private final Map<String, String> pushIds = new HashMap<>();
	/** The Range header of each download served, in order ("" when none). */
	public final List<String> ranges = new CopyOnWriteArrayList<>();
	private volatile CountDownLatch slowNetwork = new CountDownLatch(0);

	PurchaseService(StoreServer server) {
		accounts = server.accounts;
		magazines = server.magazines;
		payments = server.payments;
		server.route("/ppmadmin/api/check_status.php", this::payWithBalance);
		for (String path : new String[] {"/ppmadmin/change/credit_card.php", PaymentService.API}) {
			server.route(path, this::order);
		}
		server.route("/ppmadmin/change/download_signed.php", this::download);
		server.route("/tsel/moppm.php", this::registerPush);
		server.route("/tcash/index.php", this::registerPush);
		server.route("/tsel/mofinalppm.php", this::operatorRedirect);
		server.route("/operator/pay.php", r -> {
			String[] order = moData(r.param("mo"));
			Magazine magazine = order == null ? null : magazines.byId(order[2]);
			return magazine == null ? Response.html("<html><body>Unknown order.</body></html>").status(404)
					: Response.html("<html><body><h3>Pay with your phone credit</h3><p>" + magazine.title + ": Rp."
							+ order[3] + "</p><p>Reply YES to the SMS of your operator to pay.</p></body></html>");
		});
	}

	private Response payWithBalance(Request r) {
		Account account = accounts.byClientId(r.param("cid"));
		Magazine magazine = magazines.byId(r.param("bid"));
		if (account == null || magazine == null) {
			return Response.text("Unknown reader or magazine.");
		}
		synchronized (account) {
			if (magazine.price > 0 && !account.ownedMagazines.contains(magazine.bid)) {
				if (!account.pay(magazine.price)) {
					return Response.text("Your balance is too low to buy " + magazine.title + ".");
				}
				account.ownedMagazines.add(magazine.bid);
			}
			return Response.text(String.valueOf(account.balance()));
		}
	}

	/** The purchase check and the paid order confirmation, both signed. */
	private Response order(Request r) {
		String checked = r.param("data[magazine][is_also_bought][magazine_id]");
		String payKey = r.param("data[magazine][order][pay_key]");
		if (checked.isEmpty() && payKey.isEmpty()) {
			return null;
		}
		Account account = accounts.signed(r, "secure[clientid]", "secure[current_date]", "secure[signature]");
		if (account == null) {
			return Response.json("{\"error\":\"The signature is not valid.\"}");
		}
		if (!checked.isEmpty()) {
			return Response.json(account.ownedMagazines.contains(checked) ? "{\"success\":\"1\"}" : "{\"bought\":\"0\"}");
		}
		Magazine magazine = magazines.byId(r.param("data[magazine][order][product_id]"));
		CardTransaction card = payments.card(payKey);
		if (magazine == null || card != null && !Arrays.asList("magazine", magazine.bid, account.clientId)
				.equals(Arrays.asList(card.usedType, card.usedFor, card.userId))) {
			return Response.json("{\"error\":\"The order does not match the payment.\"}");
		}
		if (!payments.claim(payKey, "magazine " + magazine.bid + " " + account.clientId)) {
			return Response.json("{\"error\":\"The payment is not confirmed.\"}");
		}
		account.ownedMagazines.add(magazine.bid);
		return Response.json("{\"success\":\"ok\"}");
	}

	/** A slow network: downloads wait until {@link #resumeDownloads()} (at most 20 s). */
	public void holdDownloads() {
		slowNetwork = new CountDownLatch(1);
	}

	public void resumeDownloads() {
		slowNetwork.countDown();
	}

	private Response download(Request r) throws InterruptedException {
		slowNetwork.await(20, TimeUnit.SECONDS);
		Account account = accounts.signed(r, "cid", "current_date", "signature");
		Magazine magazine = magazines.byId(r.param("bid"));
		if (account == null || magazine == null) {
			return Response.text("Forbidden").status(403);
		}
		if (magazine.price > 0 && !account.ownedMagazines.contains(magazine.bid)) {
			return Response.text("The magazine is not bought.").status(403);
		}
		byte[] pdf = MagazineService.pdf(magazine);
		String range = r.header("Range");
		ranges.add(range == null ? "" : range);
		if (range == null || !range.matches("bytes=\\d+-")) {
			return new Response("application/pdf", pdf);
		}
		int from = Integer.parseInt(range.substring(6, range.length() - 1));
		if (from >= pdf.length) {
			return Response.text("Range not satisfiable").status(416).header("Content-Range", "bytes */" + pdf.length);
		}
		return new Response("application/pdf", Arrays.copyOfRange(pdf, from, pdf.length)).status(206)
				.header("Content-Range", "bytes " + from + "-" + (pdf.length - 1) + "/" + pdf.length);
	}

	private Response registerPush(Request r) {
		if (!"userid_regid".equals(r.param("update")) || accounts.byClientId(r.param("user_id")) == null
				|| r.param("reg_id").isEmpty()) {
			return Response.text("error");
		}
		synchronized (pushIds) {
			pushIds.put(r.param("user_id"), r.param("reg_id"));
		}
		return Response.text("ok");
	}

	/** XL: the operator's payment page for the keyword text the app would send by SMS. */
	private Response operatorRedirect(Request r) {
		String[] order = moData(r.param("mo_data"));
		String error = order == null || !"geturl".equals(r.param("update")) ? "The order is not valid."
				: !order[3].equals(r.param("price")) ? "The price is not valid."
				: pushId(order[1]) == null ? "Register for push messages first." : null;
		if (error != null) {
			return Response.xml("<xml><message>" + error + "</message></xml>");
		}
		String url = "http://payment.example/operator/pay.php?mo=" + URLEncoder.encode(r.param("mo_data"), StandardCharsets.UTF_8);
		return Response.xml("<xml><redirect_url>" + url + "</redirect_url><message>"
				+ "Confirm the payment on the operator's page.</message></xml>");
	}

	/** Keyword text "INDOBOOKS|IB<thousands> <client id> <bid> <price> ppm" of a known reader and magazine, or null. */
	private String[] moData(String text) {
		String[] order = text.trim().split(" ");
		if (order.length != 5 || !order[0].matches("(INDOBOOKS|IB)\\d+") || !"ppm".equals(order[4])
				|| accounts.byClientId(order[1]) == null) {
			return null;
		}
		Magazine magazine = magazines.byId(order[2]);
		return magazine != null && String.valueOf(magazine.price).equals(order[3])
				&& order[0].replaceFirst("^(INDOBOOKS|IB)", "").equals(String.valueOf((magazine.price + 999) / 1000))
				? order : null;
	}

	private String pushId(String clientId) {
		synchronized (pushIds) {
			return pushIds.get(clientId);
		}
	}

	/**
	 * The operator's answer to a keyword text sent to 9111 or confirmed on its page: only a test's own
	 * call reports it. When charged, the magazine becomes the reader's. Returns the extras of the push
	 * sent to the reader's registered device (error "false" when bought).
	 */
	public Map<String, String> operatorAnswer(String smsText, boolean charged) {
		String[] order = moData(smsText);
		if (order == null || pushId(order[1]) == null) {
			throw new IllegalArgumentException("No order of a registered device: " + smsText);
		}
		Magazine magazine = magazines.byId(order[2]);
		if (charged) {
			accounts.byClientId(order[1]).ownedMagazines.add(magazine.bid);
		}
		Map<String, String> push = new HashMap<>();
		push.put("error", String.valueOf(!charged));
		push.put("book_id", magazine.bid);
		push.put("book_url", "files/" + magazine.fileName());
		push.put("book_cover", "covers/" + magazine.bid + ".png");
		return push;
	}
}
