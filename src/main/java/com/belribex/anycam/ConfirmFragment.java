/*
 * Dialog fragment showing a message and two buttons whose texts travel in its argument Bundle, so
 * the dialog can rebuild them after recreation. Clicks go to the public listener field, and a
 * click with no listener set does nothing. The buttons never dismiss the dialog themselves, so a
 * listener that wants it gone calls dismiss(boolean).
 */
package com.belribex.anycam;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cameras.livephoto.R;

/**
 * A message with an affirm and a cancel button. The host sets {@link #listener} again after a
 * recreation, since it is not kept with the fragment.
 */
public class ConfirmFragment extends DialogFragment {

    /**
     * Argument keys shared by newInstance, which writes them, and onCreateView, which reads them
     * back.
     */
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
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set in onCreate because the dialog is built after it; STYLE_NO_TITLE drops the title
        // area and R.style.dr supplies the theme.
        setStyle(STYLE_NO_TITLE, R.style.dr);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_confirm, container, false);
        // Present whenever the fragment was made by newInstance, also after recreation; a missing
        // key leaves that text empty.
        Bundle args = getArguments();
        ((TextView) view.findViewById(R.id.confirm_message)).setText(args.getString(ARG_MESSAGE));
        Button affirm = (Button) view.findViewById(R.id.confirm_affirm);
        Button cancel = (Button) view.findViewById(R.id.confirm_cancel);
        affirm.setText(args.getString(ARG_AFFIRM));
        cancel.setText(args.getString(ARG_CANCEL));
        affirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAffirm();
                }
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onCancel();
                }
            }
        });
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
        // Plain dismiss throws once the host's state was saved; the state-loss variant goes ahead,
        // and the dismissal may then be undone on recreation.
        if (allowStateLoss) {
            dismissAllowingStateLoss();
        } else {
            dismiss();
        }
    }
}
