package com.dranolio.reading;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ShareItemDecoration extends RecyclerView.ItemDecoration {
    private int startEndOffset;
    private int middleOffset;

    public ShareItemDecoration(Context context) {
        startEndOffset = context.getResources().getDimensionPixelOffset(R.dimen.share_item_start_end_offset);
        middleOffset = context.getResources().getDimensionPixelOffset(R.dimen.share_item_middle_offset);
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // The first item gets startEndOffset on the left. The adapter's last item gets it on the
        // right, and all others get middleOffset. With 4 items, position 3 is last.
        outRect.set(position == 0 ? startEndOffset : 0,
                0,
                position == state.getItemCount() - 1 ? startEndOffset : middleOffset,
                0);
    }
}
