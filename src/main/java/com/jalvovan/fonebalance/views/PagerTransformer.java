/*
 * Takes a ViewPager, scale, margin and spacing through a Builder. The private constructor builds a
 * CoverPageTransformer from them and installs it as the pager's page transformer. The object keeps
 * the values but exposes none of them.
 */
package com.jalvovan.fonebalance.views;

import android.support.v4.view.ViewPager;

import com.jalvovan.fonebalance.ui.CoverPageTransformer;

/**
 * Installs a CoverPageTransformer on a ViewPager: side pages shrink by the scale factor, move by
 * pagerMargin pixels per page of offset, and move a further spacing per page of offset (capped
 * at 50 pixels). Built with {@link Builder}; build() installs it at once.
 */
public class PagerTransformer {

    private final ViewPager viewPager;
    private final float scale;
    private final int pagerMargin;
    private final float spacing;

    private PagerTransformer(Builder builder) {
        this.viewPager = builder.viewPager;
        this.scale = builder.scale;
        this.pagerMargin = builder.pagerMargin;
        this.spacing = builder.spacing;
        // Without a ViewPager given to the Builder, build returns an object that changes nothing.
        // Any value not set on the Builder stays 0.
        if (viewPager != null) {
            // The false argument draws pages in normal order rather than reversed.
            viewPager.setPageTransformer(false, new CoverPageTransformer(scale, pagerMargin, spacing, 0f));
        }
    }

    public static class Builder {

        private ViewPager viewPager;
        private float scale;
        private int pagerMargin;
        private float spacing;

        public Builder withViewPager(ViewPager viewPager) {
            this.viewPager = viewPager;
            return this;
        }

        public Builder scale(float scale) {
            this.scale = scale;
            return this;
        }

        public Builder pagerMargin(int pagerMargin) {
            this.pagerMargin = pagerMargin;
            return this;
        }

        public Builder spacing(float spacing) {
            this.spacing = spacing;
            return this;
        }

        /**
         * Each build installs a new transformer, replacing any earlier one on the same pager.
         */
        public PagerTransformer build() {
            return new PagerTransformer(this);
        }
    }
}
