/*
 * Stores payment transactions in the PAY_PAL_TRANSACTION table and converts each field to a column
 * type: the date becomes epoch milliseconds, the status becomes 0 or 1, and the custom data
 * becomes a Java-serialized blob. createInstance and createContentValues mirror each other; the
 * base class uses them in getRecords and insertObject. Lookup and update go by pay key rather than
 * ID, and getTransaction returns the first match or null.
 */
package com.norridex.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.text.TextUtils;
import android.util.Log;

import com.norridex.model.PaymentTransaction;
import com.norridex.ppm.util.StreamUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Date;
import java.util.List;

public class PaymentDBFacade extends AbstractObjectDBFacade<PaymentTransaction> {

	private static final String LOG_TAG = PaymentDBFacade.class.getName();

	public PaymentDBFacade(Context context) {
		super(context);
	}

	@Override
	String getTableName() {
		return DBInitializer.Table.PAY_PAL_TRANSACTION.name();
	}

	@Override
	String[] getColumns() {
		return new String[] { "ID", "TRX_DATE",
				"TRX_AMOUNT", "TRX_STATUS",
				"TRX_TYPE", "TRX_PAY_KEY",
				"TRX_CUSTOM_DATA", "TRX_DESCRIPTION" };
	}

	@Override
	PaymentTransaction createInstance(Cursor cursor) throws SQLException {
		PaymentTransaction paymentTransaction = new PaymentTransaction();

		paymentTransaction.setId(cursor.getLong(cursor
				.getColumnIndexOrThrow("ID")));
		long trx_date_ms = cursor
				.getLong(cursor.getColumnIndexOrThrow("TRX_DATE"));

		// createContentValues stores a missing date as -1, so only positive values become a Date.
		// For example, -1 leaves the date null, and 1000 gives one second past the epoch.
		if (trx_date_ms > 0) {
			paymentTransaction.setDate(new Date(trx_date_ms));
		}

		paymentTransaction.setAmount(cursor.getString(cursor
				.getColumnIndexOrThrow("TRX_AMOUNT")));

		// Only a stored 1 reads as true; any other integer reads as false.
		paymentTransaction.setStatus(cursor.getInt(cursor
				.getColumnIndexOrThrow("TRX_STATUS")) == 1);

		paymentTransaction.setType(cursor.getString(cursor
				.getColumnIndexOrThrow("TRX_TYPE")));

		paymentTransaction.setPayKey(cursor.getString(cursor
				.getColumnIndexOrThrow("TRX_PAY_KEY")));

		paymentTransaction.setDescription(cursor.getString(cursor
				.getColumnIndexOrThrow("TRX_DESCRIPTION")));

		byte[] bs = cursor
				.getBlob(cursor
						.getColumnIndexOrThrow("TRX_CUSTOM_DATA"));

		// If deserialization fails, the error is logged and the custom data stays unset, so the
		// rest of the row still loads.
		if (bs != null) {
			ObjectInputStream ois = null;
			try {
				ois = new ObjectInputStream(new ByteArrayInputStream(bs));
				Serializable customData = (Serializable) ois.readObject();

				paymentTransaction.setCustomData(customData);
			} catch (IOException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			} catch (ClassNotFoundException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			} finally {
				StreamUtils.close(ois);
			}
		}

		return paymentTransaction;
	}

	@Override
	ContentValues createContentValues(PaymentTransaction paymentTransaction) {

		ContentValues cv = new ContentValues();

		cv.put("ID", paymentTransaction.getId());

		// -1 marks an absent date, and createInstance turns any non-positive value back into null.
		long trx_data_ms = -1;
		if (paymentTransaction.getDate() != null) {
			trx_data_ms = paymentTransaction.getDate().getTime();
		}

		cv.put("TRX_DATE", trx_data_ms);

		cv.put("TRX_AMOUNT", paymentTransaction.getAmount());

		// The value is written as 1 or 0, which the == 1 test in createInstance reads back.
		cv.put("TRX_STATUS",
				paymentTransaction.getStatus() ? 1 : 0);

		cv.put("TRX_TYPE", paymentTransaction.getType());

		cv.put("TRX_PAY_KEY", paymentTransaction.getPayKey());

		cv.put("TRX_DESCRIPTION", paymentTransaction.getDescription());

		// When custom data is null or serialization throws, TRX_CUSTOM_DATA is left out of the
		// values entirely.
		if (paymentTransaction.getCustomData() != null) {
			ByteArrayOutputStream bos = null;
			ObjectOutputStream out = null;
			try {
				bos = new ByteArrayOutputStream();
				out = new ObjectOutputStream(bos);
				out.writeObject(paymentTransaction.getCustomData());

				cv.put("TRX_CUSTOM_DATA", bos.toByteArray());
			} catch (IOException ex) {
				Log.e(LOG_TAG, ex.getMessage(), ex);
			} finally {
				StreamUtils.close(out);
				StreamUtils.close(bos);
			}
		}

		return cv;
	}

	/**
	 * A null or empty key returns null and runs no query. When several rows share the key, the
	 * first row the query returns is used, and the query sets no order.
	 */
	public PaymentTransaction getTransaction(String payKey) {

		PaymentTransaction paymentTransaction = null;

		if (!TextUtils.isEmpty(payKey)) {
			List<PaymentTransaction> transactions = getRecords(
					"TRX_PAY_KEY = ?",
					new String[] { payKey });

			if (!transactions.isEmpty()) {
				paymentTransaction = transactions.get(0);
			}
		}

		return paymentTransaction;
	}

	@Override
	public boolean updateObject(PaymentTransaction object) {
		
		// Rows are matched by pay key, not ID, so every row sharing this pay key is rewritten. Each
		// row keeps its own ID.
		ContentValues values = createContentValues(object);
		values.remove("ID");
		return db.update(getTableName(), values,
				"TRX_PAY_KEY = ?",
				new String[] { object.getPayKey() }) > 0;
	}

	@Override
	public boolean deleteObject(PaymentTransaction object) {
		// TODO delete purchase transaction
		return false;
	}
}
