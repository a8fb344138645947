package com.belribex.anycam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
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

    public AdDialogListener listener;

    public interface AdDialogListener {
        void onAffirm();

        void onCancel();

        void onAdClick();
    }

    public static AdDialog newInstance(int type, String imageUrl) {
        AdDialog dialog = new AdDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_TYPE, type);
        args.putString(ARG_IMAGE_URL, imageUrl);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // TODO(area I): the app's own ad dialog layout; an AlertDialog holding the image stands in.
        ImageView adImage = new ImageView(getActivity());
        adImage.setAdjustViewBounds(true);
        Glide.with(this).load(getArguments().getString(ARG_IMAGE_URL)).into(adImage);
        adImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAdClick();
                }
            }
        });
        return new AlertDialog.Builder(getActivity())
            .setView(adImage)
            .setPositiveButton(R.string.cc, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onAffirm();
                    }
                }
            })
            .setNegativeButton(R.string.c_, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onCancel();
                    }
                }
            })
            .create();
    }

    /**
     * True while the fragment is added: showing it again would add it twice.
     */
    public boolean isShowing() {
        return isAdded();
    }

    /**
     * @param allowStateLoss true to dismiss even after the host's state was saved (guess)
     */
    public void dismiss(boolean allowStateLoss) {
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }
}
