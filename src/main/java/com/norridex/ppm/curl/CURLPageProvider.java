/*
 * Supplies page textures to a CurlView from a MuPDF document. In portrait each curl index is one
 * document page drawn on both sides; in landscape each index is a leaf of two pages, with the
 * second mirrored for the back. Each texture request sets a white loading placeholder at once and
 * starts a background thread that renders the real page and swaps it in. loaderMap, keyed by
 * document page, tracks pending loads: it blocks duplicate threads and drives isPagesLoading, and
 * the last loader to finish asks the view to render again.
 */
package com.norridex.ppm.curl;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.util.Log;

import com.artifex.mupdf.MuPDFCore;
import com.norridex.ppm.R;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CURLPageProvider implements CurlView.PageProvider {

    private static final String LOG_TAG = CURLPageProvider.class.getName();
    private MuPDFCore pdfCore;
    private CurlView curlView;
    private Map<Integer, Thread> loaderMap;

    public CURLPageProvider(MuPDFCore pdfCore, CurlView curlView) {
        // Loader threads remove their entries while the render thread adds new ones.
        loaderMap = new ConcurrentHashMap<Integer, Thread>();
        this.pdfCore = pdfCore;
        this.curlView = curlView;
    }

    @Override
    public int getPageCount() {
        // In landscape the count becomes the number of two-page leaves, rounded up: 7 document
        // pages give 3 + 1 = 4 leaves.
        int count = pdfCore.countPages();
        boolean landscape = (curlView.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT);
        if(landscape) {
            count = (count/2)+(count % 2 >0 ? 1 : 0);
        }
        Log.d(LOG_TAG, "[getPageCount]: count="+count+"; landscape="+landscape);
        return count;
    }

    @Override
    public void updatePage(CurlPage page, int width, int height, int index) {
        boolean portrait = (curlView.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT);

        Log.d(LOG_TAG, "[updatePage] called: portrait="+portrait+"; curlPage="+page+"; width="+width+"; height="+height+"; index="+index);
        if(portrait) {
            // Portrait maps the curl index straight to the document page and uses one unmirrored
            // texture for both sides.
            setupPageTexture(page, width, height, index, CurlPage.SIDE_BOTH, false);
        } else {
            // Curl index i shows document page 2i on the front and 2i+1 on the back. For example,
            // index 2 shows pages 4 and 5. The last leaf of an odd count has no back page.
            setupPageTexture(page, width, height, index * 2, CurlPage.SIDE_FRONT, false);
            if (index * 2 + 1 < pdfCore.countPages()) {
                setupPageTexture(page, width, height, index * 2 + 1, CurlPage.SIDE_BACK, true);
            }
        }
    }

    @Override
    public boolean isPagesLoading () {
        // True while any loader thread has not yet removed its entry.
        return !loaderMap.isEmpty();
    }

    private void setupPageTexture(CurlPage page, int width, int height, final int position, final int side, final boolean flip) {
        Log.d(LOG_TAG, "[setupPageTexture] called: position="+position+"; flip="+flip+"; side="+side);

        PointF size = pdfCore.getPageSize(position);

        // Fit the page into the requested size, keeping its aspect ratio.
        float myScale=Math.min(width/size.x, height/size.y);

        // For example, a 600 by 800 page in a 300 by 300 area gets scale min(0.5, 0.375) = 0.375
        // and a 225 by 300 bitmap; the placeholder uses the same size.
        final Point newSize =new Point((int) (myScale*size.x), (int) (myScale*size.y));

        // A page that already has a pending loader gets no second thread; only the placeholder
        // below is set again.
        if(!loaderMap.containsKey(position)) {
            Thread pageLoaderTask = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Rendering starts only after a two-second pause; an interrupt just ends
                        // the pause early.
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        // NO OP.
                    }
                    Log.d(LOG_TAG, "[setupPageTexture] task started: position="+position+"; task="+this);
                    Bitmap pageBitmap = Bitmap.createBitmap(newSize.x, newSize.y, Bitmap.Config.ARGB_8888);
                    pdfCore.drawPage(position, pageBitmap, newSize.x, newSize.y, 0, 0, newSize.x, newSize.y);
                    if (flip) {
                        pageBitmap = createFlipBitmap(pageBitmap);
                    }
                    Log.d(LOG_TAG, "[setupPageTexture] bitmap ready: position="+position+"; task="+this);
                    if(pageBitmap!=null) {
                        page.setTexture(pageBitmap, side);
                        Log.d(LOG_TAG, "[setupPageTexture] task texture setup: position="+position+"; task="+this+"; side"+side);
                    }
                    // The entry is removed whether or not a bitmap was produced, so isPagesLoading
                    // can turn false.
                    loaderMap.remove(position);
                    // Only the last pending loader requests a render, so a batch of pages causes
                    // one redraw.
                    if(loaderMap.isEmpty()) {
                        curlView.requestRender();
                    }
                }
            });
            pageLoaderTask.start();
            loaderMap.put(position, pageLoaderTask);
        }

        // The placeholder is set right away, so the page has a texture of the final size while the
        // loader works.
        Bitmap curToBePlacedOnCanvas=createLoadingBitmap(newSize.x, newSize.y);
        if (flip) {
            curToBePlacedOnCanvas = createFlipBitmap(curToBePlacedOnCanvas);
        }
        page.setTexture(curToBePlacedOnCanvas, side);
        Log.d(LOG_TAG, "[setupPageTexture] empty texture setup: position="+position+"; side="+side);
    }

    private Bitmap createFlipBitmap(Bitmap bitmap) {
        Matrix matrix = new Matrix();
        matrix.preScale(-1.0f, 1.0f);

        Bitmap flipImage = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                bitmap.getHeight(), matrix, false);
        // The input bitmap is recycled, so callers must use only the returned copy.
        bitmap.recycle();
        return flipImage;
    }

    private Bitmap createLoadingBitmap(int scaledWidth, int scaledHeight) {
        Bitmap bm=Bitmap.createBitmap(scaledWidth, scaledHeight, Bitmap.Config.RGB_565);
        Canvas canvas=new Canvas(bm);
        Paint paint= new Paint();
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(3);
        paint.setAntiAlias(true);
        paint.setColor(Color.WHITE);
        canvas.drawRect(0,0, bm.getWidth(), bm.getHeight(), paint);
        Bitmap text = BitmapFactory.decodeResource(curlView.getResources(), R.drawable.loading_text);
        int textWidth = text.getWidth();
        int textHeight = text.getHeight();
        // Only an image larger than the placeholder is shrunk, by the smaller of the two fit
        // factors so its aspect ratio holds. For a 200 by 300 placeholder and a 400 by 100 image,
        // factorX is 0.5 and factorY is 1, giving 200 by 50 drawn at (0, 125).
        if((textWidth > bm.getWidth()) || (textHeight > bm.getHeight())) {
            float factorX = (float) Math.min(bm.getWidth(), textWidth) / textWidth;
            float factorY = (float) Math.min(bm.getHeight(), textHeight) / textHeight;
            float factor = Math.min(factorX, factorY);
            textWidth = (int) (textWidth * factor);
            textHeight = (int) (textHeight * factor);
        }
        int x = (bm.getWidth() - textWidth) / 2;
        int y = (bm.getHeight() - textHeight) / 2;
        Rect rect = new Rect(x, y, x + textWidth, y + textHeight);
        canvas.drawBitmap(text, null, rect, null);
        text.recycle();
        return bm;
    }

}
