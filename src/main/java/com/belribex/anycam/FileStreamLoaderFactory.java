package com.belribex.anycam;

import java.io.InputStream;

public final class FileStreamLoaderFactory implements FileModelLoaderFactory {
    private final ModelCache<FileModel, FileModel> modelCache;

    public FileStreamLoaderFactory() {
        // The byte argument only selects the private constructor.
        this((byte) 0);
    }

    private FileStreamLoaderFactory(byte ignored) {
        this.modelCache = null;
    }

    @Override
    public final DataFetcher build(Object model, int width, int height) {
        return buildFetcher((FileModel) model);
    }

    private DataFetcher<InputStream> buildFetcher(FileModel model) {
        // modelCache is always null, so wrapLocalModel is never reached and the model passes
        // through unchanged.
        return new FileStreamFetcher(modelCache != null ? wrapLocalModel(model) : model);
    }

    private FileModel wrapLocalModel(FileModel model) {
        FileModel freshCopy = modelCache.get(model);
        if (freshCopy == null) {
            this.modelCache.put(model, model);
        } else {
            model = freshCopy;
        }

        return model;
    }
}
