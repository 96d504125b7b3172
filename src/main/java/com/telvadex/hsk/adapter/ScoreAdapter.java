/*
 * Binds ScoreItem entries to rows of list_score_item, setting the title and time text and filling
 * a question-number view that is then hidden. The list is used by reference, so getItemCount and
 * each bind see its current contents.
 */
package com.telvadex.hsk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.model.ScoreItem;

import java.util.List;

public class ScoreAdapter extends RecyclerView.Adapter<ScoreAdapter.MyViewHolder> {
    private List<ScoreItem> scoreItems;

    public ScoreAdapter(List<ScoreItem> scoreItems) {
        this.scoreItems = scoreItems;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public TextView ques_no;
        public TextView score;
        public TextView time;
        RelativeLayout layout;

        /**
         * Looks up the layout, title, question-number and time views once per holder; viewType is
         * not used.
         */
        public MyViewHolder(View view, int viewType) {
            super(view);
            layout = (RelativeLayout)view.findViewById(R.id.score_layout);
            title = (TextView) view.findViewById(R.id.score_title);
            ques_no = (TextView) view.findViewById(R.id.score_ques_num);
            time = (TextView) view.findViewById(R.id.score_time);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_score_item,parent,false);

        return new MyViewHolder(itemView,viewType);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {
        // position must be below scoreItems.size(), which getItemCount returns.
        ScoreItem scoreItem = scoreItems.get(position);
        holder.title.setText(scoreItem.getTitle());
        // Selecting the title lets a marquee ellipsize scroll it.
        holder.title.setSelected(true);
        holder.ques_no.setText(scoreItem.getQues_num());
        // GONE, unlike INVISIBLE, removes the question number from the row's layout, so it takes
        // no space even though its text was set just before.
        holder.ques_no.setVisibility(View.GONE);
        holder.time.setText(scoreItem.getTime());
    }

    @Override
    public int getItemCount() {
        return scoreItems.size();
    }
}
