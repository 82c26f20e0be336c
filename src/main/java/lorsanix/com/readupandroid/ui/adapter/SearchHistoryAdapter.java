/*
 * Shows saved search terms as a list, ordered with the Comparators.SortSearchHitsDesc comparator,
 * and turns taps into actions. A tap stores the term again through DbUtils.SearchAdapter and posts
 * a SearchEvent for it on the app bus. A long tap opens a two-option dialog that deletes either
 * the pressed term or the whole history, from both the database and the in-memory list. The list
 * given to setItems is the one sorted and edited in place. The OnListEventListener is told when a
 * deletion leaves the list empty.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import lorsanix.com.readupandroid.R;
import lorsanix.com.readupandroid.model.Search;
import lorsanix.com.readupandroid.model.Searchable;
import lorsanix.com.readupandroid.model.events.SearchEvent;
import lorsanix.com.readupandroid.provider.BusProvider;
import lorsanix.com.readupandroid.ui.BaseApplication;
import lorsanix.com.readupandroid.ui.adapter.interfaces.OnListEventListener;
import lorsanix.com.readupandroid.ui.dialog.DialogFactory;
import lorsanix.com.readupandroid.util.Comparators;
import lorsanix.com.readupandroid.util.DbUtils;
import lorsanix.com.readupandroid.util.Utils;

import timber.log.Timber;

public class SearchHistoryAdapter extends ArrayAdapter {

    /**
     * This is the caller's list itself, not a copy: setItems sorts it in place and deletions
     * remove from it, so whoever owns that list sees both changes. It is never null once the
     * constructor has run.
     */
    private List<Search> mHistory;
    private Context mContext;
    private LayoutInflater mLayoutInflater;
    private int mItemLayoutId;
    private OnListEventListener mListEventsListener;

    /**
     * The long-press dialog that is open, if any. It is kept so that a later long press or a
     * chosen option can dismiss it.
     */
    private Dialog mDialog;


    public SearchHistoryAdapter(Context context, int layout,
                                List<Search> searchItems, OnListEventListener listEventListener) {
        // The base ArrayAdapter gets no items here; getCount and getItem are overridden to read
        // mHistory instead.
        super(context, layout);
        mContext = context;
        mLayoutInflater = LayoutInflater.from(context);
        mItemLayoutId = layout;
        mListEventsListener = listEventListener;

        setItems(searchItems);
    }


    @Override
    public int getCount() {
        // Any failure while reading the list yields 0 rows instead of an exception.
        int size = 0;
        try {
            size = mHistory.size();
        }
        catch (Exception e) {
        }
        return size;
    }


    @Override
    public String getItem(int position) {
        // Returns the search's text, not the Search object; any failure, such as a position
        // outside the list, gives null.
        String value = null;
        try {
            value = mHistory.get(position).getValue();
        }
        catch (Exception e) {
        }
        return value;
    }


    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        if (mHistory == null || mHistory.isEmpty()) {
            return null;
        }
        ViewHolder holder;
        if (convertView == null) {
            convertView = mLayoutInflater.inflate(mItemLayoutId, parent, false);
            holder = new ViewHolder();
            holder.searchValue = (TextView) convertView.findViewById(R.id.search_history_title);
            convertView.setTag(holder);
        }
        else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (holder != null) {
            setViewHolder(holder, mHistory.get(position).getValue(), position);
        }
        // A saved search with an empty value hides its row instead of showing a blank entry.
        convertView.setVisibility(TextUtils.isEmpty(getItem(position)) ? View.GONE : View.VISIBLE);
        return convertView;
    }


    public void setItems(List<Search> searchItems) {
        // A null argument becomes an empty list, so the other methods never need a null check on
        // mHistory.
        mHistory = searchItems;
        if (mHistory == null) {
            mHistory = new ArrayList<>();
        }
        Collections.sort(mHistory, Comparators.SortSearchHitsDesc);
        notifyDataSetChanged();
    }


    /**
     * Rebinding a recycled row replaces both listeners, so each click acts on the value and
     * position this row was last bound with.
     */
    private void setViewHolder(ViewHolder holder, String value, final int position) {
        holder.searchValue.setText(value);
        holder.searchValue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Stores the tapped term through DbUtils.SearchAdapter before posting a
                // SearchEvent for it with Searchable.TYPE_ALL.
                DbUtils.SearchAdapter.save(value);
                BusProvider.getBus().post(new SearchEvent(Searchable.TYPE_ALL, value));
            }
        });
        holder.searchValue.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                String[] options = new String[] {
                        BaseApplication.getAppString(R.string.search_history_delete_option),
                        BaseApplication.getAppString(R.string.search_history_delete_all_option)};
                AdapterView.OnItemClickListener itemClickedListener = new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int index, long id) {
                        // The index follows the options array: 0 deletes only this row, and any
                        // other index clears the whole history.
                        if (index == 0) {
                            deleteItem(position);
                        }
                        else {
                            deleteAll();
                        }
                        Utils.dismissDialog(mDialog);
                    }
                };
                // Closes any dialog left from an earlier long press, so only one is shown and
                // mDialog always refers to the open one.
                Utils.dismissDialog(mDialog);
                mDialog = DialogFactory.getSimpleListDialog(mContext, null, options, itemClickedListener);
                mDialog.show();
                return true;
            }
        });
    }


    private void deleteItem(int position) {
        // The position comes from the last bind; a position at or past the end of the list, or a
        // null entry, is only logged.
        if (mHistory != null && position < mHistory.size() && mHistory.get(position) != null) {
            Search delete = mHistory.get(position);
            DbUtils.SearchAdapter.delete(delete.getValue());
            mHistory.remove(position);
            notifyDataSetChanged();

            // onListCleared fires only when this deletion emptied the list.
            if (mHistory.isEmpty() && mListEventsListener != null) {
                mListEventsListener.onListCleared();
            }
        }
        else {
            Timber.w("Cannot delete item at position " + position + ". Out of bounds or null");
        }
    }


    private void deleteAll() {
        // Clears the database first, then the list. The listener is told every time, even if the
        // list was already empty.
        DbUtils.SearchAdapter.deleteAll();
        mHistory.clear();
        notifyDataSetChanged();

        if (mListEventsListener != null) {
            mListEventsListener.onListCleared();
        }
    }

    public class ViewHolder {

        public TextView searchValue;
    }
}
