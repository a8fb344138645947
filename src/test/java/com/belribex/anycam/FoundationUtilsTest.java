/*
 * Checks the small helpers the screens share, all against the Robolectric application context,
 * with every input built in a JUnit temporary folder that is removed after each test. Digests are
 * compared across byte arrays, files and path strings, so all three entry points must agree. The
 * folder and copy helpers are driven down both their success and their failure paths. Picture
 * checks run on a PNG encoded by native graphics, and the shape builder is applied to a plain View
 * whose background is then inspected. No test relies on state left by another.
 */
package com.belribex.anycam;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Rules of the foundation helpers that the screens rest on: digests, dp conversion, folders,
 * picture checks and the shape colours.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FoundationUtilsTest {

    /**
     * A fresh folder for every test; files made through it vanish afterwards, so the missing-file
     * and blocker cases never meet leftovers.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void md5OfBytesAndFilesIsLowercaseHexAndUnreadableFileGivesEmpty() throws IOException {
        byte[] abc = "abc".getBytes(StandardCharsets.UTF_8);
        // The expected value is the widely published MD5 of "abc", written as 32 lowercase hex
        // digits, so upper-case output or dropped leading zeros would fail here.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", CryptoUtils.calculateMd5(abc));
        File file = tmp.newFile("a.bin");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(abc);
        }
        // The File overload and FileUtils.md5 on the path must both give exactly the byte-array
        // digest of the same three bytes.
        assertEquals(CryptoUtils.calculateMd5(abc), CryptoUtils.calculateMd5(file));
        assertEquals(CryptoUtils.calculateMd5(abc), FileUtils.md5(file.getPath()));
        // A file that cannot be opened yields an empty string rather than an exception.
        assertEquals("", CryptoUtils.calculateMd5(new File(tmp.getRoot(), "missing")));
    }

    @Test
    public void textFieldEndsAtFirstNulByte() {
        // Eight zero bytes have their terminator at index 0, so nothing is kept.
        assertEquals("", CryptoUtils.toStr(new byte[8]));
        // Bytes after the first 0 are dropped: {'W', 'F', 0, 'x'} gives "WF", not a four-character
        // string.
        assertEquals("WF", CryptoUtils.toStr(new byte[] { 'W', 'F', 0, 'x' }));
    }

    @Test
    @Config(qualifiers = "xxhdpi")
    public void dpToPxRoundsAtTheScreenDensity() {
        // xxhdpi sets the density to 3, so 69 dp becomes exactly 207 px.
        assertEquals(207, DensityUtils.dpToPx(context, 69));
        // 6.5 dp times 3 is 19.5, which must round up to 20 rather than truncate to 19.
        assertEquals(20, DensityUtils.dpToPx(context, 6.5f));
    }

    @Test
    public void prepareDirectoryMakesParentsAndFailsWhereAFileStands() throws IOException {
        File nested = new File(tmp.getRoot(), "a/b/c");
        // Three missing levels are created in one call.
        FileUtils.prepareDirectory(nested.getPath());
        assertTrue(nested.isDirectory());
        // A second call on a folder that already exists must not throw.
        FileUtils.prepareDirectory(nested.getPath());

        File blocker = tmp.newFile("blocker");
        try {
            // The parent here is a regular file, so no folder can be made under it and an
            // IOException is required.
            FileUtils.prepareDirectory(new File(blocker, "x").getPath());
            fail("a file in the way must fail");
        } catch (IOException expected) {
        }

        // Deletion is recursive: removing "a" takes "b" and "c" with it.
        FileUtils.deleteDirectory(new File(tmp.getRoot(), "a").getPath());
        assertFalse(new File(tmp.getRoot(), "a").exists());
    }

    @Test
    public void copyFileTakesAFileUriAndReportsACopyItCouldNotMake() throws IOException {
        File source = tmp.newFile("s.bin");
        try (FileOutputStream out = new FileOutputStream(source)) {
            out.write(new byte[] { 1, 2, 3 });
        }
        File copy = new File(tmp.getRoot(), "copy.bin");
        assertTrue(FileUtils.copyFile(context, "file://" + source.getPath(), copy.getPath()));
        assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(copy.toPath()));
        // The destination's folder does not exist, so the copy cannot be made; it must report
        // false rather than throw.
        assertFalse(FileUtils.copyFile(context, source.getPath(), new File(tmp.getRoot(), "no/copy.bin").getPath()));
    }

    @Test
    public void templateAndFilterFoldersAreApart() {
        // Both getters also create their folders, which the isDirectory check below relies on.
        File filters = CacheFileUtils.getDir(context);
        File templates = CacheFileUtils.getCacheDir(context);
        assertFalse(filters.equals(templates));
        assertTrue(filters.isDirectory() && templates.isDirectory());
    }

    @Test
    public void picturePathMustStillDecodeOrBeAnAsset() throws IOException {
        File photo = tmp.newFile("p.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // Native graphics mode makes this a real 4 x 4 PNG that the check can decode.
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        assertTrue(ImageUtils.checkPicPath(context, photo.getPath(), false));
        assertTrue(ImageUtils.checkPicPath(context, "file://" + photo.getPath(), false));
        // A zero-length file exists but does not decode, so it is refused.
        assertFalse(ImageUtils.checkPicPath(context, tmp.newFile("empty.png").getPath(), false));
        assertFalse(ImageUtils.checkPicPath(context, photo.getPath() + ".gone", false));
        // A relative path that is neither a file nor an asset is refused.
        assertFalse(ImageUtils.checkPicPath(context, "no/such/asset.png", false));
        assertFalse(ImageUtils.checkPicPath(context, "", false));
    }

    @Test
    public void unparseableColourLeavesTheShapeUnfilled() {
        View view = new View(context);
        // An empty colour string cannot be parsed, so the drawable gets no fill colour at all.
        ShapeBuilder.builder().cornerRadius(context, 10).fillColor("").apply(view);
        GradientDrawable blank = (GradientDrawable) view.getBackground();
        assertNull(blank.getColor());

        ShapeBuilder.builder().fillColor("#ff0000").apply(view);
        GradientDrawable red = (GradientDrawable) view.getBackground();
        // getColor returns a ColorStateList; its default colour must be the parsed opaque red.
        assertEquals(0xffff0000, red.getColor().getDefaultColor());
        assertFalse(view.getBackground() instanceof ColorDrawable);
    }
}
