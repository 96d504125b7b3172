/*
 * A yes/no dialog that takes its texts from arguments and reports the answer to a
 * ConfirmDialogCallBack. newInstance packs the message and both labels into the Bundle, onCreate
 * copies them back into fields, and onCreateDialog inflates the layout and binds them in
 * setupViews. Each button dismisses the dialog first, then calls its callback method if a callback
 * is set.
 */
package com.telvadex.hsk.ulti;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.TextView;

import com.telvadex.hsk.R;

/**
 * Hộp thoại hỏi có / không: nút thứ nhất gọi onAccept, nút thứ hai gọi onCancel.
 */
public class ConfirmDialogFragment2 extends AppCompatDialogFragment {

    String message;
    String acceptLabel;
    String cancelLabel;
    /**
     * The callback is not in the arguments, so after the system recreates the fragment this field
     * is null. The null checks in the click handlers then make both buttons only close the dialog.
     */
    ConfirmDialogCallBack callBack;

    public static ConfirmDialogFragment2 newInstance(String message, String acceptLabel, String cancelLabel, ConfirmDialogCallBack callBack) {
        ConfirmDialogFragment2 fragment = new ConfirmDialogFragment2();
        Bundle args = new Bundle();
        args.putString("Message", message);
        args.putString("Accept", acceptLabel);
        args.putString("Cancel", cancelLabel);
        fragment.setArguments(args);
        // Như GuideDialogFragment: callBack giữ trong field, không nằm trong Bundle.
        fragment.callBack = callBack;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null only when the fragment was built without newInstance, and the message
        // and labels then stay null.
        if (getArguments() != null) {
            message = getArguments().getString("Message");
            acceptLabel = getArguments().getString("Accept");
            cancelLabel = getArguments().getString("Cancel");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.confirm_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog = builder.setView(v).create();
        // Sets the window's enter and exit animation style before the dialog is shown.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // A transparent window background lets only the inflated layout's own background show,
        // without the default dialog frame behind it.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupViews(v);
        return dialog;
    }

    private void setupViews(View rootView) {
        TextView txtMessage = (TextView) rootView.findViewById(R.id.confirm_message);
        txtMessage.setText(message);

        TextView btnAccept = (TextView) rootView.findViewById(R.id.confirm_accept);
        btnAccept.setText(acceptLabel);
        btnAccept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing before the callback means that whatever the callback opens does not
                // have this dialog still on top of it.
                dismiss();
                if (callBack != null) {
                    callBack.onAccept();
                }
            }
        });

        TextView btnCancel = (TextView) rootView.findViewById(R.id.confirm_cancel);
        btnCancel.setText(cancelLabel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callBack != null) {
                    callBack.onCancel();
                }
            }
        });
    }
}
