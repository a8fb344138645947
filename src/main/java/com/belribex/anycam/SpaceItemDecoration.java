/*
 * Gives each RecyclerView item its margins through getItemOffsets. Across the list, every item
 * gets the fixed outer values. Along the list, each item gets innerStart before it and innerEnd
 * after it, and the outer edge value is added only at the first and last adapter positions.
 * Nothing is cached, so the offsets follow the adapter's current item count on every layout pass.
 */
package com.belribex.anycam;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Spacing of a linear list: the outer values apply at the list's edges, the inner ones before and
 * after every item along the list.
 */
public final class SpaceItemDecoration extends RecyclerView.ItemDecoration {

    private final int outerLeft;
    private final int outerTop;
    private final int outerRight;
    private final int outerBottom;
    private final int innerStart;
    private final int innerEnd;
    /** 0 horizontal, 1 vertical, as in LinearLayoutManager. */
    private final int orientation;

    public SpaceItemDecoration(int outerLeft, int outerTop, int outerRight, int outerBottom,
            int innerStart, int innerEnd, int orientation) {
        this.outerLeft = outerLeft;
        this.outerTop = outerTop;
        this.outerRight = outerRight;
        this.outerBottom = outerBottom;
        this.innerStart = innerStart;
        this.innerEnd = innerEnd;
        this.orientation = orientation;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // A view being removed has position -1, so it counts as neither first nor last. When the
        // list has a single item, position 0 is both first and last and gets both outer edges.
        boolean first = position == 0;
        boolean last = position == state.getItemCount() - 1;
        // Any orientation other than 0 is laid out as vertical. Example, horizontal with outerLeft
        // 16 and innerStart 4: the first item's left offset is 20 and every other item's is 4, so
        // two neighbours sit innerEnd + innerStart apart.
        if (this.orientation == 0) {
            outRect.set(first ? this.outerLeft + this.innerStart : this.innerStart, this.outerTop,
                    last ? this.outerRight + this.innerEnd : this.innerEnd, this.outerBottom);
        } else {
            outRect.set(this.outerLeft, first ? this.outerTop + this.innerStart : this.innerStart,
                    this.outerRight, last ? this.outerBottom + this.innerEnd : this.innerEnd);
        }
    }
}
