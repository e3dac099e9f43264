// Part of the server replacement (see StoreServer): the payment side shared by magazines, top-ups
// and book orders: the USD rate, card transactions with their gateway page, and the pay keys that
// PayPal reports. Nothing is paid by itself: only a test's own call (payCard, confirmPayPal) pays.
package com.norridex.server;

import com.norridex.server.StoreServer.Request;
import com.norridex.server.StoreServer.Response;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public final class PaymentService {

	static final String API = "/admin/change/credit_card.php";
	/** Rupiah for one US dollar. */
	static final int IDR_PER_USD = 16000;

	/** A card payment opened by the app: what it pays for and whether the gateway took the money. */
	public static final class CardTransaction {
		public final String id;
		public final String userId;
		public final String usedType;
		public final String usedFor;
		public final String amount;
		boolean paid;

		CardTransaction(String id, Request r) {
			this.id = id;
			userId = r.param("user_id");
			usedType = r.param("used_type");
			usedFor = r.param("used_for");
			amount = r.param("payment");
		}
	}

	private final Map<String, CardTransaction> cardTransactions = new HashMap<>();
	private final Set<String> payPalKeys = new HashSet<>();
	private final Map<String, String> claims = new HashMap<>();
	private int nextTransaction = 5001;

	PaymentService(StoreServer server) {
		server.route(API, r -> {
			if ("usd".equals(r.param("convert_to"))) {
				try {
					return Response.text(String.format(Locale.US, "%.2f", Integer.parseInt(r.param("what").trim()) / (float) IDR_PER_USD));
				} catch (NumberFormatException e) {
					return Response.text("Error: not an amount");
				}
			}
			if ("true".equals(r.param("card_type"))) {
				if (server.accounts.byClientId(r.param("user_id")) == null || r.param("payment").isEmpty()) {
					return Response.text("");
				}
				synchronized (this) {
					CardTransaction transaction = new CardTransaction("TRX" + nextTransaction++, r);
					cardTransactions.put(transaction.id, transaction);
					return Response.text(transaction.id);
				}
			}
			return null;
		});
		server.route("/deal/payment_indobook.php", r -> {
			CardTransaction transaction = card(r.param("transaction_id"));
			if (transaction == null) {
				return Response.html("<html><body>Unknown transaction.</body></html>").status(404);
			}
			return Response.html("<html><body><h3>Card payment</h3><p>Transaction " + transaction.id + ": Rp."
					+ transaction.amount + "</p><p>" + (transaction.paid ? "Paid" : "Waiting for the card payment")
					+ "</p></body></html>");
		});
		server.route("/admin/api/megaresult.php", r -> {
			CardTransaction transaction = card(r.param("transaction_id"));
			return Response.html("<html><body>" + (transaction != null && transaction.paid ? "Payment received." : "Payment not received.")
					+ "</body></html>");
		});
	}

	public synchronized CardTransaction card(String id) {
		return cardTransactions.get(id);
	}

	/** The card gateway took the money for this transaction: only a test's own call does this. */
	public synchronized void payCard(String transactionId) {
		cardTransactions.get(transactionId).paid = true;
	}

	/** PayPal reported this pay key as paid: only a test's own call does this. */
	public synchronized void confirmPayPal(String payKey) {
		payPalKeys.add(payKey);
	}

	/**
	 * Takes a paid card transaction id or PayPal pay key for one order (a retry of the same order
	 * may claim it again); false when it is unpaid, unknown or taken by another order.
	 */
	public synchronized boolean claim(String payKey, String order) {
		CardTransaction transaction = cardTransactions.get(payKey);
		boolean paid = transaction != null ? transaction.paid : payPalKeys.contains(payKey);
		return paid && order.equals(claims.computeIfAbsent(payKey, k -> order));
	}
}
