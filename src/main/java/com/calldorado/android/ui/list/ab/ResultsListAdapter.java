/*
 * Presents a search's items in a ListView with the same layout scheme as the RecyclerView adapter.
 * Row 0 is a SearchResultView and the other rows are AdditionalResultViews, with headlines visible
 * only on rows 0 and 1. getView builds a row and its holder when no view is passed in, keeps the
 * holder in the view's tag, binds the item at that position, and sets the headline on the first
 * two rows.
 */
package com.calldorado.android.ui.list.ab;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import c.AdditionalResultView;
import c.UiStrings;
import c.SearchResultView;

import com.calldorado.data.Item;
import com.calldorado.data.Search;

import java.util.ArrayList;
import java.util.List;

public class ResultsListAdapter extends BaseAdapter {

    private Search search;
    private List<Item> items;
    private Context context;
    private int size;

    public ResultsListAdapter(Context context, Search search) {
        this.context = context;
        this.search = search;
        // Items are copied once at construction; getCount and getItem read only this copy.
        items = new ArrayList<>(search.getItems());
        size = 0;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position itself is used as the id.
        return i;
    }

    @Override
    public int getItemViewType(int position) {
        int type = 2;

        if (position == 0) {
            type = 0;
        } else {

            if (position == 1) {
                type = 1;
            }
        }
        return type;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of distinct values from getItemViewType: 0, 1 and 2.
        return 3;
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {
        ListViewHolder holder;
        // A row is built only when the list passes no view to reuse, and its holder is stored as
        // the view's tag so a reused view gives it back below.
        if (convertView == null) {
            holder = new ListViewHolder();

            // The kind of row is picked from the position, with the same split as getItemViewType.
            switch (i) {
                case 0:
                    holder.contentView = new SearchResultView((Activity) context, search);
                    holder.contentView.setHeadlineVisible(true);
                    break;
                case 1:
                    holder.contentView = new AdditionalResultView((Activity) context, search);
                    holder.contentView.setHeadlineVisible(true);
                    break;
                default:
                    holder.contentView = new AdditionalResultView((Activity) context, search);
                    holder.contentView.setHeadlineVisible(false);
                    break;
            }

            convertView = holder.contentView.getView();
            convertView.setTag(holder);
        } else {
            holder = (ListViewHolder) convertView.getTag();
        }

        Item item = (Item) getItem(i);

        holder.contentView.bind(item);

        if (i == 0 || i == 1) {
            // Row 1's headline appends the first name of the search's first item, which must have
            // at least one name.
            holder.setHeadLineText((i == 0 ? UiStrings.getInstance().mainResultHeadline :
                    UiStrings.getInstance().otherResultsHeadline + ": "
                            + search.getItems().get(0).getNames().get(0)));
        }

        return convertView;
    }

    static final class ListViewHolder {
        public SearchResultView contentView;

        public void setHeadLineText(String text) {
            contentView.setHeadlineText(text);
        }
    }

}
