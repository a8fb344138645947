/*
 * A dialog fragment that shows one ad image, loaded from a URL, with an exit button and a cancel
 * button. newInstance stores the type and the image URL in the argument bundle, so they survive
 * recreation; onCreateView reads the URL from there. One shared click listener sends all three
 * taps to the host's AdDialogListener. Because the listener field is not restored, the host must
 * set it again before taps can reach it.
 */
package com.belribex.anycam;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.cameras.livephoto.R;

/**
 * The quit-edit dialog with an ad image: exit, cancel, or tap the ad. The host sets
 * {@link #listener} again after a recreation, since it is not kept with the fragment.
 */
public class AdDialog extends DialogFragment {

    /** The ad is a single image. */
    public static final int TYPE_IMAGE = 1;

    private static final String ARG_TYPE = "type";
    private static final String ARG_IMAGE_URL = "imageUrl";

    /**
     * Null until the host sets it; while it is null, every tap in the dialog is ignored.
     */
    public AdDialogListener listener;

    public interface AdDialogListener {
        void onAffirm();

        void onCancel();

        void onAdClick();
    }

    /**
     * Only the image URL is read back, in onCreateView; the stored type is kept but nothing shown
     * here reads it.
     */
    public static AdDialog newInstance(int type, String imageUrl) {
        AdDialog dialog = new AdDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_IMAGE_URL, imageUrl);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the dialog is built, so the style and the untitled window apply to it.
        setStyle(STYLE_NO_TITLE, R.style.dr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_ad, container, false);
        ImageView adImage = (ImageView) view.findViewById(R.id.ad_image);
        // Glide is bound to this fragment, so the load is tied to the fragment's lifecycle.
        Glide.with(this).load(getArguments().getString(ARG_IMAGE_URL)).into(adImage);
        View.OnClickListener clicks = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This covers taps after a recreation that arrive before the host has set the
                // listener again.
                if (listener == null) {
                    return;
                }
                if (v.getId() == R.id.ad_exit) {
                    listener.onAffirm();
                } else if (v.getId() == R.id.ad_cancel) {
                    listener.onCancel();
                } else {
                    listener.onAdClick();
                }
            }
        };
        adImage.setOnClickListener(clicks);
        view.findViewById(R.id.ad_exit).setOnClickListener(clicks);
        view.findViewById(R.id.ad_cancel).setOnClickListener(clicks);
        return view;
    }

    /**
     * True while the fragment is added: showing it again would add it twice.
     */
    public boolean isShowing() {
        return isAdded();
    }

    /**
     * @param allowStateLoss true to dismiss even after the host's state was saved
     */
    public void dismiss(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }
}
