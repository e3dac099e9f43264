/*
 * Dialog that shows one book's details, taken from the arguments set by newInstance. onCreateView
 * fills in the cover from its cached file, the text fields, a trimmed category name and an HTML
 * description. Outside read mode it also sets up the add-to-cart button through the parent
 * fragment as CartShopCallback. For a book not yet in the cart, a stock request then decides
 * whether the button or the stock label is shown. onStop cancels the stock request if it has not
 * finished.
 */
package com.norridex.ppm.book_ordering;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.norridex.net.TaskLoader;
import com.norridex.net.gramedia.GetStockInfoRequest;
import com.norridex.ppm.MainActivity;
import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.model.BookDetails;
import com.norridex.ppm.book_ordering.model.StockInfo;
import com.norridex.ppm.util.BitmapUtils;
import com.norridex.ppm.util.CacheUtils;
import com.util.download.HTTPRequest;
import com.util.download.NetworkException;

import java.io.File;

/**
 * {@link DialogFragment} to show details of the selected book.
 * 
 */
public class BookDetailsDialog extends DialogFragment {

    private static final String LOG_TAG = BookDetailsDialog.class.getName();
    private static final String BOOK_DETAILS = "bookDetails";
    private static final String READ_MODE = "readMode";
    /**
     * Holds only the stock request started by initializeAddToCardButton.
     */
    private TaskLoader<?> loader;

    /**
     * Creates a new instance of this {@link BookDetailsDialog}.
     * 
     * @param bookDetails The book details to display.
     * @return A new instance of this {@link BookDetailsDialog}.
     */
    public static BookDetailsDialog newInstance(final BookDetails bookDetails, final boolean readMode) {
        final BookDetailsDialog bookDetailsDialog = new BookDetailsDialog();
        final Bundle args = new Bundle();
        // Bundle.putSerializable requires BookDetails to be Serializable; onCreateView reads it
        // back with the same key.
        args.putSerializable(BOOK_DETAILS, bookDetails);
        args.putBoolean(READ_MODE, readMode);
        bookDetailsDialog.setArguments(args);
        return bookDetailsDialog;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.bo_book_details, container);
        final BookDetails bookDetails = (getArguments() == null) ? null : (BookDetails) getArguments()
                .getSerializable(BOOK_DETAILS);
        // With no arguments or no stored flag, read mode is false and the cart button is set up.
        final boolean readMode = (getArguments() == null) ? false : getArguments().getBoolean(READ_MODE, false);

        if (bookDetails == null) {
            Log.e(LOG_TAG, "The book details is not set to arguments of fragment dialog.");
            // With no details the dialog is dismissed, and the unfilled view is still returned.
            dismiss();
        }
        else {
            getDialog().setTitle(bookDetails.getTitle());

            final File cacheFile = CacheUtils.getCacheFile(bookDetails);
            final ImageView coverImageView = (ImageView) view.findViewById(R.id.book_cover);
            final int width = getResources().getDimensionPixelSize(R.dimen.details_cover_width);
            final int height = getResources().getDimensionPixelSize(R.dimen.details_cover_height);
            // The cover is scaled to the detail dimensions; a null bitmap falls back to the
            // no_cover drawable.
            final Bitmap bitmap = BitmapUtils.getScaledBitmap(cacheFile, width, height);
            if (bitmap != null) {
                coverImageView.setImageBitmap(bitmap);
            }
            else {
                coverImageView.setImageResource(R.drawable.no_cover);
            }

            ((TextView) view.findViewById(R.id.book_author)).setText(bookDetails.getAuthor());
            ((TextView) view.findViewById(R.id.book_publisher)).setText(bookDetails.getPublisher());
            ((TextView) view.findViewById(R.id.book_publish_date)).setText(bookDetails.getComeOutDate());
            ((TextView) view.findViewById(R.id.book_price)).setText(bookDetails.getPrice());
            ((TextView) view.findViewById(R.id.book_pages)).setText(bookDetails.getPageCount());
            ((TextView) view.findViewById(R.id.book_weight)).setText(bookDetails.getWeight());
            ((TextView) view.findViewById(R.id.book_sizes)).setText(bookDetails.getBookWidth() + " x "
                    + bookDetails.getBookHeight());

            // Removes one leading '>' and one trailing ';', then trims. Example: "> Novels ;"
            // gives start 1 and end 1, substring(1, 9) is " Novels ", and the final trim gives
            // "Novels".
            final String rawCategoryName = bookDetails.getCategoryName().trim();
            final int start = rawCategoryName.startsWith(">") ? 1 : 0;
            final int end = rawCategoryName.endsWith(";") ? 1 : 0;
            final String categoryName = ((start > 0) || (end > 0)) ? rawCategoryName.substring(start,
                    (rawCategoryName.length() - end)) : rawCategoryName;
            ((TextView) view.findViewById(R.id.book_category)).setText(categoryName.trim());

            ((TextView) view.findViewById(R.id.book_language)).setText(bookDetails.getLanguage());
            // The description is rendered as HTML; if it is null, the layout's default text stays.
            if (bookDetails.getDescription() != null) {
                ((TextView) view.findViewById(R.id.book_description)).setText(Html.fromHtml(bookDetails
                        .getDescription()));
            }

            // In read mode the add-to-cart button and stock label keep their layout state.
            if (!readMode) {
                initializeAddToCardButton(bookDetails, view);
            }

            view.findViewById(R.id.close_dialog).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    dismiss();
                }
            });
        }

        return view;
    }

    private void initializeAddToCardButton(final BookDetails bookData, final View rootView) {
        final Activity activity = getActivity();
        // The cart is checked only when the dialog is hosted in MainActivity; otherwise the button
        // starts as not added.
        final boolean isActivityMain = (activity != null) && (activity instanceof MainActivity);
        // The fragment that shows this dialog (BookOrderingFragment) keeps the cart.
        final CartShopCallback callback = (CartShopCallback) getParentFragment();
        final View stockInfoLabel = rootView.findViewById(R.id.book_stock_info);
        final Button addToCartButton = (Button) rootView.findViewById(R.id.book_add_to_cart);
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Without a callback, clicking does nothing.
                if (callback != null) {
                    callback.addBookToShopCard(bookData);
                    // After adding, the button switches to the already-added text and is disabled,
                    // so this dialog cannot add the same book twice.
                    setAddButtonStatus(addToCartButton, true);
                }
            }
        });

        // A book already in the cart skips the stock request and shows the button, disabled.
        final boolean added = isActivityMain && (callback != null) && callback.isBookInShopCart(bookData);
        setAddButtonStatus(addToCartButton, added);
        if (added) {
            addToCartButton.setVisibility(View.VISIBLE);
        }
        else {
            // Until the stock result arrives, the button and label keep their layout visibility;
            // onException only logs, so after a failure they stay that way.
            loader = new TaskLoader<StockInfo>(activity, rootView.findViewById(R.id.book_stock_info_loader)) {
                @Override
                protected HTTPRequest<StockInfo> getRequest() {
                    return new GetStockInfoRequest(bookData);
                }

                @Override
                protected void onResult(final StockInfo result) {
                    // A null result counts as unavailable: the button is hidden and the stock
                    // label is shown.
                    final boolean available = ((result != null) && result.isAvailable());
                    addToCartButton.setVisibility(available ? View.VISIBLE : View.GONE);
                    stockInfoLabel.setVisibility(available ? View.GONE : View.VISIBLE);
                }

                @Override
                protected void onException(final NetworkException ex) {
                    Log.e(LOG_TAG, ex.getMessage(), ex);
                }
            };
            loader.execute((Void) null);
        }
    }

    private void setAddButtonStatus(final Button addToCartButton, final boolean added) {
        // The text and the enabled state always change together: added means already-added text
        // and disabled.
        addToCartButton.setText(added ? R.string.already_added : R.string.add_to_cart);
        addToCartButton.setEnabled(!added);
    }

    @Override
    public void onStop() {
        super.onStop();
        if ((loader != null) && (loader.getStatus() != AsyncTask.Status.FINISHED)) {
            loader.cancel(true);
        }
    }

}
