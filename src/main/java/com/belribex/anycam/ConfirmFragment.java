package com.belribex.anycam;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * A message with an affirm and a cancel button. The host sets {@link #listener} again after a
 * recreation, since it is not kept with the fragment.
 */
public class ConfirmFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_AFFIRM = "affirm";
    private static final String ARG_CANCEL = "cancel";

    public ConfirmListener listener;

    public interface ConfirmListener {
        void onAffirm();

        void onCancel();
    }

    /**
     * @param message text of the dialog
     * @param affirm  text of the affirm button
     * @param cancel  text of the cancel button
     */
    public static ConfirmFragment newInstance(String message, String affirm, String cancel) {
        ConfirmFragment fragment = new ConfirmFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_AFFIRM, affirm);
        args.putString(ARG_CANCEL, cancel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // TODO(area I): the app's own dialog layout; the platform AlertDialog stands in for it.
        Bundle args = getArguments();
        return new AlertDialog.Builder(getActivity())
            .setMessage(args.getString(ARG_MESSAGE))
            .setPositiveButton(args.getString(ARG_AFFIRM), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (listener != null) {
                        listener.onAffirm();
                    }
                }
            })
            .setNegativeButton(args.getString(ARG_CANCEL), new DialogInterface.OnClickListener() {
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
