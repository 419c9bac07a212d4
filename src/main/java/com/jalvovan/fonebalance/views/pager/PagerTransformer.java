/*
 * Positions are fractional while a page scrolls, so a page halfway out to the right reports 0.5.
 */
package com.jalvovan.fonebalance.views.pager;

import android.view.View;

/**
 * Moves or scales one page of a pager according to its position: 0 is the centred page, -1 the
 * page to its left, 1 the page to its right.
 */
public interface PagerTransformer {

    void transformPage(View page, float position);
}
