/*
 * Builds the search-result screen in code each time the activity is created. It reads a Search
 * from the intent extras and shows a first-time dialog until a stored flag says it was shown. It
 * stacks a header, a list of the search's items and an ad area in one vertical layout, then stores
 * an impression event in the event database. Finally it either starts an ad load or shows a loader
 * view. The first item of the search, and that item's first phone, supply the number that is
 * logged and stored with the event.
 */
package com.calldorado.android.ui;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import core.Logger;
import core.AppServices;
import core.FirstTimeDialog;
import c.ResultDividerDecoration;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.interfaces.OnClickInterface;
import com.calldorado.android.db.cristian.EventDatabase;
import com.calldorado.android.db.cristian.EventModel;
import com.calldorado.android.ui.banners.AdViewContainer;
import com.calldorado.android.ui.list.ab.ResultsAdapter;
import com.calldorado.android.ui.views.HeaderView;
import com.calldorado.data.Item;
import com.calldorado.data.Search;

import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class ResultActivity extends AdActivity implements OnClickInterface {

    private static final String className = ResultActivity.class.getName();
    private Item item;
    private String phoneNumber;
    private LinearLayout rootLayout;
    AppServices settings;
    Search search = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Start of the interval logged under "Bannertime", which ends just before loadAd is
        // called.
        long startTime = System.currentTimeMillis();
        settings = AppServices.getInstance(getApplicationContext());
        SharedPreferences sharedPreferences = getSharedPreferences("calldorado", MODE_PRIVATE);
        // Defaults to false, so the dialog appears until something stores true under this key;
        // this method only reads the flag.
        boolean firstTimeDialogShow = sharedPreferences.getBoolean("first_time_dialog_shown", false);
        if (!firstTimeDialogShow) {
            FirstTimeDialog firstTimeInfoDialog = new FirstTimeDialog(this);
            firstTimeInfoDialog.show();
        }

        // getExtras returns null when the intent has no extras, and the loop below would then
        // throw, so the launching intent must carry extras.
        Bundle bundle = getIntent().getExtras();

        for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            if (value instanceof Search) {
                Logger.d(className, "BUNDLE_KEY:" + key + ",VALUE:" + value.toString());
            } else {
                Logger.d(className, "BUNDLE_KEY:" + key + ",VALUE:" + value);
            }
        }


        // The "search" extra must be a Search whose first item has at least one phone; get(0)
        // throws on an empty item or phone list.
        search = (Search) bundle.get("search");

        Logger.i(className, "isIncoming:" + incoming);

        item = search.getItems().get(0);


        phoneNumber = item.getPhones().get(0).getNumber();

        Logger.i(className,
                "IMPRESSION_PHONE:" + phoneNumber +
                        " IS_IN_CONTACTS:" + inContacts);
        Logger.i(className, "Inserting impression event to DB...");

        // The timestamp is taken in UTC and formatted with EventModel.DATE_FORMAT; it is logged
        // and stored with the impression event further down.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"),
                Locale.getDefault());
        String calString = EventModel.DATE_FORMAT.format(calendar.getTime());


        // Vertical root: the order of addView calls below puts the header and list first and the
        // ad area last.
        rootLayout = new LinearLayout(this, null);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setLayoutParams(layoutParams);
        rootLayout.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());

        LinearLayout contentView = new LinearLayout(this, null);
        LinearLayout.LayoutParams contentViewParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only this child of rootLayout carries a weight, so any leftover height goes to the
        // results rather than to the ad area.
        contentViewParams.weight = 0.18f;
        contentView.setLayoutParams(contentViewParams);
        contentView.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());
        contentView.setOrientation(LinearLayout.VERTICAL);

        HeaderView headerView = new HeaderView(this, this);

        // The header height is given in dp and converted to pixels, rounded up; for example 56.5
        // dp at density 1.5 is 84.75 px, which becomes 85.
        float headerViewHeightDp = headerView.getHeaderViewAttr().getHeaderHeight();
        Resources r = getResources();
        int px = (int) Math.ceil(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                headerViewHeightDp, r.getDisplayMetrics()));

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(RelativeLayout
                .LayoutParams.MATCH_PARENT, px);
        headerView.setLayoutParams(headerParams);
        contentView.addView(headerView);

        RecyclerView mRecyclerView = new RecyclerView(this);
        mRecyclerView.setHasFixedSize(true);

        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // The adapter gets the whole search and shows its item at position 0 as the main result.
        mRecyclerView.setAdapter(new ResultsAdapter(search));
        mRecyclerView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams
                .MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mRecyclerView.addItemDecoration(new ResultDividerDecoration(this));
        contentView.addView(mRecyclerView);
        rootLayout.addView(contentView);


        RelativeLayout adView = new RelativeLayout(this);
        adView.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());
        RelativeLayout.LayoutParams adViewContainerParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT);
        adView.setLayoutParams(adViewContainerParams);
        // adViewContainer is an inherited field; here it is centred inside a full-width,
        // wrap-height wrapper.
        adViewContainer = new AdViewContainer(this, null);

        RelativeLayout.LayoutParams adViewParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
        adViewParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
        adViewContainer.setLayoutParams(adViewParams);
        adView.addView(adViewContainer);
        rootLayout.addView(adView);


        // The content view is set only after the whole view tree has been built.
        setContentView(rootLayout);

        Logger.d(className, "CALENDAR_STRING:" + calString);

        // The event records the REDIAL screen type, the inherited business, incoming and
        // inContacts flags, the UTC timestamp, and the first item's id and first phone number.
        EventDatabase.getInstance(getApplicationContext()).insertEvent(new EventModel
                (EventModel.ScreenType.REDIAL,
                        business, incoming,
                        inContacts,
                        EventModel.EventType.IMPRESSION,
                        calString,
                        item.getId(),
                        item.getPhones().get(0).getNumber()));

        // With postLoading set, an ad is requested only if the config enables ad loading, and
        // otherwise nothing is shown in the ad area; without it, the loader view is shown instead.
        if (postLoading) {
            if (AppServices.getInstance(getApplicationContext()).getConfig().isAdLoadingEnabled()) {
                Logger.d("Bannertime", "time from oncreate to start loading = " + (System
                        .currentTimeMillis() - startTime) + " milliseconds");
                loadAd(adViewContainer);
            }
        } else {
            showLoaderView(adViewContainer);
        }

    }


}
