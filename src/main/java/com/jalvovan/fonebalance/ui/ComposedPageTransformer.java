/*
 * Applies scale, horizontal translation and Y-axis rotation to a pager page in proportion to its
 * offset from the centre. Each effect is skipped when its factor is zero. That leaves any earlier
 * value of that view property in place.
 */
package com.jalvovan.fonebalance.ui;

import android.view.View;

import com.jalvovan.fonebalance.utils.MathUtils;
import com.jalvovan.fonebalance.views.pager.PagerTransformer;

public class ComposedPageTransformer implements PagerTransformer {

    public float scaleFactor;
    public float translationFactor;
    public float offsetFactor;
    private float rotationFactor;

    public ComposedPageTransformer(float scaleFactor, float translationFactor, float offsetFactor, float rotationFactor) {
        this.scaleFactor = scaleFactor;
        this.translationFactor = translationFactor;
        this.offsetFactor = offsetFactor;
        this.rotationFactor = rotationFactor;
    }

    @Override
    public void transformPage(View page, float positionOffset) {

        if (scaleFactor != 0) {
            // Scale shrinks with distance but is floored at 0.3. With a factor of 0.2, offset 1
            // gives 0.8, while offset 5 gives 0, which is clamped to 0.3.
            final float mScaleFactor = MathUtils.clamp(1 - Math.abs(scaleFactor * positionOffset), 0.3f, 1);
            page.setScaleX(mScaleFactor);
            page.setScaleY(mScaleFactor);
        }

        if (translationFactor != 0) {
            float translation = translationFactor * positionOffset;
            if (offsetFactor != 0) {
                // Adds an extra push of at most 50 pixels in the direction of the offset. With
                // offsetFactor 20 at offset -1, it adds -20.
                float diff = MathUtils.clamp(Math.abs(offsetFactor * positionOffset), 0, 50);
                translation += (positionOffset > 0f) ? diff : -diff;
            }
            page.setTranslationX(translation);
        }

        if (rotationFactor != 0) {
            float rotation = Math.abs(rotationFactor * positionOffset);
            // Pages with a negative offset rotate by a positive angle and pages with a positive
            // offset by a negative one. The angle grows without a cap.
            page.setRotationY((positionOffset < 0f) ? rotation : -rotation);
        }
    }
}
