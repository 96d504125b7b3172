/*
 * Shows a score summary popup with a total and listening, reading and writing lines, plus two
 * touch-driven buttons. newInstance stores the four strings in the arguments bundle and the
 * caller's DialogCallBack in a plain field. onCreate copies the strings out, and onCreateDialog
 * builds a transparent-background AlertDialog around score_report_dialog and fills it in
 * setupViews. The answer_key button reports through callBack.onOk, and the guide_start button
 * dismisses the dialog, which reaches callBack.onDismiss from onDismiss.
 */
package com.telvadex.hsk.activity;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.text.Html;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.ulti.DialogCallBack;

public class ScoreReportDialogFragment extends AppCompatDialogFragment {
    String total_score, total_score_listening, total_score_reading, total_score_writing;
    DialogCallBack callBack;
    /**
     * Gate for the onDismiss callback; within this class it is only ever set to 1, so the callback
     * fires on every dismissal whenever callBack is set.
     */
    int dismiss = 1;

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment ScoreReportDialogFragment.
     */
    public static ScoreReportDialogFragment newInstance(String total_score, String total_score_listening, String total_score_reading, String total_score_writing, DialogCallBack callBack) {
        ScoreReportDialogFragment fragment = new ScoreReportDialogFragment();
        Bundle args = new Bundle();
        args.putString("Total_Score", total_score);
        args.putString("Listening", total_score_listening);
        args.putString("Reading", total_score_reading);
        args.putString("Writing", total_score_writing);
        fragment.setArguments(args);

        // Only the four strings go into the arguments bundle; the callback is kept on the
        // instance, so it is null-checked wherever it is used.
        fragment.callBack = callBack;
        return fragment;
    }

    public ScoreReportDialogFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            total_score = getArguments().getString("Total_Score");
            total_score_listening = getArguments().getString("Listening");
            total_score_reading = getArguments().getString("Reading");
            total_score_writing = getArguments().getString("Writing");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because the AlertDialog supplies the container; setupViews
        // fills the view before the dialog is returned.
        View v = getActivity().getLayoutInflater().inflate(R.layout.score_report_dialog, null);
        Dialog dialog = new AlertDialog.Builder(getActivity()).setView(v).create();
        // The animation style and the transparent background are set on the built dialog's window,
        // so only the layout's own drawing shows.
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Set transparent background
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setupViews(v);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Callback
        if (callBack != null && dismiss == 1) {
            callBack.onDismiss();
        }
    }

    /**
     * The three section scores pass through Html.fromHtml, so any markup in those strings is
     * rendered, while the total is set as plain text.
     */
    private void setupViews(View v) {

        ((TextView) v.findViewById(R.id.guide_total_score)).setText(total_score);

        ((TextView) v.findViewById(R.id.score_listening)).setText(Html.fromHtml(total_score_listening));

        ((TextView) v.findViewById(R.id.score_reading)).setText(Html.fromHtml(total_score_reading));

        ((TextView) v.findViewById(R.id.score_writing)).setText(Html.fromHtml(total_score_writing));

        ((TextView) v.findViewById(R.id.answer_key)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // ACTION_DOWN returns true so this view keeps receiving the gesture; ACTION_UP
                // then restores the normal background and fires without checking whether the
                // finger is still over the button, and ACTION_CANCEL only restores the background.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundResource(R.drawable.button_press);
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundResource(R.drawable.button);
                        // Callback is lost when the fragment is recreated by the system
                        if (callBack != null) {
                            callBack.onOk();
                        }
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundResource(R.drawable.button);
                        return false;
                }
                return true;
            }
        });

        ((TextView) v.findViewById(R.id.guide_start)).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        view.setBackgroundResource(R.drawable.button_press);
                        return true;
                    case MotionEvent.ACTION_UP:
                        view.setBackgroundResource(R.drawable.button);
                        // Close popup
                        dismiss = 1;
                        dismiss();
                        return true;
                    case MotionEvent.ACTION_CANCEL:
                        view.setBackgroundResource(R.drawable.button);
                        return false;
                }
                return true;
            }
        });

    }
}
