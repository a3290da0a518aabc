/*
 * Adapts a search's items to a RecyclerView. Row 0 uses a SearchResultView with its headline
 * shown. Row 1 uses an AdditionalResultView with its headline shown, and later rows use one with
 * the headline hidden. Binding fills each row from its item, tags every row after the first with
 * "addDivider", and sets the headline text on the first two rows.
 */
package com.calldorado.android.ui.list.ab;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import core.Logger;
import c.AdditionalResultView;
import c.UiStrings;
import c.SearchResultView;

import com.calldorado.data.Item;
import com.calldorado.data.Search;

import java.util.ArrayList;
import java.util.List;

public class ResultsAdapter extends RecyclerView.Adapter<ResultsAdapter.ViewHolder> {

    private Search search;
    private List<Item> items;
    private Context context;
    private int size;

    public ResultsAdapter(Search search) {
        this.search = search;
        // The list is copied once here, so getItemCount does not follow later changes to the
        // search's list, while the row-1 headline still reads search.getItems() directly.
        items = new ArrayList<>(search.getItems());
        size = 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        // The parent's context is cast to Activity below, so this adapter needs a RecyclerView
        // hosted by an Activity.
        context = viewGroup.getContext();

        SearchResultView contentView;

        // getItemViewType maps position 0 to 0, position 1 to 1 and everything else to 2.
        switch (viewType) {
            case 0:
                contentView = new SearchResultView((Activity) context, search);
                contentView.setHeadlineVisible(true);
                break;
            case 1:
                contentView = new AdditionalResultView((Activity) context, search);
                contentView.setHeadlineVisible(true);
                break;
            default:
                contentView = new AdditionalResultView((Activity) context, search);
                contentView.setHeadlineVisible(false);
                break;
        }
        ViewHolder viewHolder = new ViewHolder(contentView);

        size++;
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        Logger.d("INDEX I", String.valueOf(i));
        if (i != 0) {
            // The tag is set on every row except the first; bind runs after it.
            viewHolder.contentView.getView().setTag("addDivider");
        }
        viewHolder.contentView.bind(items.get(i));

        if (i == 0 || i == 1) {
            // Row 0 gets the main headline. Row 1 gets the other-results headline, then ": ", then
            // the first name of the search's first item, which therefore needs at least one name.
            viewHolder.setHeadLineText((i == 0 ? UiStrings.getInstance().mainResultHeadline :
                    UiStrings.getInstance().otherResultsHeadline + ": "
                            + search.getItems().get(0).getNames().get(0)));
        }

    }

    @Override
    public int getItemCount() {
        return items.size();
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

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public SearchResultView contentView;

        public ViewHolder(SearchResultView contentView) {
            super(contentView.getView());

            this.contentView = contentView;
        }

        public void setHeadLineText(String text) {
            contentView.setHeadlineText(text);
        }
    }
}
