/*
 * Shows the three-way choice offered when leaving a test and reports the answer through a
 * SaveDialogCallBack. newInstance stores the callback in a field, and onCreateDialog inflates the
 * layout with a transparent background and wires the three buttons in setupViews. onCancel maps
 * Back or an outside tap to the same onCancel that the continue button calls. Each button
 * dismisses the dialog before calling the callback.
 */
package com.telvadex.hsk.ulti;

import android.app.Dialog;
import android.content.DialogInterface;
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
 * Hộp thoại khi rời bài thi: "Lưu và thoát" (onSave), "Nộp bài" (onFinish), "Làm tiếp" (onCancel).
 * Đóng bằng nút Back hoặc chạm ra ngoài cũng là làm tiếp.
 */
public class SaveDialogFragment extends AppCompatDialogFragment {

    /**
     * The callback is kept only in this field, so a dialog recreated after a configuration change
     * has a null callback, and every button then only closes it.
     */
    SaveDialogCallBack callBack;

    public static SaveDialogFragment newInstance(SaveDialogCallBack callBack) {
        SaveDialogFragment fragment = new SaveDialogFragment();
        // Như GuideDialogFragment: callBack giữ trong field, không nằm trong Bundle.
        fragment.callBack = callBack;
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.save_dialog, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        Dialog dialog = builder.setView(v).create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupViews(v);
        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // onCancel fires only for Back or an outside touch, not for dismiss(), so a button press
        // never reaches the callback twice.
        super.onCancel(dialog);
        if (callBack != null) {
            callBack.onCancel();
        }
    }

    private void setupViews(View rootView) {
        TextView btnSave = (TextView) rootView.findViewById(R.id.save_quit);
        btnSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callBack != null) {
                    callBack.onSave();
                }
            }
        });

        TextView btnFinish = (TextView) rootView.findViewById(R.id.save_finish);
        btnFinish.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (callBack != null) {
                    callBack.onFinish();
                }
            }
        });

        TextView btnContinue = (TextView) rootView.findViewById(R.id.save_continue);
        btnContinue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Continue dismisses rather than cancels, so it has to report onCancel itself
                // here.
                dismiss();
                if (callBack != null) {
                    callBack.onCancel();
                }
            }
        });
    }
}
