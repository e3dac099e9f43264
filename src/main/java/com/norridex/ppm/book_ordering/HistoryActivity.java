/*
 * Lists the user's past order transactions and shows one transaction's books in a dialog when it
 * is tapped. Transactions load once through a TaskLoader into an ArrayAdapter. Opening a
 * transaction fetches its books' details one request at a time, starting each request from the
 * previous result. The finished list is cached per transaction in loadedBooks, so a later tap
 * shows the dialog without new requests. A network error in either chain shows a retry view that
 * resumes from the failed step. The loader field holds whichever request is current, so onDestroy
 * can cancel it.
 */
package com.norridex.ppm.book_ordering;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.norridex.model.BookData;
import com.norridex.net.TaskLoader;
import com.norridex.net.gramedia.GetBookDetailsRequest;
import com.norridex.net.gramedia.GetTransactionsRequest;
import com.norridex.ppm.CyrusBookActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.BookDetails;
import com.norridex.ppm.book_ordering.model.TransactionInfo;
import com.norridex.ppm.util.BooksOrderUtils;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class HistoryActivity extends CyrusBookActivity {
	
	private static final String LOG_TAG = HistoryActivity.class.getName();
	
	private TaskLoader<?> loader;
	private TransactionAdapter transactionAdapter;
	/**
	 * HashMap keyed by TransactionInfo, so lookups rely on its equals and hashCode; an entry is
	 * added only after every book of a transaction has loaded.
	 */
	private Map<TransactionInfo, ArrayList<BookDetails>> loadedBooks = new HashMap<TransactionInfo, ArrayList<BookDetails>>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.bo_history_layout);
		
		loadTransactions();
		
		ListView listView = (ListView)findViewById(R.id.bo_transactions_list);
		listView.setAdapter(transactionAdapter = new TransactionAdapter(this));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				openTransaction(transactionAdapter.getItem(i));
			}
		});
	}
	
	private void loadTransactions() {
		loader = new TaskLoader<List<TransactionInfo>>(this, findViewById(R.id.loading_view)) {
			
			@Override
			protected HTTPRequest<List<TransactionInfo>> getRequest() throws NetworkException {
				return new GetTransactionsRequest(HistoryActivity.this);
			}

			@Override
			protected void onResult(List<TransactionInfo> result) {
				for (TransactionInfo transaction : result) {
					transactionAdapter.add(transaction);
				}
			}

			@Override
			protected void onException(NetworkException exception) {
				// Cleared so onDestroy has nothing to cancel; retry calls loadTransactions, which
				// builds a new loader.
				loader = null;
				BooksOrderUtils.loadException(findViewById(R.id.retry_view), new BooksOrderUtils.OnRetryListener() {
					@Override
					public void onRetry() {
						loadTransactions();
					}
				});
			}
		};
		loader.execute((Void) null);
	}
	
	@Override
	protected void onDestroy() {
		// Cancels only a loader that has not finished; a finished loader, or one cleared after an
		// error, is left alone.
		if (loader != null && loader.getStatus() != AsyncTask.Status.FINISHED) {
			loader.cancel(true);
			loader = null;
		}
		super.onDestroy();
	}
	
	private void openTransaction(final TransactionInfo transactionInfo) {
		final ArrayList<BookDetails> bookDetailses = loadedBooks.get(transactionInfo);
		if (bookDetailses != null) {
			showTransactionDialog(transactionInfo, bookDetailses);
		} else {
			// Each uncached tap starts with a new empty list; only retry continues with a partly
			// filled list.
			final ArrayList<BookDetails> books = new ArrayList<BookDetails>();
			loadBooks(transactionInfo, books, 0);
		}
	}
	
	/**
	 * Loads the book at index, then calls itself with index + 1 until the last book. Example: a
	 * transaction with 3 books requests indices 0, 1 and 2; after the third result the 3-book list
	 * is cached and shown.
	 */
	private void loadBooks(final TransactionInfo transactionInfo, final ArrayList<BookDetails> books, final int index) {
		loader = new TaskLoader<BookDetails>(this, findViewById(R.id.loading_view)) {
			@Override
			protected HTTPRequest<BookDetails> getRequest() {
				return new GetBookDetailsRequest(transactionInfo.getBooks().get(index));
			}

			@Override
			protected void onResult(BookDetails result) {
				// Results that arrive while the activity is finishing are dropped, so no next
				// request is started and no dialog is added.
				if (!isFinishing()) {
					BookData bookData = transactionInfo.getBooks().get(index);
					// Replaces the price in the detail response with the price stored in the
					// transaction.
					result.setPrice(bookData.getPrice());
					books.add(result);
					if (index + 1 < transactionInfo.getBooks().size()) {
						loadBooks(transactionInfo, books, index + 1);
					} else {
						loadedBooks.put(transactionInfo, books);
						showTransactionDialog(transactionInfo, books);
					}
				}
			}

			@Override
			protected void onException(NetworkException exception) {
				loader = null;
				BooksOrderUtils.loadException(findViewById(R.id.retry_view), new BooksOrderUtils.OnRetryListener() {
					@Override
					public void onRetry() {
						// Retries the same index with the same list, so books already loaded are
						// kept and not requested again.
						loadBooks(transactionInfo, books, index);
					}
				});
			}
		};
		loader.execute((Void) null);
	}
	
	private void showTransactionDialog(TransactionInfo transactionInfo, ArrayList<BookDetails> books) {
		// The books can arrive after the screen's state is saved (home pressed while loading).
		getSupportFragmentManager().beginTransaction().add(TransactionInfoDialog.newInstance(transactionInfo, books), "transaction")
				.commitAllowingStateLoss();
	}

	public void onBackPressed(View backButton) {
		onBackPressed();
	}
	
	private static class TransactionAdapter extends ArrayAdapter<TransactionInfo> {
		
		private static final int RES_ID = R.layout.bo_transaction_item;
		/**
		 * Formats the order date as day.month.year on one line and hours:minutes:seconds on the
		 * next.
		 */
		private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy\nHH:mm:ss");
		
		public TransactionAdapter(Context context) {
			super(context, RES_ID);
		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			if (view == null) {
				view = View.inflate(getContext(), RES_ID, null);
			}
			TransactionInfo transactionInfo = getItem(i);
			((TextView)view.findViewById(R.id.bo_transaction_date)).setText(DATE_FORMAT.format(transactionInfo.getOrderDate()));
			// totalPrice is the delivery cost plus each book's integer price; totalBooks is the
			// number of books.
			int totalPrice = 0, totalBooks = transactionInfo.getBooks().size();
			// If the delivery cost does not parse, the error is logged, no book prices are added
			// and the total stays 0; an error inside the loop keeps the sum reached so far.
			// Example: cost "15000" with books at 50000 and 30000 gives 95000 for 2 books.
			try {
				totalPrice += Integer.valueOf(transactionInfo.getDeliveryData().getCost());
				for (BookData bookDetails : transactionInfo.getBooks()) {
					totalPrice += bookDetails.getPriceInt();
				}
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, e.getMessage(), e);
			}
			((TextView)view.findViewById(R.id.bo_transaction_cost)).setText(getContext().getResources()
					.getString(R.string.bo_transaction_cost, totalPrice, totalBooks));
			return view;
		}
	}
}
