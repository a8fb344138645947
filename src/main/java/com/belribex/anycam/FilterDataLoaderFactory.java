package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;

public final class FilterDataLoaderFactory implements ModelLoaderFactory {
    private final ModelCache<FilterModel, FilterModel> modelCache;
    private final FilterProcessor decoder;
    private final Context context;

    private FilterDataLoaderFactory(Context context, FilterProcessor decoder) {
        this.modelCache = null;
        this.context = context;
        this.decoder = decoder;
    }

    /**
     * The byte argument is unused; it only exposes the private constructor.
     */
    public FilterDataLoaderFactory(Context context, FilterProcessor decoder, byte ignored) {
        this(context, decoder);
    }

    @Override
    public final DataFetcher build(Object model, int width, int height) {
        // model must be a FilterModel or the cast throws.
        return buildFetcher((FilterModel) model);

    }

    private DataFetcher<Bitmap> buildFetcher(FilterModel model) {
        DataFetcher fileFetcher;
        // modelCache is always null here, so each fetcher gets the model exactly as passed.
        if (modelCache != null) {
            FilterModel freshCopy = modelCache.get(model);
            if (freshCopy == null) {
                modelCache.put(model, model);
            } else {
                model = freshCopy;
            }
        }

        fileFetcher = new FilterDataFetcher(context, decoder, model);
        return fileFetcher;
    }

}
