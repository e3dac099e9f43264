package com.norridex.ppm.curl;

/**
* CurlView size changed observer.
*/
public class SizeChangedObserver implements CurlView.SizeChangedObserver {

    private CurlView curlView;

    public SizeChangedObserver(CurlView curlView) {

        this.curlView = curlView;
    } // SizeChangedObserver()

    /**
     * {@inheritDoc}
     */
    @Override
    public void onSizeChanged(int w, int h) {
        // A view wider than tall shows two pages, so margins are fitted to half the width.
        if (w > h) {
            curlView.setViewMode(CurlView.SHOW_TWO_PAGES);
            setMargins(w >> 1, h);
        } else {
            curlView.setViewMode(CurlView.SHOW_ONE_PAGE);
            setMargins(w, h);
        }
    } // onSizeChanged ( w, h )

    /**
     * CurlView margins depend on view size and bitmap size ratio.
     * @param w View width
     * @param h View height
     */
    private void setMargins(int w, int h) {
        // Does nothing until both the view size and the page size are known, which avoids dividing
        // by zero.
        if ((w > 0) && (h > 0) && (curlView.getPageWidth() > 0) && (curlView.getPageHeight() > 0)) {
            float margin = 0.9f;
            float ratioW = (w * margin) / curlView.getPageWidth();
            float ratioH = (h * margin) / curlView.getPageHeight();
            float ratio = Math.min(ratioW, ratioH);
            int scaleWidth = (int) (curlView.getPageWidth() * ratio);
            int scaleHeight = (int) (curlView.getPageHeight() * ratio);
            // Margins are fractions of each view side. For example, w=1000, h=1400 and a 500x700
            // page give scale 1.8, a 900x1260 page and margins of 0.05.
            float margX = 0.5f - ((float) scaleWidth) / (2.0f * w);
            float margY = 0.5f - ((float) scaleHeight) / (2.0f * h);
            curlView.setMargins(margX, margY, margX, margY);
        } // if
    } // setMargins ( w, h )
}
