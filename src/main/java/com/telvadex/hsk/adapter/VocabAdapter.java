/*
 * Shows Vocab titles as HTML-rendered text and highlights rows whose item is selected. Holders are
 * marked non-recyclable, so the RecyclerView does not reuse them for other positions as it would
 * by default.
 */
package com.telvadex.hsk.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.model.Vocab;

import java.util.List;

public class VocabAdapter extends RecyclerView.Adapter<VocabAdapter.MyViewHolder> {
    private List<Vocab> vocabs;

    public VocabAdapter(List<Vocab> vocabs) { this.vocabs = vocabs; }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        RelativeLayout layout;

        public MyViewHolder(View view, int viewType) {
            super(view);
            title = (TextView) view.findViewById(R.id.vocab_title);
            layout = (RelativeLayout) view.findViewById(R.id.vocab_layout);
            // setIsRecyclable(false) keeps this holder out of the recycled pool, so scrolling
            // inflates new rows instead of rebinding old ones.
            setIsRecyclable(false);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_vocab, parent, false);

        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // position must be below vocabs.size(), the count getItemCount returns.
        Vocab vocab = vocabs.get(position);
        // Html.fromHtml turns markup in the title into styled text instead of showing the tags
        // literally.
        holder.title.setText(Html.fromHtml(vocab.getTitle()));
        holder.title.setSelected(true);
        // Both branches set a colour so each row's background always matches its item's selected
        // flag.
        if(vocab.isSelected()==true) {
            holder.layout.setBackgroundColor(Color.rgb(251, 191, 169));
        } else {
            holder.layout.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() { return vocabs.size(); }
}
