/*
 * Lists Test items by name with lock and finish icons, and tints a row while it is pressed in a
 * colour chosen by the type given to the constructor. The icons follow a fixed priority: a locked
 * test shows only the lock, and the finish mark appears only for an unlocked, finished test. The
 * list is held by reference and read on each bind and count.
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
import com.telvadex.hsk.model.Test;

import java.util.List;

public class TestAdapter extends RecyclerView.Adapter<TestAdapter.MyViewHolder> {
    private List<Test> tests;
    /**
     * Chooses the press colour: 1 gives green, 2 gives amber, and any other value leaves the
     * background unchanged on press while release still clears it.
     */
    private int type;

    public TestAdapter(List<Test> tests, int type) {
        this.tests = tests;
        this.type = type;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout layout;
        public TextView title;
        public ImageView lock;
        public ImageView finish;

        public MyViewHolder(View view, int viewType) {
            super(view);
            layout = (RelativeLayout)view.findViewById(R.id.test_layout);
            title = (TextView) view.findViewById(R.id.test_title);
            lock = (ImageView) view.findViewById(R.id.test_lock);
            finish = (ImageView) view.findViewById(R.id.test_finish);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_test, parent, false);

        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // position must be below tests.size(), the count getItemCount reports.
        final Test test = tests.get(position);
        holder.title.setText(test.getName());
        holder.title.setSelected(true);
        // Returning true on ACTION_DOWN keeps the remaining events of the touch coming to this
        // listener; moves end at the final return true, while ACTION_CANCEL clears the tint and
        // returns false.
        holder.layout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {

                        // With a type other than 1 or 2 no colour is set, yet the press is still
                        // consumed.
                        if(type==1) {
                            v.setBackgroundColor(Color.rgb(177, 218, 178));
                        } else if (type==2) {
                            v.setBackgroundColor(Color.rgb(255, 212, 143));
                        }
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
        // Both icons get a visibility on every branch because a recycled holder keeps whatever the
        // previous test set. For example, a locked test shows the lock and hides finish; an
        // unlocked, unfinished one hides both.
        if(test.isLock()==true){
            holder.lock.setVisibility(View.VISIBLE);
            holder.finish.setVisibility(View.GONE);
        } else {
            // INVISIBLE keeps the lock's layout space while hidden, whereas finish uses GONE and
            // gives its space up.
            holder.lock.setVisibility(View.INVISIBLE);
            if(test.isFinish()==true) {
                holder.finish.setVisibility(View.VISIBLE);
            } else {
                holder.finish.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public int getItemCount() { return tests.size(); }
}
