// Part of the server replacement (see StoreServer): the registered readers, their balances and the
// request signatures the app makes with utils/SignatureTool.
package com.norridex.server;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public final class Accounts {

	private static final String ID_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz23456789";
	private static final long HALF_DAY = 12 * 60 * 60 * 1000L;

	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> byEmail = new LinkedHashMap<>();
	private final Map<String, Account> byClientId = new LinkedHashMap<>();
	private int nextClientId = 1001;

	public static final class Account {
		public final String email;
		public final String readerId;
		public final String clientId;
		public final Map<String, String> profile = new LinkedHashMap<>();
		public final Set<String> ownedMagazines = new LinkedHashSet<>();
		public String password;
		public String deviceMac = "";
		public String expireDate;
		/** Credit from voucher codes. */
		public int balance1;
		/** Credit from top-ups (PayPal, card): what the book store shows and spends. */
		public int balance2;

		Account(String email, String password, String readerId, String clientId) {
			this.email = email;
			this.password = password;
			this.readerId = readerId;
			this.clientId = clientId;
		}

		public synchronized int balance() {
			return balance1 + balance2;
		}

		/** Takes the amount from the voucher credit first; false when the balance is too low. */
		public synchronized boolean pay(int amount) {
			if (amount > balance()) {
				return false;
			}
			int fromVouchers = Math.min(amount, balance1);
			balance1 -= fromVouchers;
			balance2 -= amount - fromVouchers;
			return true;
		}

		/** Takes the amount from the top-up credit only; false when it is too low. */
		public synchronized boolean payFromTopUps(int amount) {
			if (amount > balance2) {
				return false;
			}
			balance2 -= amount;
			return true;
		}

		public synchronized void credit(int amount) {
			balance1 += amount;
		}

		public synchronized void topUp(int amount) {
			balance2 += amount;
		}
	}

	/** Creates an account; returns null when the e-mail is taken. */
	public synchronized Account register(String email, String password) {
		String key = email.trim().toLowerCase();
		if (byEmail.containsKey(key)) {
			return null;
		}
		StringBuilder readerId = new StringBuilder();
		for (int i = 0; i < 20; i++) {
			readerId.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
		}
		Account account = new Account(email.trim(), password, readerId.toString(), String.valueOf(nextClientId++));
		account.expireDate = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + 365 * 2 * HALF_DAY));
		byEmail.put(key, account);
		byClientId.put(account.clientId, account);
		return account;
	}

	public synchronized Account byEmail(String email) {
		return byEmail.get(email.trim().toLowerCase());
	}

	public synchronized Account byClientId(String clientId) {
		return byClientId.get(clientId);
	}

	/** An id as the app's AppConstants.dycrpt reads it: hex of its characters, reversed. */
	public static String wireId(String id) {
		StringBuilder hex = new StringBuilder();
		for (char c : id.toCharArray()) {
			hex.append(String.format("%02x", (int) c));
		}
		return hex.reverse().toString();
	}

	/**
	 * The account whose signature the request carries, or null. The signature is the reader id XOR
	 * (date + password cut or '0'-padded to 6), as big integers of their UTF-8 bytes, read back as
	 * UTF-8 and NUL-padded on the left to the reader id's length; a POST form carries it as ISO-8859-1.
	 */
	public Account signed(StoreServer.Request request, String clientKey, String dateKey, String signatureKey) {
		Account account = byClientId(request.param(clientKey));
		if (account == null) {
			return null;
		}
		String date = request.param(dateKey);
		if (!isCurrent(date)) {
			return null;
		}
		String expected = signature(account.readerId, date, account.password);
		if ("POST".equals(request.method)) {
			expected = new String(expected.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.ISO_8859_1);
		}
		return expected.equals(request.param(signatureKey)) ? account : null;
	}

	static String signature(String readerId, String date, String password) {
		String pass = password.length() > 6 ? password.substring(0, 6) : password;
		StringBuilder padded = new StringBuilder(pass);
		while (padded.length() < 6) {
			padded.append('0');
		}
		String key = date + padded;
		String result = "";
		if (readerId.length() == key.length()) {
			BigInteger a = new BigInteger(readerId.getBytes(StandardCharsets.UTF_8));
			BigInteger b = new BigInteger(key.getBytes(StandardCharsets.UTF_8));
			result = new String(a.xor(b).toByteArray(), StandardCharsets.UTF_8);
		}
		StringBuilder out = new StringBuilder();
		for (int i = result.length(); i < readerId.length(); i++) {
			out.append((char) 0);
		}
		return out.append(result).toString();
	}

	/** The app's "yyyyMMddhhmmss" dates use a 12-hour clock: the time must be now, modulo 12 hours. */
	private static boolean isCurrent(String date) {
		try {
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddhhmmss");
			format.setLenient(false);
			long diff = Math.abs(System.currentTimeMillis() - format.parse(date).getTime()) % HALF_DAY;
			return Math.min(diff, HALF_DAY - diff) < 15 * 60 * 1000L;
		} catch (ParseException e) {
			return false;
		}
	}
}
