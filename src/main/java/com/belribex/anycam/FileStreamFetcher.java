/*
 * Glide fetcher that opens the local file at FileModel.path as a buffered stream and reads its
 * EXIF orientation from the header. It then rewinds and, when an orientation exists, returns an
 * ExifOrientationStream around it. The opened stream is kept in a field so cleanup can close it.
 * cancel does nothing, and the path serves as the id.
 */
package com.belribex.anycam;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.ExifOrientationStream;
import com.bumptech.glide.load.resource.bitmap.ImageHeaderParser;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class FileStreamFetcher implements DataFetcher<InputStream> {
    private final FileModel model;
    private InputStream stream;

    public FileStreamFetcher(FileModel model) {
        this.model = model;
    }

    @Override
    public final InputStream loadData(Priority priority) throws Exception {
        return loadStream();
    }

    @Override
    public final void cleanup() {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    public final void cancel() {

    }

    @Override
    public final String getId() {
       // The id is the path alone, so the requested size and file contents are not part of it.
       return model.path;
    }

    private InputStream loadStream() throws Exception {
        File file = new File(model.path);
        InputStream is = new BufferedInputStream(new FileInputStream(file));
        // Glide calls cleanup once the load is over, also when the header parsing below throws.
        stream = is;
        // The 80 KB mark lets reset rewind to offset 0 after the header parser has consumed bytes,
        // so the returned stream starts at the beginning of the file.
        is.mark(1024 * 80);
        int orientation = new ImageHeaderParser(is).getOrientation();
        is.reset();
        // -1 means no orientation was found; only streams with one are wrapped in
        // ExifOrientationStream.
        if (orientation != -1) {
            return new ExifOrientationStream(is, orientation);
        } else {
            return is;
        }
    }
}
