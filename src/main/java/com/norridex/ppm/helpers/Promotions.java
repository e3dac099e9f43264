/*
 * Shows promotion ribbons for a magazine from four flags, rb1 to rb4, where a flag counts as on
 * only when it is the string "1". One path builds the ribbons from scratch: setupRBImages empties
 * a container and appends one image per flag that is on, in order 1 to 4. The other path toggles
 * four views that already exist in a layout and are found by id. The Map overload of
 * setupPromotionButtons first copies the keys "rb1" to "rb4" into a fresh Magazine and then takes
 * the same path.
 */
package com.norridex.ppm.helpers;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.norridex.model.Magazine;
import com.norridex.ppm.R;

import java.util.Map;

public class Promotions {
    /**
     * A null container or null magazine makes this do nothing; the container is emptied first so
     * that repeated calls replace the ribbons instead of stacking new ones after the old.
     */
    public static void setupRBImages (Magazine magazine, ViewGroup imageRibbonsLayout) {
        if (imageRibbonsLayout != null && magazine != null) {
            imageRibbonsLayout.removeAllViews();

            createRibbonImage(imageRibbonsLayout, magazine.getRb1(), R.drawable.rb1on);
            createRibbonImage(imageRibbonsLayout, magazine.getRb2(), R.drawable.rb2on);
            createRibbonImage(imageRibbonsLayout, magazine.getRb3(), R.drawable.rb3on);
            createRibbonImage(imageRibbonsLayout, magazine.getRb4(), R.drawable.rb4on);
        }
    }

    private static void createRibbonImage(ViewGroup parent, String ribbonValue, int imageResID) {
        // Comparing with the literal first means a null flag simply counts as off rather than
        // failing.
        if ("1".equals(ribbonValue)) {
            Context ctx = parent.getContext();

            ImageView ivPromoButton = new ImageView(ctx);
            ivPromoButton.setLayoutParams(new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));

            ivPromoButton.setScaleType(ImageView.ScaleType.FIT_CENTER);

            ivPromoButton.setImageResource(imageResID);

            parent.addView(ivPromoButton);
        }
    }

    /**
     * A missing key yields null, which hides that button; the map itself must not be null.
     */
    public static void setupPromotionButtons(View valuesRoot, Map<String,String> properties) {
        Magazine magazine = new Magazine();

        magazine.setRb1(properties.get("rb1"));
        magazine.setRb2(properties.get("rb2"));
        magazine.setRb3(properties.get("rb3"));
        magazine.setRb4(properties.get("rb4"));

        setupPromotionButtons(valuesRoot, magazine);
    }

    /**
     * Each promo id must be found under valuesRoot, because the view it returns is used without a
     * null check.
     */
    public static void setupPromotionButtons(View valuesRoot, Magazine magazine) {
        setupPromoButton(valuesRoot.findViewById(R.id.promo_rb1), magazine.getRb1());
        setupPromoButton(valuesRoot.findViewById(R.id.promo_rb2), magazine.getRb2());
        setupPromoButton(valuesRoot.findViewById(R.id.promo_rb3), magazine.getRb3());
        setupPromoButton(valuesRoot.findViewById(R.id.promo_rb4), magazine.getRb4());
    }

    private static void setupPromoButton(View promoImage, String promoValue) {
        // GONE rather than INVISIBLE, so a hidden button also gives up its space in the layout.
        promoImage.setVisibility("1".equals(promoValue) ? View.VISIBLE : View.GONE);
    }
}
