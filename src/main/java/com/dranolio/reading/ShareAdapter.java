/*
 * Shows share targets in a RecyclerView: each row gets its item's image and text resource, and a
 * tap reports the row's adapter position and item tag to the listener set on the adapter.
 */
package com.dranolio.reading;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dranolio.reading.model.ShareItem;

import java.util.ArrayList;

public class ShareAdapter extends RecyclerView.Adapter {
    private ArrayList<ShareItem> items;
    private OnShareClickListener listener;

    public interface OnShareClickListener {
        public void onShareClick(int position, String tag);
    }

    public void setOnShareClickListener(OnShareClickListener listener) {
        this.listener = listener;
    }

    public ShareAdapter(ArrayList<ShareItem> items) {
        this.items = items;
    }

    @Override
    public ShareViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_share_layout, parent, false);
        return new ShareViewHolder(v);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The cast holds because onCreateViewHolder only ever creates ShareViewHolder.
        ShareViewHolder shareHolder = (ShareViewHolder) holder;
        shareHolder.image.setImageResource(items.get(position).getDrawableResId());
        shareHolder.name.setText(items.get(position).getTextResId());
    }

    @Override
    public int getItemCount() {
        // A null list yields zero rows, so nothing is bound.
        return items != null ? items.size() : 0;
    }

    class ShareViewHolder extends RecyclerView.ViewHolder {
        private ImageView image;
        private TextView name;

        public ShareViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.iv_item_share_img);
            name = itemView.findViewById(R.id.tv_item_share_name);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The position is read at tap time rather than bind time, so it follows the
                    // row's current place in the adapter.
                    int position = getAdapterPosition();
                    // The listener is looked up at each tap, so it may be set or replaced after
                    // rows exist; with none set, taps do nothing.
                    if (listener != null) {
                        listener.onShareClick(position, items.get(position).getTag());
                    }
                }
            });
        }
    }
}
