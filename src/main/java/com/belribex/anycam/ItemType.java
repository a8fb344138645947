/*
 * Pairs a view type number with the layout inflated for it.
 */
package com.belribex.anycam;

/**
 * One view type of a {@link BaseMultiTypeAdapter}: its type number and the layout inflated for it.
 */
public class ItemType {

    public final int viewType;

    public final int layoutRes;

    public ItemType(int viewType, int layoutRes) {
        this.viewType = viewType;
        this.layoutRes = layoutRes;
    }
}
