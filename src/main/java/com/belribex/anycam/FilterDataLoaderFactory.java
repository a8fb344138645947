/*
 * ModelLoader that maps a FilterModel to a FilterDataFetcher sharing this loader's context and
 * FilterProcessor. The public constructor's byte argument is unused and only routes to the private
 * one, which leaves modelCache null.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.ModelLoader;

public final class FilterDataLoaderFactory implements ModelLoader<FilterModel, Bitmap> {
    private final ModelCache<FilterModel, FilterModel> modelCache;
    private final FilterProcessor decoder;
    private final Context context;

    private FilterDataLoaderFactory(Context context, FilterProcessor decoder) {
        this.modelCache = null;
        this.context = context;
        this.decoder = decoder;
    }

    public FilterDataLoaderFactory(Context context, FilterProcessor decoder, byte ignored) {
        this(context, decoder);
    }

    @Override
    public final DataFetcher<Bitmap> getResourceFetcher(FilterModel model, int width, int height) {
        return buildFetcher(model, width, height);

    }

    /**
     * With a cache, an equal model stored for the same width and height replaces the argument;
     * otherwise the argument is stored. Without one, as built by these constructors, the model
     * passes through unchanged.
     */
    private DataFetcher<Bitmap> buildFetcher(FilterModel model, int width, int height) {
        if (modelCache != null) {
            FilterModel freshCopy = modelCache.get(model, width, height);
            if (freshCopy == null) {
                modelCache.put(model, width, height, model);
            } else {
                model = freshCopy;
            }
        }

        return new FilterDataFetcher(context, decoder, model);
    }

}
