/*
 * Hosts the camera fragment and turns a photo into an edit session. The fragment reports a saved
 * capture or a gallery request through PhotoActionListener, and both routes end in
 * CutpasteActivity.launch with a readable file path. A picked image comes back through
 * onActivityResult. There resolvePath tries a file uri first, then the media store's DATA column,
 * and finally copies the content into the capture folder.
 */
package com.belribex.anycam;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.cameras.livephoto.R;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Main screen: the camera. A taken photo, or one picked from the gallery, opens the edit screen.
 */
public class MainActivity extends BaseActivity implements CameraFragment.PhotoActionListener {

    /**
     * Request code that ties the picker's result in onActivityResult back to onGalleryOpen.
     */
    private static final int REQUEST_PICK_IMAGE = 1001;

    private CameraFragment cameraFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initViews();
        bindListeners();
        // The dialog is shown on every creation while the UserPrefs2.needUpdate flag is set,
        // recreation included.
        if (UserPrefs2.needUpdate) {
            new UpdateDialog(this).show();
        }
    }

    /**
     * A camera fragment restored after recreation is reused.
     */
    @Override
    protected void initViews() {
        String tag = CameraFragment.class.getName();
        cameraFragment = (CameraFragment) findFragment(tag);
        if (cameraFragment == null) {
            cameraFragment = new CameraFragment();
            // The class-name tag is what lets findFragment locate this instance after the activity
            // is recreated.
            addFragment(cameraFragment, R.id.camera_container, 0, 0, tag, true);
        }
    }

    @Override
    protected void bindListeners() {
        // Must run after initViews, where cameraFragment is assigned; without it onPhotoSaved and
        // onGalleryOpen are never called.
        cameraFragment.listener = this;
    }

    public void showCameraFragment() {
        toggleFragment(cameraFragment, 0, 0, true);
    }

    @Override
    public void onPhotoSaved(String capturedPath) {
        CutpasteActivity.launch(this, capturedPath, null);
    }

    /**
     * Opens the gallery's picker, or any app that offers images when there is no gallery.
     */
    @Override
    public void onGalleryOpen() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // ACTION_PICK on the media store is used only when some app handles it; otherwise the
        // openable GET_CONTENT picker is tried.
        if (intent.resolveActivity(getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType("image/*");
            intent.addCategory(Intent.CATEGORY_OPENABLE);
        }
        // GET_CONTENT is launched without a resolve check, so this exception is the only sign that
        // nothing handles it; the tap then does nothing.
        try {
            startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            // no app offers images
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, another request code, or a result without a uri ends here and the
        // camera stays open.
        if (requestCode != REQUEST_PICK_IMAGE || resultCode != RESULT_OK || data == null
                || data.getData() == null) {
            return;
        }
        String path = resolvePath(data.getData());
        // Null means the picture could neither be read nor copied; the user stays on the camera
        // screen with no message.
        if (path != null) {
            CutpasteActivity.launch(this, path, null);
        }
    }

    /**
     * The file behind a picked picture: a file uri's path, the media store's file path, or else a
     * copy of the content in the capture folder. Null when the picture cannot be read.
     */
    private String resolvePath(Uri uri) {
        if ("file".equals(uri.getScheme())) {
            // A file uri is used as is only when that file is readable; otherwise null is returned
            // at once and no copy is tried.
            return uri.getPath() != null && new File(uri.getPath()).canRead() ? uri.getPath() : null;
        }
        Cursor cursor = null;
        try {
            // Asks only for the DATA column, read below as index 0 of the first row.
            cursor = getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA },
                    null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                // A path listed by the provider that cannot be read falls through to copying the
                // content.
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            // the provider has no file path column, or refuses the query
        } finally {
            // Closed in finally, so the cursor is released on every path, including the early
            // return.
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when there was no cursor, no row, an unreadable path or a refused query.
        return copyToCaptureFolder(uri);
    }

    private String copyToCaptureFolder(Uri uri) {
        File dir = new File(AppDirectories.getStorageDir(this), "capture");
        // The millisecond timestamp gives each copy its own name, picked<millis>.jpg; the .jpg
        // suffix is used whatever the content's type.
        File file = new File(dir, "picked" + System.currentTimeMillis() + ".jpg");
        InputStream in = null;
        OutputStream out = null;
        try {
            // Creates the capture folder if needed before the output file is opened inside it.
            FileUtils.prepareDirectory(dir.getAbsolutePath());
            in = getContentResolver().openInputStream(uri);
            // openInputStream can return null; no output file has been created at this point.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int read;
            // Copies in 8 KB chunks until read returns -1 at end of stream, writing only the bytes
            // actually read.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return file.getAbsolutePath();
        } catch (IOException e) {
            // A failed read or write yields null, which onActivityResult treats as nothing picked.
            return null;
        } catch (SecurityException e) {
            // Thrown when the app lacks read permission for the picked uri.
            return null;
        } finally {
            // Both streams are closed however the copy ends; a stream that was never opened is
            // null and skipped.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * Close errors are swallowed because the result, a path or null, is already decided when this
     * runs.
     */
    private static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
