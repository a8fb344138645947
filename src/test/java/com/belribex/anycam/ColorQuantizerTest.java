/*
 * This test checks that ColorQuantizer builds a palette in which every colour of a small picture
 * has an entry within 2 per channel.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * ColorQuantizer, the palette maker beside the saved video's raw frames.
 */
public class ColorQuantizerTest {

    @Test
    public void paletteHoldsEachColourOfThePicture() {
        int[][] colours = {{255, 0, 0}, {0, 255, 0}, {0, 0, 255}, {255, 255, 255}, {40, 120, 200}};
        // The picture has 5 colours times 600 pixels times 3 bytes, which is 9000 bytes.
        byte[] pixels = new byte[colours.length * 600 * 3];
        for (int i = 0; i < pixels.length; i++) {
            // i/3 is the pixel and i%3 the channel, and the pixels cycle through the colours. For
            // example, byte 3 is pixel 1, green, channel 0, which is 0.
            pixels[i] = (byte) colours[i / 3 % colours.length][i % 3];
        }
        ColorQuantizer quantizer = new ColorQuantizer(pixels, pixels.length, 10);
        byte[] palette = quantizer.process();
        // The palette always holds 256 RGB entries, which is 768 bytes.
        assertEquals(256 * 3, palette.length);
        for (int[] colour : colours) {
            int index = quantizer.searchColor(colour[0], colour[1], colour[2]);
            for (int channel = 0; channel < 3; channel++) {
                // The & 255 reads the byte as unsigned, so that 255 is not read as -1.
                assertTrue(Math.abs((palette[3 * index + channel] & 255) - colour[channel]) <= 2);
            }
        }
    }
}
