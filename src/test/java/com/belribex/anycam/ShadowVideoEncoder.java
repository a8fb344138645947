/*
 * Makes MediaCodec encoders under Robolectric turn pictures drawn on their input Surface into real
 * output samples. The constructor gives each encoder a config whose transform copies every queued
 * input into the output unchanged. createInputSurface builds a bitmap of the configured size; each
 * post on that surface compresses the bitmap to JPEG and queues it as one input buffer, which the
 * base shadow passes through as output. signalEndOfInputStream queues an empty buffer flagged end
 * of stream. The caller has to keep draining output, or queue finds no free input buffer and
 * throws.
 */
package com.belribex.anycam;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaCodec;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Stand-in for the video encoder device, registered for every run in robolectric.properties:
 * Robolectric's codec shadow (queued input comes out as output) with what an encoder fed through a
 * Surface needs. It names itself, hands out an input surface whose canvas draws on a picture of the
 * configured size (a Surface that locks its own canvas: under native graphics Robolectric's Surface
 * has none to lock), turns each picture posted there into one encoded sample (the picture as a
 * JPEG) and ends the stream with an empty end-of-stream sample.
 */
@Implements(MediaCodec.class)
public class ShadowVideoEncoder extends ShadowMediaCodec {

    /** Room for one encoded picture in each of the codec's buffers. */
    private static final int SAMPLE_SIZE = 1 << 20;

    @Implementation
    @Override
    protected void __constructor__(String name, boolean nameIsType, boolean encoder) {
        if (encoder) {
            // Only encoders get this config; decoders keep the base shadow's behaviour. Input and
            // output buffers both hold SAMPLE_SIZE bytes, and the transform copies each sample as
            // is, so the output bytes are exactly the JPEG.
            addEncoder(name, new CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, (input, output) -> output.put(input)));
        }
        super.__constructor__(name, nameIsType, encoder);
    }

    @Implementation
    protected String getCanonicalName() {
        return "standin.video.encoder";
    }

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        // The size comes from the width and height keys of the input format, so these must be set
        // before the surface is created. One bitmap serves every frame, so each post encodes all
        // that has been drawn so far.
        final Bitmap picture = Bitmap.createBitmap(format.getInteger(MediaFormat.KEY_WIDTH),
                format.getInteger(MediaFormat.KEY_HEIGHT), Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(picture);
        return new Surface() {
            @Override
            public Canvas lockCanvas(Rect inOutDirty) {
                // The dirty rectangle is ignored: the caller always gets the whole picture's
                // canvas, and the whole picture is encoded on post.
                return canvas;
            }

            @Override
            public void unlockCanvasAndPost(Canvas posted) {
                ByteArrayOutputStream sample = new ByteArrayOutputStream();
                // Quality 90. A JPEG larger than SAMPLE_SIZE does not fit the input buffer, and
                // ByteBuffer.put then throws BufferOverflowException.
                picture.compress(Bitmap.CompressFormat.JPEG, 90, sample);
                queue(sample.toByteArray(), 0);
            }
        };
    }

    @Implementation
    protected void signalEndOfInputStream() {
        // A zero-length sample carries only the end-of-stream flag, so the consumer sees the
        // stream close after the last picture.
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** Hands one sample to the codec as if it had been queued as input, stamped with the time. */
    private void queue(byte[] sample, int flags) {
        // Timeout 0 returns at once. A negative index means every input buffer is still held
        // because the output has not been released.
        int index = native_dequeueInputBuffer(0);
        if (index < 0) {
            throw new IllegalStateException("no free encoder buffer: the output is not drained");
        }
        ByteBuffer input = getBuffer(true, index);
        // clear puts the position back at 0, so the sample starts at offset 0, which matches the
        // offset and length queued below.
        input.clear();
        input.put(sample);
        // The presentation time is in microseconds (nanoTime divided by 1000), so samples queued
        // one after another get rising timestamps.
        native_queueInputBuffer(index, 0, sample.length, System.nanoTime() / 1000, flags);
    }
}
