/*
 * Fills a spinner with one row per Locale, labelled with the country's display name followed by
 * the locale code. The closed spinner and its drop-down use the same view and the same cached
 * holder. getPositionOfDefaultLocale gives the index to preselect.
 */
package lorsanix.com.readupandroid.ui.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Locale;

import lorsanix.com.readupandroid.R;

public class CountriesAdapter extends BaseAdapter {

    LayoutInflater mInflater;
    private List<Locale> mLocales;

    public CountriesAdapter(Context context, List<Locale> locales) {
        mInflater = LayoutInflater.from(context);
        mLocales = locales;
    }

    @Override
    public long getItemId(int position) {
        // Every item reports ID 0, so item IDs cannot tell rows apart.
        return 0;
    }

    @Override
    public int getCount() {
        return mLocales.size();
    }

    @Override
    public Object getItem(int position) {
        return mLocales.get(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        Locale locale = (Locale) getItem(position);

        View v = convertView;
        if (v == null) {
            v = mInflater.inflate(R.layout.spinner_item_locales, parent, false);

            holder = new ViewHolder(v);
            v.setTag(holder);
        } else {
            holder = (ViewHolder) v.getTag();
        }

        // For example, a United States English locale shown under an English default reads "United
        // States (en_US)".
        holder.countryText.setText(locale.getDisplayCountry() + " (" + locale.toString() + ")");

        return v;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // The drop-down reuses the same row layout and binding as the closed spinner.
        return getView(position, convertView, parent);
    }

    public int getPositionOfDefaultLocale() {
        Locale defaultLoc = Locale.getDefault();
        if (mLocales != null) {
            int size = mLocales.size();
            // A linear search using Locale.equals, so language, country and variant must all
            // match.
            for (int i = 0; i < size; i++) {
                if (mLocales.get(i).equals(defaultLoc)) {
                    return i;
                }
            }
        }
        // Falls back to the first entry when the list is null or holds no exact match.
        return 0;
    }

    /**
     * It extends RecyclerView.ViewHolder only to hold the cached TextView; the adapter keeps it in
     * the row's tag.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public TextView countryText;

        public ViewHolder(View itemView) {
            super(itemView);

            countryText = (TextView) itemView.findViewById(R.id.country);
        }
    }
}
