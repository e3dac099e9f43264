/*
 * Holds the app-wide constants: payment, region-lookup and notification settings, SMS numbers,
 * timing values and preference keys. Fields of an interface are implicitly public, static and
 * final.
 */
package com.norridex.ppm;

public interface Constants {

	public static final int SERVICE_API_REQUEST_TIMEOUT = 7000;
	public static final int SERVICE_API_GET_DATA_TIMEOUT = 45000;
	public static final int T_SEL_INFO_DURATION = 10000;

	public static final boolean T_SEL_SMS_METHOD = true;
	public static final boolean XL_SMS_METHOD = false;

	public static final String T_SEL_NUMBER = "9111";
	public static final String T_CASH_NUMBER = "2274";
	public static final String RECIPIENT = "support@mail.example";
	public static final String MARKET_NAME = "Book Market";

	/** PayPal Preferences
	 *
	 */
	public static final String PAYPAL_APP_ID = "YOUR_PAYPAL_APP_ID";
	/**
	 * The existing comment ties 1 to PayPal's live environment; PAYPAL_DEV_ENV below is false to
	 * match.
	 */
	public static final int PAYPAL_SERVER = 1; // PayPal live environment

	/**
	 * The two placeholders take the transaction ID first and the amount second.
	 */
	public static final String CREDIT_CARD_URL = "http://payment.example/deal/payment_indobook.php?transaction_id=%1$s&amount=%2$s";
	public static final String CREDIT_CARD_HOST = "payment.example";

	public static final String BO_PROVINCES_URL = "http://regions.example/index.php/publik/propinsi";
	public static final String BO_CITIES_URL = "http://regions.example/index.php/publik/kabupaten/%s";
	public static final String BO_SUB_CITIES_URL = "http://regions.example/index.php/publik/kecamatan/%s/%s";

	public static final String C2DM_SENDER_ID = "YOUR_GCM_SENDER_ID";

	public static final boolean PAYPAL_DEV_ENV = false;

	public static final int PAY_PAL_MAX_RETRY_COUNT = 7;
	public static final int PAY_PAL_RETRY_INTERVAL = 1500;
	public static final String PAY_PAL_CURRENCY = "USD";
	public static final String DATABASE_NAME = "ppm";

	/**
	 * This is evaluated in int arithmetic and then widened to long: 12*60*60*1000 = 43,200,000,
	 * well below the int limit.
	 */
	long CHECK_BOOK_PERIOD = 12 * 60 * 60 * 1000;

	public interface PrefKey {
		/**
		 * AppConstants.isUserAuthorized treats a non-empty value under this key as being signed
		 * in.
		 */
		public static final String READER_ID = "lightEReaderID";
		/**
		 * AppConstants.showBalance reads the same "balance" key through a string literal.
		 */
		public static final String BALANCE = "balance";
		public static final String PASSWORD = "password";
	}
}
