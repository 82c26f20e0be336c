package lorsanix.com.readupandroid.ui.view;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Leaves the given space, in pixels, between consecutive items; none above the first item. The
 * list's background shows through, so a space of 1 reads as a thin divider line.
 */
public class RecyclerSeparator extends RecyclerView.ItemDecoration {

    private final int mSpace;

    public RecyclerSeparator(int space) {
        mSpace = space;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        if (parent.getChildAdapterPosition(view) > 0) {
            outRect.top = mSpace;
        }
    }
}
