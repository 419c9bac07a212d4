/*
 * Transforms ViewPager pages by rotation, scale and translation, each proportional to the page's
 * offset and skipped when its factor is zero. Rotation is applied first and is capped at
 * rotationFactor. Every call logs the offset under the "CoverTransformer" tag.
 */
package com.jalvovan.fonebalance.ui;

import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.jalvovan.fonebalance.utils.MathUtils;

public class CoverPageTransformer implements ViewPager.PageTransformer {

    public float scaleFactor;
    private float translationFactor;
    private float offsetFactor;
    private float spacingFactor;
    private float rotationFactor;

    public CoverPageTransformer(float scaleFactor, float translationFactor, float offsetFactor, float rotationFactor) {
        this.scaleFactor = scaleFactor;
        this.translationFactor = translationFactor;
        this.offsetFactor = offsetFactor;
        this.rotationFactor = rotationFactor;
    }

    @Override
    public void transformPage(View page, float positionOffset) {
        Log.d("CoverTransformer", "position:"+positionOffset);

        if (rotationFactor !=0) {
            // The angle grows with distance but stops at rotationFactor. A factor of 30 gives 15
            // at offset 0.5, and 30 at offset 2.
            float rotation = Math.min(rotationFactor, Math.abs(rotationFactor * positionOffset));
            page.setRotationY((positionOffset < 0f) ? rotation : -rotation);
        }

        if (scaleFactor !=0) {
            // Scale drops as the page moves away but never below 0.3. A factor of 0.5 at offset 1
            // gives 0.5.
            final float mScaleFactor = MathUtils.clamp(1 - Math.abs(scaleFactor * positionOffset), 0.3f, 1);
            page.setScaleX(mScaleFactor);
            page.setScaleY(mScaleFactor);
        }

        if (translationFactor != 0) {
            float translation = translationFactor * positionOffset;
            if (offsetFactor != 0) {
                // Extra translation, capped at 50 pixels, pushes the page further in the direction
                // of its offset. With offsetFactor 100 at offset 0.8, the cap turns 80 into 50.
                float diff = MathUtils.clamp(Math.abs(offsetFactor * positionOffset), 0, 50);
                translation += (positionOffset > 0f) ? diff : -diff;
            }
            page.setTranslationX( translation);
        }
    }
}
