/*
 * Provides shared, stateless Comparator instances for sorting strings, filter options, messages by
 * creation time and search entries by hit count. Each one accepts null arguments without throwing,
 * treating them either as equal or as a fixed low value.
 */
package lorsanix.com.readupandroid.util;

import java.util.Comparator;

import lorsanix.com.readupandroid.model.Message;
import lorsanix.com.readupandroid.model.Search;
import lorsanix.com.readupandroid.ui.adapter.helpers.FilterOption;

public class Comparators {

    // prevent instantiation
    private Comparators() {}

    public static Comparator<String> StringAlphaAsc = new Comparator<String>() {
        public int compare(String p1, String p2) {
            // A null on either side compares as equal to the other value.
            if (p1 == null || p2 == null) {
                return 0;
            }
            return p1.compareToIgnoreCase(p2);
        }
    };

    public static Comparator<String> StringAlphaDesc = new Comparator<String>() {
        public int compare(String a, String b) {
            if (a == null || b == null) {
                return 0;
            }
            // Negating the ascending result reverses the order, so "b" sorts before "A".
            return -a.compareToIgnoreCase(b);
        }
    };

    public static Comparator<FilterOption> FilterOptionCheckedAsc = new Comparator<FilterOption>() {
        @Override
        public int compare(FilterOption a, FilterOption b) {
            if (a == null || b == null || a.getValue() == null || b.getValue() == null) {
                return 0;
            }
            // Checked options come first, and ties are broken by value ignoring case; for example,
            // a checked "Zed" sorts before an unchecked "Alpha".
            if (a.isChecked() && !b.isChecked()) {
                return -1;
            } else if (!a.isChecked() && b.isChecked()) {
                return 1;
            } else {
                return a.getValue().compareToIgnoreCase(b.getValue());
            }
        }
    };

    public static Comparator<Message> SortMessageAsc = new Comparator<Message>() {
        @Override
        public int compare(Message m1, Message m2) {
            // A null message is given -1, so in ascending order it sorts before any message with a
            // non-negative timestamp.
            Long createdAt1 = -1L;
            Long createdAt2 = -1L;
            if (m1 != null) {
                createdAt1 = m1.getCreatedAt();
            }
            if (m2 != null) {
                createdAt2 = m2.getCreatedAt();
            }

            return createdAt1.compareTo(createdAt2);
        }
    };

    public static Comparator<Message> SortMessageDesc = new Comparator<Message>() {
        @Override
        public int compare(Message m1, Message m2) {
            Long createdAt1 = -1L;
            Long createdAt2 = -1L;
            if (m1 != null) {
                createdAt1 = m1.getCreatedAt();
            }
            if (m2 != null) {
                createdAt2 = m2.getCreatedAt();
            }

            // Flipping the sign of the ascending result puts the newest message first, and null
            // messages go to the end when timestamps are non-negative.
            return -createdAt1.compareTo(createdAt2);
        }
    };

    public static Comparator<Search> SortSearchHitsDesc = new Comparator<Search>() {
        @Override
        public int compare(Search s1, Search s2) {
            int hits1 = -1;
            int hits2 = -1;
            if (s1 != null) {
                hits1 = s1.getHits();
            }
            if (s2 != null) {
                hits2 = s2.getHits();
            }

            // Subtracting in reverse puts higher counts first: hits of 5 and 3 give 3 - 5 = -2, so
            // the entry with 5 comes first. A null entry counts as -1 hits.
            return (hits2 - hits1);
        }
    };

}
