/*
 * Binds each Word to a row of five text fields: an index value, the title, and three further text
 * attributes from its getters. Every field is set selected after its text, and the word list is
 * read by reference on each bind and count.
 */
package com.telvadex.hsk.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.model.Word;

import java.util.List;

public class WordAdapter extends RecyclerView.Adapter<WordAdapter.MyViewHolder> {
    /**
     * Held as passed in, so getItemCount and onBindViewHolder see the caller's current list.
     */
    private List<Word> Words;

    public WordAdapter(List<Word> words) { this.Words = words; }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView stt;
        public TextView title;
        public TextView phien_am;
        public TextView nghia_tieng_viet;
        public TextView tu_loai;

        /**
         * Finds the five TextViews once per holder; viewType is not used.
         */
        public MyViewHolder(View view, int viewType) {
            super(view);
            stt = (TextView) view.findViewById(R.id.word_stt);
            title = (TextView) view.findViewById(R.id.word_title);
            phien_am = (TextView) view.findViewById(R.id.word_phien_am);
            nghia_tieng_viet = (TextView) view.findViewById(R.id.word_nghia_tieng_viet);
            tu_loai = (TextView) view.findViewById(R.id.word_tu_loai);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_word, parent, false);

        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // position must be below Words.size(), which getItemCount returns.
        Word word = Words.get(position);
        holder.stt.setText(word.getId());
        // Selecting each TextView right after its text lets any field with marquee ellipsize
        // scroll long text instead of cutting it off.
        holder.stt.setSelected(true);
        holder.title.setText(word.getTitle());
        holder.title.setSelected(true);
        holder.phien_am.setText(word.getPhien_am());
        holder.phien_am.setSelected(true);
        holder.nghia_tieng_viet.setText(word.getNghia_tieng_viet());
        holder.nghia_tieng_viet.setSelected(true);
        holder.tu_loai.setText(word.getLoai_tu());
        holder.tu_loai.setSelected(true);
    }

    @Override
    public int getItemCount() { return Words.size(); }
}
