/*
 * Checks two rules the filter jobs rest on. WfParser's private stream reader, reached by
 * reflection, must find a chunk by category and id in a .wf file built byte by byte here, stop at
 * the end chunk, and reject a wrong magic or a first chunk that is no header. FilterProcessor must
 * return a fresh copy for empty filter data and blend by the mode it is given. Native graphics
 * mode makes the bitmap pixel values real.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.belribex.entity.FilterData;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * The rules the filter jobs rest on: how the .wf stream reader finds a chunk, and the blend modes
 * and empty filter of the filter processor.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilterRulesTest {

    /** A .wf file: magic, byte order flag, version, then chunks given as (type, id) pairs. */
    private static byte[] wf(String magic, ByteOrder order, int... typeAndId) {
        // 512 bytes is room for the few chunks the tests build; the buffer's order sets how every
        // int and short is written, and the flag byte after the magic tells the reader which order
        // that is (0 little, 1 big).
        ByteBuffer file = ByteBuffer.allocate(512).order(order);
        // copyOf pads or cuts the magic to exactly 8 bytes.
        file.put(Arrays.copyOf(magic.getBytes(), 8)).put((byte) (order == ByteOrder.LITTLE_ENDIAN ? 0 : 1))
                .putShort((short) 1);
        for (int i = 0; i < typeAndId.length; i += 2) {
            // Types 0 and below carry no data; other chunks carry "chunk" plus their id, so a
            // found chunk names itself.
            byte[] data = typeAndId[i] <= 0 ? new byte[0] : ("chunk" + typeAndId[i + 1]).getBytes();
            // Each chunk is written as length, type, id, data, then a trailing 0 int.
            file.putInt(data.length).putInt(typeAndId[i]).putInt(typeAndId[i + 1]).put(data).putInt(0);
        }
        // Only the bytes written are returned, so the reader sees the stream end right after the
        // last chunk.
        return Arrays.copyOf(file.array(), file.position());
    }

    private static String find(byte[] file, int category, int id) throws Exception {
        // findChunkInStream is private and static, hence setAccessible and the null receiver.
        Method find = WfParser.class.getDeclaredMethod("findChunkInStream", InputStream.class, int.class, int.class);
        find.setAccessible(true);
        try {
            WfParser.Chunk chunk = (WfParser.Chunk) find.invoke(null, new ByteArrayInputStream(file), category, id);
            return chunk == null ? null : new String(chunk.data);
        } catch (InvocationTargetException e) {
            // Unwrapping the cause lets the reader's IOException and its message reach the
            // asserts.
            throw (Exception) e.getCause();
        }
    }

    @Test
    public void streamReaderFindsChunksByCategoryAndIdUpToTheEndChunk() throws Exception {
        ByteOrder little = ByteOrder.LITTLE_ENDIAN;
        // Category 2 finds the chunk of type 200 here, and the same file gives chunk7 in either
        // byte order.
        assertEquals("chunk7", find(wf("", little, 0, 0, 100, 1, 200, 7, -1, 0), 2, 7));
        assertEquals("chunk7", find(wf("", ByteOrder.BIG_ENDIAN, 0, 0, 100, 1, 200, 7, -1, 0), 2, 7));
        // The -1 chunk ends the search, so the type 200 chunk after it is never reached.
        assertNull(find(wf("", little, 0, 0, 100, 1, -1, 0, 200, 7), 2, 7));
        try {
            find(wf("WFWFWFWF", little, 0, 0, 100, 1, -1, 0), 1, 1);
            fail("a file without the NUL magic is read");
        } catch (IOException expected) {
            assertEquals("Not a WF file.", expected.getMessage());
        }
        try {
            // The first chunk is type 100 rather than 0, which the reader refuses.
            find(wf("", little, 100, 1, -1, 0), 1, 1);
            fail("a file whose first chunk is no header is read");
        } catch (IOException expected) {
            assertEquals("WF file first chunk is not a header", expected.getMessage());
        }
    }

    @Test
    public void processorCopiesWithoutImagesAndBlendsByMode() {
        Bitmap photo = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.rgb(100, 150, 200));
        // start is called before any process call.
        FilterProcessor processor = new FilterProcessor(RuntimeEnvironment.getApplication(), photo, true, "filter|beauty");
        processor.start();
        // An empty FilterData gives a new bitmap with the same pixel.
        Bitmap copy = processor.process(new FilterData(), null);
        assertNotSame(photo, copy);
        assertEquals(photo.getPixel(0, 0), copy.getPixel(0, 0));

        Bitmap grey = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        grey.eraseColor(Color.rgb(128, 128, 128));
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        grey.compress(Bitmap.CompressFormat.PNG, 100, png);
        FilterData data = new FilterData();
        // The 4 x 4 grey PNG is the blend image, at full intensity, for all three modes.
        data.setBlendImage(png.toByteArray());
        data.setBlendIntensity(1.0f);
        int[] shown = new int[3];
        String[] modes = { "multiply", "overlay", "normal" };
        for (int i = 0; i < modes.length; i++) {
            data.setBlendMode(modes[i]);
            shown[i] = processor.process(data, null).getPixel(0, 0);
        }
        // Multiply scales each channel by 128 / 255: 100 gives 50.2, so 50; 150 gives 75; 200
        // gives 100. Normal at intensity 1 gives the grey itself.
        assertArrayEquals(new int[] { Color.rgb(50, 75, 100), Color.rgb(100, 151, 201), Color.rgb(128, 128, 128) },
                shown);
    }
}
