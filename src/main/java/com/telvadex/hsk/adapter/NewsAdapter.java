/*
 * Shows News titles in a RecyclerView and paints a row with a highlight colour when its item
 * reports itself as selected. Selection lives in the News objects, not in the adapter, so a change
 * shows only when that row is bound again.
 */
package com.telvadex.hsk.adapter;

import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telvadex.hsk.R;
import com.telvadex.hsk.model.News;

import java.util.List;

public class NewsAdapter extends RecyclerView.Adapter<NewsAdapter.MyViewHolder> {
    private List<News> news;

    public NewsAdapter(List<News> news) { this.news = news; }

    public class MyViewHolder extends RecyclerView.ViewHolder {
        public TextView title;
        public RelativeLayout layout;

        public MyViewHolder(View view, int viewType) {
            super(view);
            title = (TextView) view.findViewById(R.id.news_title);
            layout = (RelativeLayout)view.findViewById(R.id.news_layout);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_news, parent, false);

        return new MyViewHolder(itemView, viewType);
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        // position must be below news.size(), the value getItemCount reports.
        News newsItem = news.get(position);
        holder.title.setText(newsItem.getTitle());
        // The selected state lets a marquee-ellipsized title scroll.
        holder.title.setSelected(true);
        // Both branches set a colour because a reused holder may still carry the highlight from
        // the item it showed before.
        if(newsItem.isSelected()==true) {
            holder.layout.setBackgroundColor(Color.rgb(251, 190, 169));
        } else {
            holder.layout.setBackgroundColor(Color.WHITE);
        }
    }

    @Override
    public int getItemCount() { return news.size(); }
}
