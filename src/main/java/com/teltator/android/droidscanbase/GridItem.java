/*
 * Grid entry contract: binds to a view, gives layout params and scale.
 */
package com.teltator.android.droidscanbase;

import android.widget.AbsListView;

interface GridItem {

    void bind(GridItemView itemView);

    AbsListView.LayoutParams getLayoutParams();

    float getScale();
}
