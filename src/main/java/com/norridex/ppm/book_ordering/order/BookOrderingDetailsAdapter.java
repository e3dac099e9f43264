/*
 * Lists cart books with the shared book item layout and reports presses on each row's remove
 * button to a listener by row position.
 */
package com.norridex.ppm.book_ordering.order;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.norridex.ppm.R;
import com.norridex.ppm.book_ordering.BookDataAdapter;
import com.norridex.ppm.book_ordering.model.BookDetails;

import java.util.List;

public class BookOrderingDetailsAdapter extends BookDataAdapter<BookDetails> {
    private OnBookRemoveListener listener;

    public BookOrderingDetailsAdapter(Context context, List<BookDetails> bookList,
                                                            OnBookRemoveListener listener) {
        super(context, bookList, R.layout.bo_cart_shop_book_item);
        this.listener = listener;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        View layout = super.getView(position, view, parent);
        final View removeButton = layout.findViewById(R.id.bo_cart_shop_book_remove_btn);
        // The click listener is set again on every getView call, so a recycled row reports its
        // current position, not the one it was first built for.
        removeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onRemove(position);
            }
        });
        return layout;
    }

    /**
     * Receives the position of the row whose remove button was pressed.
     */
    public static interface OnBookRemoveListener {
        public void onRemove(int position);
    }
}
