/*
 * Shows a dialog with a test's saved answers in three parts (listening, reading and writing), one
 * RecyclerView each. The user switches parts with three tabs and opens a question by tapping its
 * row. onCreateDialog inflates the layout and calls setupViews. setupViews wires the lists, the
 * tabs and the OK button, then calls getData to fill the three lists from shared preferences.
 * Every tab handler and delayed runnable shares two fields: view_part records which list was last
 * shown, and lock blocks tab switches and row taps while a switch is under way. On dismissal the
 * callback learns whether the OK button closed the dialog.
 */
package com.telvadex.hsk.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.adapter.AnswerKeyAdapter;
import com.telvadex.hsk.model.AnswerKey;
import com.telvadex.hsk.ulti.DialogCallBack;
import com.telvadex.hsk.ulti.DividerItemDecoration;
import com.telvadex.hsk.ulti.MySharePreferences;
import com.telvadex.hsk.ulti.RecyclerTouchListener;
import com.telvadex.hsk.ulti.ScreenUlti;

import java.util.ArrayList;

public class AnswerReportDialogFragment extends AppCompatDialogFragment {
    private RecyclerView listeningRecyclerView, readingRecyclerView, writingRecyclerView;
    private AnswerKeyAdapter mListeningAdapter, mReadingAdapter, mWritingAdapter;
    /**
     * Backing lists handed to the three adapters in setupViews; getData clears and refills these
     * same instances, so the adapters only need notifyDataSetChanged rather than a new adapter.
     */
    private ArrayList<AnswerKey> tempListening = new ArrayList<>(), tempReading = new ArrayList<>(), tempWriting = new ArrayList<>();
    private String test_id;
    LinearLayoutManager linearLayoutManager1, linearLayoutManager2, linearLayoutManager3;
    RelativeLayout main;
    TextView listen, read, write;
    /**
     * 0 until a list has been shown, then 1 for listening, 2 for reading and 3 for writing; a tab
     * whose number matches is ignored.
     */
    int view_part;
    /**
     * 1 from a tab release until 1500 ms later; while it is 1, tab touches and row taps are
     * dropped and the startup runnable in getData does nothing.
     */
    int lock;
    DialogCallBack callBack;
    /**
     * Starts at 1 so any dismissal reports onDismiss; only the OK button sets it to 0 first, which
     * makes onDismiss report onOk instead.
     */
    int dismiss = 1;

    /**
     * test_id goes into the arguments bundle, but the callback is kept only in the field, so a
     * fragment built without this method has a null callBack and reports nothing on dismissal.
     */
    public static AnswerReportDialogFragment newInstance(String test_id, DialogCallBack callBack) {

        Bundle args = new Bundle();
        args.putString("test_id", test_id);

        AnswerReportDialogFragment fragment = new AnswerReportDialogFragment();
        fragment.setArguments(args);
        fragment.callBack = callBack;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments test_id stays null, and it is then used as-is in getData's preference
        // keys and in the row-tap dialogs.
        if (getArguments() != null) {
            test_id = getArguments().getString("test_id");
        }
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Inflated with a null parent because AlertDialog.Builder.setView attaches it; setupViews
        // runs here, before the dialog is shown, so getData has filled the lists by the time it
        // appears.
        View view = getActivity().getLayoutInflater().inflate(R.layout.answer_report_dialog, null);
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setView(view).create();
        dialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
        // Making the window background transparent lets only the inflated layout's own background
        // show around the content.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        setupViews(view);

        return dialog;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);

        // Back presses and outside touches leave dismiss at 1 and so reach callBack.onDismiss;
        // only the OK path reaches callBack.onOk.
        if (callBack != null) {
            if (dismiss == 1)
                callBack.onDismiss();
            else
                callBack.onOk();
        }
    }

    private void setupViews(View view) {
        // Khởi tạo giao diện
        listeningRecyclerView = (RecyclerView) view.findViewById(R.id.listening_list);
        // Each list gets its own adapter, layout manager and divider; the three blocks below
        // differ only in the list, the data and the dialog opened on tap.
        mListeningAdapter = new AnswerKeyAdapter(tempListening);
        linearLayoutManager1 = new LinearLayoutManager(getActivity());
        listeningRecyclerView.setLayoutManager(linearLayoutManager1);
        listeningRecyclerView.setItemAnimator(new DefaultItemAnimator());
        listeningRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        listeningRecyclerView.setAdapter(mListeningAdapter);
        listeningRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), listeningRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                // Row taps are dropped during a tab switch so a question dialog cannot open over a
                // list that is about to be hidden.
                if (lock == 1)
                    return;

                // position is the row index, the same index i that getData used for this row's
                // preference key; a null callback is passed, so nothing reports back when that
                // dialog closes.
                AnswerListeningDialogFragment.newInstance(test_id, position, null).show(getActivity().getSupportFragmentManager(), "Dialog Listening");
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        listeningRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        readingRecyclerView = (RecyclerView) view.findViewById(R.id.reading_list);
        mReadingAdapter = new AnswerKeyAdapter(tempReading);
        linearLayoutManager2 = new LinearLayoutManager(getActivity());
        readingRecyclerView.setLayoutManager(linearLayoutManager2);
        readingRecyclerView.setItemAnimator(new DefaultItemAnimator());
        readingRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        readingRecyclerView.setAdapter(mReadingAdapter);
        readingRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), readingRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (lock == 1)
                    return;

                // Same rule as the listening list: taps are dropped while locked, and the row
                // index is passed to the reading dialog.
                AnswerReadingDialogFragment.newInstance(test_id, position, null).show(getActivity().getSupportFragmentManager(), "Dialog Reading");
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        readingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        writingRecyclerView = (RecyclerView) view.findViewById(R.id.writing_list);
        mWritingAdapter = new AnswerKeyAdapter(tempWriting);
        linearLayoutManager3 = new LinearLayoutManager(getActivity());
        writingRecyclerView.setLayoutManager(linearLayoutManager3);
        writingRecyclerView.setItemAnimator(new DefaultItemAnimator());
        writingRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        writingRecyclerView.setAdapter(mWritingAdapter);
        writingRecyclerView.addOnItemTouchListener(new RecyclerTouchListener(getActivity(), writingRecyclerView, new RecyclerTouchListener.ClickListener() {
            @Override
            public void onClick(View view, int position) {
                if (lock == 1)
                    return;

                // Same rule again, with the row index passed to the writing dialog.
                AnswerWritingDialogFragment.newInstance(test_id, position, null).show(getActivity().getSupportFragmentManager(), "Dialog Writing");
            }

            @Override
            public void onLongClick(View view, int position) {

            }
        }));
        writingRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                switch (newState) {
                    case RecyclerView.SCROLL_STATE_IDLE:
                        break;
                    case RecyclerView.SCROLL_STATE_DRAGGING:
                        break;
                    case RecyclerView.SCROLL_STATE_SETTLING:
                        break;
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });

        main = (RelativeLayout)view.findViewById(R.id.guide_main);
        // Posting defers the measurement until main has been laid out, since getHeight returns 0
        // before the first layout pass.
        main.post(new Runnable() {
            @Override
            public void run() {
                int height = main.getHeight();
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) listeningRecyclerView.getLayoutParams();
                // All three lists get the same height: half of what remains after subtracting
                // getPx(120). For example, with main 1000 px tall and getPx returning 240, each
                // list is (1000 - 240) / 2 = 380 px; only one list is visible at a time, so they
                // do not stack.
                layoutParams.height = (int) ((height - ScreenUlti.getPx(getActivity(), 120)) / 2.0f);
                listeningRecyclerView.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) readingRecyclerView.getLayoutParams();
                layoutParams.height = (int) ((height - ScreenUlti.getPx(getActivity(), 120)) / 2.0f);
                readingRecyclerView.setLayoutParams(layoutParams);

                layoutParams = (RelativeLayout.LayoutParams) writingRecyclerView.getLayoutParams();
                layoutParams.height = (int) ((height - ScreenUlti.getPx(getActivity(), 120)) / 2.0f);
                writingRecyclerView.setLayoutParams(layoutParams);
            }
        });

        // Điều khiển nghe - đọc - viết
        listen = (TextView)view.findViewById(R.id.listening);
        read = (TextView)view.findViewById(R.id.reading);
        write = (TextView)view.findViewById(R.id.writing);

        listen.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves the gesture unconsumed, so tapping the tab of the part
                // already shown, or any tab during a switch, neither dims the tab nor starts a
                // switch.
                if (view_part == 1 || lock == 1)
                    return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);

                        // Consuming ACTION_DOWN is what makes Android deliver the later ACTION_UP
                        // to this listener; the tab is dimmed as press feedback.
                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1.0f);
                        // Timeline of a switch: at release the other two lists are hidden at once;
                        // 1000 ms later this list is shown and view_part is set; 500 ms after that
                        // the lock is released, so input is blocked for 1500 ms in all.
                        lock = 1;
                        readingRecyclerView.setVisibility(View.GONE);
                        writingRecyclerView.setVisibility(View.GONE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                listeningRecyclerView.setVisibility(View.VISIBLE);
                                view_part = 1;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lock = 0;
                                    }
                                }, 500);
                            }
                        }, 1000);

                        return true;
                    }

                    // A cancelled gesture only restores the alpha, with no switch and no lock.
                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1.0f);
                        return false;
                    }
                }

                return true;
            }
        });

        read.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reading tab, same rules as listening, keyed on view_part 2.
                if (view_part == 2 || lock == 1)
                    return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1.0f);
                        // Same 1000 ms show and 500 ms unlock sequence, hiding the listening and
                        // writing lists.
                        lock = 1;
                        listeningRecyclerView.setVisibility(View.GONE);
                        writingRecyclerView.setVisibility(View.GONE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                readingRecyclerView.setVisibility(View.VISIBLE);
                                view_part = 2;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lock = 0;
                                    }
                                }, 500);
                            }
                        }, 1000);

                        return true;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1.0f);
                        return false;
                    }
                }

                return true;
            }
        });

        write.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Writing tab, same rules, keyed on view_part 3; getData hides this tab when there
                // are no writing questions.
                if (view_part == 3 || lock == 1)
                    return false;

                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setAlpha(0.5f);

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setAlpha(1.0f);
                        // Same sequence, hiding the listening and reading lists.
                        lock = 1;
                        listeningRecyclerView.setVisibility(View.GONE);
                        readingRecyclerView.setVisibility(View.GONE);
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                writingRecyclerView.setVisibility(View.VISIBLE);
                                view_part = 3;
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        lock = 0;
                                    }
                                }, 500);
                            }
                        }, 1000);

                        return true;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        v.setAlpha(1.0f);
                        return false;
                    }
                }

                return true;
            }
        });

        // Must run after listen, read and write are assigned, because getData may hide the write
        // tab and schedules the first list to appear.
        getData();

        TextView ok = (TextView) view.findViewById(R.id.ok);
        ok.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        // The OK button gives press feedback by swapping its background instead of
                        // changing alpha, and is not affected by lock.
                        v.setBackgroundResource(R.drawable.button_press);

                        return true;
                    }

                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundResource(R.drawable.button);

                        // Setting the flag before dismiss() matters, because dismiss() leads to
                        // onDismiss, which reads it to choose onOk.
                        dismiss = 0;
                        dismiss();

                        return true;
                    }

                    case MotionEvent.ACTION_CANCEL: {
                        v.setBackgroundResource(R.drawable.button);
                        return false;
                    }
                }
                return true;
            }
        });
    }

    /**
     * Rebuilds all three lists from preferences: question ids come from MySharePreferences for
     * each part, and each row's result is read by part and index. It can be called again because
     * each list is cleared first.
     */
    public void getData() {
        // Lấy các dữ liệu bài nghe, đọc, viết từ bộ nhớ
        MySharePreferences.preferences = getActivity().getSharedPreferences("MyPref", Context.MODE_PRIVATE);
        // Clearing first keeps a repeated call from appending duplicate rows.
        tempListening.clear();
        tempReading.clear();
        tempWriting.clear();
        ArrayList<String> questionIds = new ArrayList<>();
        // The loop below reads questionIds after this call, so the call is what supplies this
        // part's question ids.
        MySharePreferences.getTestListeningParentQues(getActivity(), questionIds, test_id);

        for (int i = 0, l = questionIds.size(); i < l; i++) {
            AnswerKey key = new AnswerKey();
            key.setTitle("Câu hỏi " + (i + 1));
            // The key joins test_id, the part and the zero-based index. For test_id "5" and i = 2
            // it is "TEST_5_LISTEN_QUESTION_2", and the row title shows 3. A missing key gives
            // result 0.
            key.setResult(MySharePreferences.preferences.getInt("TEST_" + test_id + "_LISTEN_QUESTION_" + i, 0));
            key.setId(questionIds.get(i));
            key.setPart(1);
            tempListening.add(key);
        }
        // Notifies after the whole part is added, so the adapter redraws once per part rather than
        // per row.
        mListeningAdapter.notifyDataSetChanged();

        // The same questionIds list is passed for reading and then writing, so each part's row
        // count is the list's size after that part's call.
        MySharePreferences.getTestReadingParentQues(getActivity(), questionIds, test_id);

        for (int i = 0, l = questionIds.size(); i < l; i++) {
            AnswerKey key = new AnswerKey();
            key.setTitle("Câu hỏi " + (i + 1));
            // Same key scheme with READ in place of LISTEN, e.g. "TEST_5_READ_QUESTION_0" for the
            // first reading row.
            key.setResult(MySharePreferences.preferences.getInt("TEST_" + test_id + "_READ_QUESTION_" + i, 0));
            key.setId(questionIds.get(i));
            key.setPart(2);
            tempReading.add(key);
        }
        mReadingAdapter.notifyDataSetChanged();

        MySharePreferences.getTestWritingParentQues(getActivity(), questionIds, test_id);

        for (int i = 0, l = questionIds.size(); i < l; i++) {
            AnswerKey key = new AnswerKey();
            key.setTitle("Câu hỏi " + (i + 1));
            // Same key scheme with WRITE, e.g. "TEST_5_WRITE_QUESTION_0" for the first writing
            // row.
            key.setResult(MySharePreferences.preferences.getInt("TEST_" + test_id + "_WRITE_QUESTION_" + i, 0));
            key.setId(questionIds.get(i));
            key.setPart(3);
            tempWriting.add(key);
        }
        mWritingAdapter.notifyDataSetChanged();

        // Hiding both the list and its tab means view_part can never become 3 for a test without
        // writing questions.
        if (tempWriting.isEmpty()) {
            // Không có mục viết
            writingRecyclerView.setVisibility(View.GONE);
            write.setVisibility(View.GONE);
        }

        // The listening list appears after 500 ms. Until then view_part is 0, so every visible tab
        // still responds to touches; a tab switch started by then holds the lock, and its own
        // list is shown instead.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Returning here leaves view_part at 0; the pending tab switch sets it and shows
                // its own list.
                if (lock == 1)
                    return;
                listeningRecyclerView.setVisibility(View.VISIBLE);
                view_part = 1;
            }
        }, 500);
    }
}
