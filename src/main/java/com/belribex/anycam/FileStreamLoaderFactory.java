/*
 * Glide stream loader that turns each FileModel into a FileStreamFetcher. The public constructor
 * leads to modelCache being null, so buildFetcher passes the model through unchanged and width and
 * height go unused.
 */
package com.belribex.anycam;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.ModelCache;
import com.bumptech.glide.load.model.stream.StreamModelLoader;

import java.io.InputStream;

public final class FileStreamLoaderFactory implements StreamModelLoader<FileModel> {
    private final ModelCache<FileModel, FileModel> modelCache;

    public FileStreamLoaderFactory() {
        this((byte) 0);
    }

    private FileStreamLoaderFactory(byte ignored) {
        this.modelCache = null;
    }

    @Override
    public final DataFetcher<InputStream> getResourceFetcher(FileModel model, int width, int height) {
        return buildFetcher(model, width, height);
    }

    private DataFetcher<InputStream> buildFetcher(FileModel model, int width, int height) {
        return new FileStreamFetcher(modelCache != null ? wrapLocalModel(model, width, height) : model);
    }

    /**
     * When a model equal to this one is already stored for the same width and height, that
     * instance is used instead. Otherwise the given model is stored for later requests.
     */
    private FileModel wrapLocalModel(FileModel model, int width, int height) {
        FileModel freshCopy = modelCache.get(model, width, height);
        if (freshCopy == null) {
            this.modelCache.put(model, width, height, model);
        } else {
            model = freshCopy;
        }

        return model;
    }
}
