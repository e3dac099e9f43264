/*
 * Shows the PDF as a page-curl reader: it builds the curl view, wires in a page provider and a
 * size observer, and converts between document page numbers and curl indices, which in landscape
 * count two-page leaves. The page size given to the view is the average of the first few pages. A
 * confirmed single tap toggles the control buttons, and pause and resume are passed on to the
 * view.
 */
package com.norridex.ppm.curl;

import android.content.res.Configuration;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.norridex.ppm.R;
import com.norridex.ppm.pdf.AbstractPDFActivity;

public class MagazineCURLReaderActivity extends AbstractPDFActivity {

    private static final String LOG_TAG = MagazineCURLReaderActivity.class.getName();

    private CurlView curlView;
    private boolean landscapeMode;

    // How many pages the reader uses for measuring the average page size.
    private static final int MAX_PAGE_FOR_AVERAGE = 5;

    @Override
    protected void createUI(Bundle savedInstanceState, int firstCurPageIndex) {
        setContentView(R.layout.pdf_reader_curl);
        landscapeMode = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
        if(landscapeMode) {
            // Converts the starting document page to a leaf index: page 3 gives (3 + 1) / 2 = 2,
            // and page 4 gives 2.
            firstCurPageIndex = (firstCurPageIndex + 1)/ 2 ;
        }

        curlView = (CurlView) findViewById(R.id.pdf_curl_view);
        curlView.setPageProvider(new CURLPageProvider(pdfCore, curlView));
        curlView.setCurrentIndex(firstCurPageIndex);
        curlView.setBackgroundColor(0xFF202830);
        curlView.setGestureListener(new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                showHideControlButtons();
                return true;
            }

        });

        final int docPageCount = pdfCore.countPages();

        // At most five pages are sampled; an empty document leaves count at zero, and the check
        // below then skips the division.
        int count=Math.min(docPageCount, MAX_PAGE_FOR_AVERAGE);
        PointF size=new PointF();
        for (int i = 0; i < count; i++) {
            PointF p = pdfCore.getPageSize(i);
            size.x+=p.x;
            size.y+=p.y;
        }

        // Use the average size of the first pages as the page size.
        if(count>0) {
            // For first pages of width 600, 600 and 612 the view gets a width of 1812 / 3 = 604.
            curlView.setPageSizes((int) (size.x / count), (int) size.y / count);
        }

        curlView.setSizeChangedObserver(new SizeChangedObserver(curlView));
        super.createUI(savedInstanceState, firstCurPageIndex);
    }

    @Override
    protected int getCurrentPageIndex(){
        int currentIndex = curlView.getCurrentIndex();
        if (landscapeMode) {
            // Turns a leaf index back into a document page: index 3 gives 6 - 1 = 5, and index 2
            // gives 4.
            int offsetPage=((currentIndex%2 > 0) ? 1 : 0);
            return currentIndex * 2 - offsetPage;
        }
        else {
            return currentIndex;
        }
    }

    @Override
    protected void setCurrentPageIndex(int index){
        Configuration configuration = getResources().getConfiguration();
        int newIndex;
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Turns a page into a leaf index, rounding odd pages up: page 5 gives 2 + 1 = 3, and
            // page 4 gives 2. Orientation is read afresh here rather than taken from
            // landscapeMode.
            int offsetPage= (index%2 > 0) ? 1 : 0;
            newIndex = index / 2 +offsetPage;
        }
        else {
            newIndex = index;
        }
        curlView.setCurrentIndex(newIndex);
    }

    @Override
    protected View geButtonsView() {
        return findViewById(R.id.pdf_control_button);
    }


    @Override
    public void onPause() {
        super.onPause();
        // curlView is set only in createUI, hence the null checks here and in onResume.
        if (curlView != null) curlView.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (curlView != null) curlView.onResume();
    }

}
