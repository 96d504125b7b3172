/*
 * Feeds a RecyclerView with one row per AnswerKey, inflating list_answer_key and binding the key's
 * title and a coloured result marker. The list is kept by reference, not copied, so getItemCount
 * and onBindViewHolder always read whatever the owning code has put in that same list. Each bound
 * row also gets a touch listener that tints the row while a finger is down.
 */
package com.telvadex.hsk.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.model.AnswerKey;

import java.util.List;

public class AnswerKeyAdapter extends RecyclerView.Adapter<AnswerKeyAdapter.MyViewHolder> {
    private List<AnswerKey> answerKeys;

    public AnswerKeyAdapter(List<AnswerKey> answerKeys) { this.answerKeys = answerKeys; }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public RelativeLayout layout;
        public TextView title;
        public ImageView result;

        /**
         * viewType is accepted but not used here; the three child views are looked up once so that
         * each bind only sets values.
         */
        public MyViewHolder(View view, int viewType) {
            super(view);
            layout = (RelativeLayout) view.findViewById(R.id.answer_key_layout);
            title =  (TextView) view.findViewById(R.id.answer_key_title);
            result = (ImageView) view.findViewById(R.id.answer_key_result);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_answer_key, parent, false);

        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // position indexes straight into the list, so it must be below getItemCount().
        AnswerKey answer_key = answerKeys.get(position);
        holder.title.setText(answer_key.getTitle());
        // Marks the title selected, the state a TextView needs before a marquee ellipsize can
        // scroll.
        holder.title.setSelected(true);
        // Press feedback: green tint on ACTION_DOWN, cleared on ACTION_UP or ACTION_CANCEL.
        // Returning true on ACTION_DOWN claims the gesture, so the later events of that touch
        // reach this listener; moves and other actions fall through to the final return true.
        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        v.setBackgroundColor(Color.rgb(177, 218, 178));
                        return true;
                    }
                    case MotionEvent.ACTION_UP: {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        return true;
                    }
                    case MotionEvent.ACTION_CANCEL: {
                        v.setBackgroundColor(Color.TRANSPARENT);
                        return false;
                    }
                }

                return true;
            }
        });

        // Only a result of exactly 1 gets the right-answer drawable; any other value, such as 0 or
        // -1, gets the red one.
        if(answer_key.getResult() == 1) {
            holder.result.setBackgroundResource(R.drawable.answer_fill_right);
        } else {
            holder.result.setBackgroundResource(R.drawable.answer_fill_red);
        }
    }

    @Override
    public int getItemCount() { return answerKeys.size(); }
}
