/*
 * Lists the sort options for a search and marks the chosen one with an up or down arrow showing
 * its direction. The chosen row and direction are read once from the OnSearchSortListener at
 * construction, and the adapter never changes them itself. A tap on a row or on its arrow only
 * reports the search type, that row's position and the current direction back to the listener,
 * which decides the new sort.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnSearchSortListener;

public class SearchSortAdapter extends ArrayAdapter<String> {

    private String[] options;
    private LayoutInflater layoutInflater;
    /**
     * Passed back unchanged in every onSearchSortClicked call, so the listener knows which search
     * the choice belongs to.
     */
    private int searchType;

    private int checkedPosition;
    private boolean isAscending;
    private OnSearchSortListener listener;


    public SearchSortAdapter(Context context, String[] sortOptions, int type,
                             OnSearchSortListener sortListener) {
        super(context, R.layout.item_sort_search);
        options = sortOptions;
        layoutInflater = LayoutInflater.from(context);
        searchType = type;

        // get default checked position from selected listener
        checkedPosition = sortListener != null ? sortListener.getLastSortPosition() : 0;
        // With no listener, the first option is checked and the order counts as descending.
        isAscending = sortListener != null && sortListener.isAscending();
        listener = sortListener;
    }


    @Override
    public int getCount() {
        int size = 0;
        try {
            // A null options array shows as an empty list instead of throwing.
            size = options.length;
        }
        catch (Exception e) {
        }
        return size;
    }


    @Override
    public String getItem(int position) {
        String option = null;
        try {
            option = options[position];
        }
        catch (Exception e) {
        }
        return option;
    }


    @Override
    public long getItemId(int position) {
        return position;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.item_sort_search, parent, false);
            holder = new ViewHolder();
            holder.option = (TextView) convertView.findViewById(R.id.search_sort_option);
            holder.order = (ImageButton) convertView.findViewById(R.id.search_sort_order);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }

        String option = getItem(position);
        // Empty or missing option strings hide their row instead of showing a blank one.
        if (TextUtils.isEmpty(option)) {
            convertView.setVisibility(View.GONE);
        }
        else {
            convertView.setVisibility(View.VISIBLE);
            holder.option.setText(option);

            // Only the checked row shows the arrow: ic_sort_up when ascending, ic_sort_down
            // otherwise. Other rows hide it, so a recycled view does not keep an arrow from its
            // earlier position.
            if (checkedPosition == position) {
                holder.order.setVisibility(View.VISIBLE);
                holder.order.setImageResource(isAscending ? R.drawable.ic_sort_up : R.drawable.ic_sort_down);
            }
            else {
                holder.order.setVisibility(View.GONE);
            }

            // The arrow and the row report the same thing. The direction sent is the current one,
            // so whether to keep or flip it is left to the listener.
            holder.order.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSearchSortClicked(searchType, position, isAscending);
                    }
                }
            });
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSearchSortClicked(searchType, position, isAscending);
                    }
                }
            });
        }

        return convertView;
    }


    private class ViewHolder {

        TextView option;
        ImageButton order;
    }
}
