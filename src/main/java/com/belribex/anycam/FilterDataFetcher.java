/*
 * Glide fetcher that produces a filter Bitmap by loading FilterData for the model path through
 * FilterCache and handing it to FilterProcessor.process with a null second argument. It holds no
 * stream of its own, so cleanup and cancel do nothing, and the path serves as the id.
 */
package com.belribex.anycam;

import android.content.Context;
import android.graphics.Bitmap;

import com.belribex.entity.FilterData;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;

public final class FilterDataFetcher implements DataFetcher<Bitmap> {
    private final FilterModel model;
    private final FilterProcessor decoder;
    private final Context context;

    public FilterDataFetcher(Context context, FilterProcessor filterProcessor, FilterModel model) {
        this.context = context;
        this.decoder = filterProcessor;
        this.model = model;
    }

    @Override
    public final Bitmap loadData(Priority priority) throws Exception {
        return decodeFilter();
    }

    @Override
    public final void cleanup() {

    }

    @Override
    public final void cancel() {

    }

    @Override
    public final String getId() {
        return model.path;
    }

    private Bitmap decodeFilter() throws Exception {
        FilterData data = FilterCache.loadFilterData(context, model.path);
        return decoder.process(data, null);
    }
}
