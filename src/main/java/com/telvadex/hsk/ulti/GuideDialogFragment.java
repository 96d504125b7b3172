/*
 * Shows a guide dialog with a title, a text and one button, and reports through DialogCallBack
 * whether it closed through that button or some other way. newInstance puts the three texts in the
 * arguments bundle and the callback in a field. onCreate reads the texts back, and onCreateDialog
 * inflates the layout and fills it. The button's touch listener sets dismiss to 0 before closing,
 * so onDismiss then calls onOk instead of onDismiss.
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
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvadex.hsk.R;

public class GuideDialogFragment extends AppCompatDialogFragment {

    String title;
    String content;
    String okButton;
    /**
     * 1 means the dialog closed without the button; only the button's release sets it to 0.
     */
    int dismiss = 1;
    DialogCallBack callBack;

    /**
     * The texts go in the arguments bundle so onCreate can read them; callBack is set directly on
     * the new instance.
     */
    public static GuideDialogFragment newInstance(String title, String content, String okButton, DialogCallBack callBack){
        GuideDialogFragment guideDialogFragment = new GuideDialogFragment();
        Bundle args = new Bundle();
        args.putString("Title", title);
        args.putString("Content", content);
        args.putString("Ok", okButton);
        guideDialogFragment.setArguments(args);
        guideDialogFragment.callBack = callBack;
        return guideDialogFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments the three texts stay null, and the TextViews then show empty text.
        if (getArguments() != null) {
            title = getArguments().getString("Title");
            content = getArguments().getString("Content");
            okButton = getArguments().getString("Ok");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        View v = getActivity().getLayoutInflater().inflate(R.layout.guide_dialog, null);
        TextView txtTitle = new TextView(getActivity());
        txtTitle.setText(title);
        txtTitle.setBackgroundColor(Color.WHITE);
        txtTitle.setPadding(10, 10, 10, 10);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setTextColor(Color.rgb(38, 166, 154));
        txtTitle.setTextSize(20);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The inflated layout is the dialog's whole content, and it holds the title text too.
        Dialog dialog = builder.setView(v).create();
        // A window animation style and a transparent background are applied, so only the layout's
        // own drawing shows.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The views are filled after create, which works because v is the same view that was
        // passed to setView.
        setupViews(v);
        return dialog;
    }


    /**
     * This runs on every close, so the dismiss flag decides which one callback method is called.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        if(callBack!=null) {
            if(dismiss == 1) {
                callBack.onDismiss();
            } else {
                callBack.onOk();
            }

        }
    }

    private void setupViews(View rootView){
        TextView titleEnd = (TextView)rootView.findViewById(R.id.guide_title);
        titleEnd.setText(title);

        TextView textView = (TextView) rootView.findViewById(R.id.guide_text);
        textView.setText(content);

        TextView btnStart = (TextView) rootView.findViewById(R.id.guide_start);
        btnStart.setText(okButton);

        // A touch listener is used instead of a click: it dims the button to half opacity while
        // pressed and restores it on release or cancel.
        btnStart.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        v.setAlpha(0.5f);
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        // nothing to do
                        return true;
                    // A release closes the dialog even if the finger moved off the button, since
                    // MOVE is consumed without checking the position.
                    case MotionEvent.ACTION_UP:
                        v.setAlpha(1.0f);
                        // This is set before dismiss() so that onDismiss, which runs afterwards,
                        // reports onOk.
                        dismiss = 0;
                        dismiss();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        v.setAlpha(1.0f);
                        // A cancelled gesture restores the look but leaves the dialog open.
                        return false;
                }
                return true;
            }
        });
    }
}
