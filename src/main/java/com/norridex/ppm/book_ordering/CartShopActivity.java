/*
 * Shows the books in a shopping cart passed in the launch intent, lets the user remove single
 * books or clear the cart, and starts the ordering screen. Removing and clearing change the cart's
 * book list in place, then refresh the adapter and the price line. Back, clear and a successful
 * order each return RESULT_OK with the cart and an openTransactions flag, which is true only after
 * an order succeeds.
 */
package com.norridex.ppm.book_ordering;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.norridex.ppm.CyrusBookActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.BookDetails;
import com.norridex.ppm.book_ordering.model.CartShop;
import com.norridex.ppm.book_ordering.order.BookOrderingActivity;
import com.norridex.ppm.book_ordering.order.BookOrderingDetailsAdapter;

public class CartShopActivity extends CyrusBookActivity implements CartShopCallback,
		BookOrderingDetailsAdapter.OnBookRemoveListener {
	
	public static final String INTENT_SHOP_CART = "shopCart";
    public static final String INTENT_OPEN_TRANSACTIONS = "openTransactions";

    private static final int ACTIVITY_REQUEST_ORDERING = 1;
	
	private CartShop cartShop;
	private BookOrderingDetailsAdapter adapter;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bo_cart_shop_layout);
		// If the intent has no extras or no cart, cartShop stays null and the activity finishes
		// without setting a result.
		cartShop = getIntent().getExtras() == null ? null : (CartShop)getIntent().getExtras().get(INTENT_SHOP_CART);
		if (cartShop == null) {
			finish();
		} else {
			GridView gridView = (GridView)findViewById(R.id.bo_books_in_cart_shop);
			adapter = new BookOrderingDetailsAdapter(this, cartShop.getBooks(), this);
			gridView.setAdapter(adapter);
			gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
					// The click position indexes the cart's book list directly, the same list the
					// adapter was given.
					BookDetailsDialog.newInstance(cartShop.getBooks().get(i), true).show(getSupportFragmentManager(), 
                            "book_details_dialog");
				}
			});
			
			// Sets the first enabled state of the order button and the totals text.
			invalidatePrice();
		}
	}
	
	@Override
	public void onBackPressed() {
        setResult(false);
		super.onBackPressed();
	}

	/**
	 * Adding does nothing here, and every book reports as already in the cart.
	 */
	@Override
	public void addBookToShopCard(BookDetails bookDetails) {}

	@Override
	public boolean isBookInShopCart(BookDetails bookDetails) {
		return true;
	}
	
	public void onClear(View clearButton) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.shop_cart_remove_title);
		builder.setMessage(getResources().getString(R.string.shop_cart_clear_message));
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				// Empties the cart's own list, then returns the emptied cart to the caller with
				// openTransactions false.
				cartShop.getBooks().clear();
				adapter.notifyDataSetChanged();
				invalidatePrice();
                setResult(false);
				finish();
			}
		});
		builder.create().show();
	}
	
	public void onOrder(View orderButton) {
		// Ordering an empty cart does nothing; invalidatePrice also disables the order button in
		// that case.
		if (!cartShop.getBooks().isEmpty()) {
			startActivityForResult(new Intent(this, BookOrderingActivity.class).putExtra("cartShop", cartShop), 
					ACTIVITY_REQUEST_ORDERING);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the ordering screen empties the cart and finishes with
		// openTransactions true; any other result leaves the cart and this screen as they are.
		if (requestCode == ACTIVITY_REQUEST_ORDERING) {
			if (resultCode == RESULT_OK) {
				cartShop.getBooks().clear();
                setResult(true);
				finish();
			}
		}
	}
    
    /**
     * Puts the current cart, including any removals, and the flag into the result under the public
     * extra keys.
     */
    private void setResult(boolean openTransactions) {
        setResult(RESULT_OK, new Intent().putExtra(INTENT_SHOP_CART, cartShop)
                .putExtra(INTENT_OPEN_TRANSACTIONS, openTransactions));
    }
	
	@Override
	public void onRemove(int position) {
		// The book is captured before the dialog opens, so confirming removes that object with
		// remove(Object), not by position.
		final BookDetails bookDetails = adapter.getItem(position);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.shop_cart_remove_title);
		builder.setMessage(getResources().getString(R.string.shop_cart_remove_message, bookDetails.getTitle()));
		builder.setNegativeButton(android.R.string.no, null);
		builder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				cartShop.getBooks().remove(bookDetails);
				adapter.notifyDataSetChanged();
				invalidatePrice();
			}
		});
		builder.create().show();
	}
	
	private void invalidatePrice() {
		// The order button stays enabled only while the cart holds at least one book.
		findViewById(R.id.bo_shop_cart_order).setEnabled(!cartShop.getBooks().isEmpty());
		TextView cartInfo = (TextView)findViewById(R.id.bo_shop_cart_information);
		Tools.updateCartInformation(this, cartShop, cartInfo);
	}

	public void onBackPressed(View view) {
		onBackPressed();
	}
}
