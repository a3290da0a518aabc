/*
 * Builds the post-call screen entirely in code, using the parent's call flags and a Search taken
 * from the intent. The screen has a header whose text depends on the incoming, missed, business
 * and contact flags, a result view for the matched item, an optional rating view, and an ad bar
 * pinned below scrolling content. Config can close the screen at once for some contact calls.
 * Otherwise it records an impression event, and onReviewSent records review events. The call or
 * enter key redials the item. A static field points to the live activity from the end of onCreate
 * until onDestroy.
 */
package com.calldorado.android.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import core.Logger;
import core.CallEventTracker;
import core.FirstTimeDialog;
import core.AppServices;
import core.HeaderStrings;
import core.ImageUtils;
import core.ResultView;

import com.calldorado.android.XMLAttributes;
import com.calldorado.android.ad.interfaces.OnClickInterface;
import com.calldorado.android.db.cristian.EventDatabase;
import com.calldorado.android.db.cristian.EventModel;
import com.calldorado.android.ui.banners.AdViewContainer;
import com.calldorado.android.ui.views.HeaderView;
import com.calldorado.android.view.cristian.FooterMessage;
import com.calldorado.android.view.cristian.RatingView;
import com.calldorado.android.view.cristian.Review;
import com.calldorado.data.Item;
import com.calldorado.data.Search;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

//activity shown after a call
public class AfterCallActivity extends AdActivity
        implements OnClickInterface, RatingView.ReviewSentCallback {
    private static final String TAG = AfterCallActivity.class.getName();
    /**
     * Assigned only at the very end of onCreate, so it stays null when the screen closes early;
     * cleared in onDestroy.
     */
    private static AfterCallActivity instance = null;
    /**
     * Time of the call as text: taken from the time extra or, for missed calls without one, from
     * stored call data.
     */
    private String callTime;
    /**
     * Created anew on each call or enter key press when tracking applies.
     */
    CallEventTracker feedbackTracker;
    Map<String, Object> data = new HashMap<String, Object>();
    static final String[] actions = { "save", "more" };
    private FooterMessage footerMessage;
    private WindowManager windowManager;
    private ResultView resultView;
    private Search search = null;
    private Item item;
    private AppServices calldoradoManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run first: the parent's onCreate fills missedCall, incoming, business, inContacts
        // and postLoading, which everything below reads.
        super.onCreate(savedInstanceState);

        SharedPreferences prefs = getSharedPreferences("calldorado", Context.MODE_PRIVATE);
        // This code only reads the flag and never sets it, so the dialog shows on every creation
        // while the stored flag remains false.
        if(!prefs.getBoolean("first_time_dialog_shown", false)){
            (new FirstTimeDialog(this)).show();
        }


        Logger.d(TAG, "AfterCall on create");

        calldoradoManager = AppServices.getInstance(getApplicationContext());

        Bundle extras = getIntent().getExtras();

        for (String key : extras.keySet()) {
            Object value = extras.get(key);

            if (!(value instanceof Search)) {
                Logger.d(TAG, "BUNDLE_KEY:" + key + ",VALUE:" + value);
            } else {
                Logger.d(TAG, "BUNDLE_KEY:" + key + ",VALUE:" + ((Search)value).toString());
            }
        }

        callTime = extras.getString("time");
        // A missed call with no time extra falls back to the stored call time in 24-hour hours and
        // minutes, for example 14:05.
        if (missedCall && callTime == null) {
            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
            callTime = sdf.format(calldoradoManager.getCallData().getCallTime());
        }
        Logger.d(TAG, "callTime:" + callTime);
        Logger.d(TAG, "missedCall:" + missedCall);

        search = (Search) extras.get("search");
        // The item feeds the result view, the rating view, both stored events and the call key
        // handler.
        item = Search.getItem(search);

        Logger.d(TAG, "search:" + search);
        Logger.d(TAG, "item:" + item);

        // LinearLayout contains: header+header layout+content
        LinearLayout mainLayout = new LinearLayout(this);
        mainLayout.setContentDescription("MainRatingsActivity");
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        // HEADER
        HeaderView header = new HeaderView(this, this);
        header.setFocusableInTouchMode(true);
        header.setContentDescription("Header");
        // The header height attribute is in dp and is converted to pixels for this display,
        // rounded up; for example, 48 dp at density 1.5 gives 72 px.
        mainLayout.addView(header,
                new LayoutParams(LayoutParams.FILL_PARENT, (int)
                        Math.ceil(TypedValue.applyDimension(TypedValue
                                        .COMPLEX_UNIT_DIP,
                                header.getHeaderViewAttr().getHeaderHeight(), getResources()
                                        .getDisplayMetrics()))));

        // HEADER LAYOUT
        LinearLayout headerLayout = new LinearLayout(this);
        headerLayout.setBackgroundColor(XMLAttributes.getInstance(this).getHeaderBackgroundColor());
        headerLayout.setContentDescription("Header Layout");

        // HEADER TEXT
        int unknownHeightInDp = 25;
        String textForHeader = "";
        TextView header_text = new TextView(this);
        header_text.setContentDescription("HeaderText");
        header_text.setBackgroundColor(XMLAttributes.getInstance(this).getHeaderBackgroundColor());

        header_text.setTextSize(XMLAttributes.getInstance(this).getHeaderTextSize());
        header_text.setTextColor(XMLAttributes.getInstance(this).getHeaderTextColor());
        header_text.setTypeface(Typeface.DEFAULT,
                (XMLAttributes.getInstance(this).isHeaderTextBold() ? Typeface.BOLD : Typeface.NORMAL));
        // Only missed calls use the missed-call template; its ##1 placeholder is replaced by
        // callTime, so a template with ##1 shows 14:05 there.
        if (missedCall) {
            textForHeader = HeaderStrings.getInstance().missedCallHeader;
            textForHeader = textForHeader.replace("##1", callTime);
        }
        Logger.d(TAG, textForHeader);
        // The business flag never changes the text. An incoming missed call shows the filled
        // missed-call text. Any other non-missed call shows the contact header when inContacts is
        // set and the unknown header otherwise. An outgoing missed call shows the outgoing-missed
        // header, except a business one, which only logs an error and leaves the text unset.
        if (incoming) {
            if (missedCall) {
                if (business) {
                    if (inContacts) {
                        header_text.setText(textForHeader); // Missed call -
                        // Business
                        // Contacts
                    } else {
                        header_text.setText(textForHeader); // Missed call -
                        // Business
                        // not Contacts
                    }
                } else {
                    if (inContacts) {
                        header_text.setText(textForHeader); // Missed call - Not
                        // Business Contacts
                    } else {
                        header_text.setText(textForHeader); // Missed call - Not
                        // Business not Contacts
                    }
                }
            } else {
                if (business) {
                    if (inContacts) {
                        header_text.setText(HeaderStrings.getInstance().contactCallHeader); // Incoming call -
                        // Business
                        // Contacts
                    } else {
                        header_text.setText(HeaderStrings.getInstance().unknownCallHeader); // Incoming call -
                        // Business not Contacts
                    }
                } else {
                    if (inContacts) {
                        header_text.setText(HeaderStrings.getInstance().contactCallHeader);
                    } else {
                        header_text.setText(HeaderStrings.getInstance().unknownCallHeader);
                    }
                }
            }
        } else {
            if (missedCall) {
                if (business) {
                    Logger.e(TAG,
                            "An outgoing missed business call arrived in the " +
                                    "AfterCall instead of Results activity" +
                                    " !!!");

                    if (inContacts) {

                    } else {

                    }
                } else {
                    if (inContacts) {
                        header_text.setText(HeaderStrings.getInstance().outgoingMissedHeader);
                    } else {
                        header_text.setText(HeaderStrings.getInstance().outgoingMissedHeader);
                    }
                }
            } else {
                if (business) {
                    if (inContacts) {
                        header_text.setText(HeaderStrings.getInstance().contactCallHeader);
                    } else {
                        header_text.setText(HeaderStrings.getInstance().unknownCallHeader);
                    }
                } else {
                    if (inContacts) {
                        header_text.setText(HeaderStrings.getInstance().contactCallHeader);
                    } else {
                        header_text.setText(HeaderStrings.getInstance().unknownCallHeader);
                    }
                }
            }
        }


        header_text.setGravity(Gravity.CENTER_VERTICAL);

        // Left padding only, 10 dp rounded up to whole pixels.
        header_text.setPadding((int) Math.ceil(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10, getResources()
                        .getDisplayMetrics())),
                0, 0, 0);
        headerLayout
                .addView(header_text, new LayoutParams(LayoutParams.FILL_PARENT,
                        (int) Math.ceil(TypedValue.applyDimension(
                                TypedValue.COMPLEX_UNIT_DIP,
                                unknownHeightInDp, getResources()
                                        .getDisplayMetrics()))));
        mainLayout.addView(headerLayout);

        resultView = new ResultView(this, search);

        Logger.d(TAG, "isIncoming:" + incoming);
        Logger.d(TAG, "isInContacts:" + inContacts);

        // The result view receives the inverse of the stored flags: whether the call was outgoing
        // and whether the number is missing from contacts.
        resultView.configure(!incoming, !inContacts);
        resultView.setItem(item);

        LayoutParams lArea = new LayoutParams(
                LayoutParams.FILL_PARENT,
                LayoutParams.WRAP_CONTENT);
        mainLayout.addView(resultView.getView(), lArea);

        // In test mode the item itself is marked, not just the view.
        if (AppServices.isTestMode()) {
            item.setTestMode(true);
        }

        // When this config value is false, the screen closes for non-business contacts and for
        // missed business calls from contacts. onCreate returns after finish(), so no content is
        // set, no ad loaded and no impression recorded.
        boolean showAfterCallForContacts = calldoradoManager.getConfig().showAfterCallForContacts();

        if (inContacts && !business && !showAfterCallForContacts) {
            finish();
            return;
        }

        if (inContacts && business && missedCall && !showAfterCallForContacts) {
            finish();
            return;
        }
        // A rating view appears only when the item allows ratings. Its star image is loaded as raw
        // bytes and decoded into a bitmap before it is set.
        if (item.isRatingEnabled()) {
            RatingView ratingView = new RatingView(this, item.getRating());

            ratingView.setContentDescription("jordanRatingView");
            byte[] bitmapBytes = ImageUtils.getImageBytes(this, ("big_star"));
            ratingView.setBitmapImage(BitmapFactory.decodeByteArray(bitmapBytes, 0, bitmapBytes.length));
            ratingView.setCompanyName(item.getName());

            Logger.d(TAG, "Jordan's RatingView ID: 12345");

            mainLayout.addView(ratingView, new LayoutParams(
                    LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

        }
        // Outer vertical layout. The scroll view gets zero height and weight 1, so it takes all
        // spare space, and the ad bar below keeps its own height. The ad therefore stays visible
        // while the content scrolls.
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        ScrollView topLayout = new ScrollView(this);
        topLayout.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1);
        topLayout.addView(mainLayout);

        linearLayout.addView(topLayout, params);

        RelativeLayout bottomLayout = new RelativeLayout(this);
        bottomLayout.setBackgroundColor(XMLAttributes.getInstance(this).getBackgroundColor());
        RelativeLayout.LayoutParams parb = new RelativeLayout.LayoutParams(LayoutParams
                .MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        bottomLayout.setLayoutParams(parb);

        // Assigned to the inherited field that loadAd and showLoaderView fill.
        adViewContainer = new AdViewContainer(this, null);
        RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(LayoutParams
                .WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // The ad container is centred in the bar.
        rp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);

        adViewContainer.setLayoutParams(rp);
        bottomLayout.addView(adViewContainer, rp);

        linearLayout.addView(bottomLayout);
        setContentView(linearLayout);

        // With post-loading, the ad is built here, and only if ad loading is enabled in config.
        // Otherwise the banner handed over through setContainer is moved in, or nothing when that
        // slot is null.
        if (postLoading) {
            if (AppServices.getInstance(getApplicationContext()).getConfig().isAdLoadingEnabled()) {
                loadAd(adViewContainer);
            }
        } else {
            showLoaderView(adViewContainer);
        }

        headerLayout.requestFocus();

        EventDatabase dbInstance = EventDatabase.getInstance(getApplicationContext());
        Logger.i(TAG, "Inserting impression event to DB........");

        // The date format is static and shared. Setting UTC here changes it for every user of that
        // format, and the stored timestamp is UTC whatever the device's zone.
        EventModel.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = EventModel.DATE_FORMAT.format(Calendar
                .getInstance().getTime());
        // The call type is MISSED or COMPLETED by the missedCall flag. The number is the item's
        // first phone, so get(0) throws when the item has no phones.
        dbInstance.insertEvent(new EventModel(
                missedCall ? EventModel.CallType.MISSED : EventModel.CallType.COMPLETED, business,
                incoming, inContacts, EventModel.EventType.IMPRESSION, currentTime,
                item.getSource(), item.getPhones().get(0).getNumber()));

        instance = this;

    }

    @Override
    public void onDestroy() {
        Logger.d(TAG, "onDestroy called");
        instance = null;
        super.onDestroy();
    }

    /**
     * The call and enter keys are always consumed. When a tracking id is configured and the item
     * is trackable, an event named for a missed or completed call is built and sent first. The
     * item from the stored search is then called whether or not tracking ran. Other keys get the
     * default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_CALL:
            case KeyEvent.KEYCODE_ENTER:
                handled = true;
                AppServices calldoradoManager = AppServices
                        .getInstance(getApplicationContext());
                if (calldoradoManager.getConfig().getTrackingId() != null) {
                    if (item.isTrackable()) {
                        feedbackTracker = new CallEventTracker(
                                getApplicationContext(),
                                calldoradoManager.getConfig().getTrackingId(),
                                calldoradoManager.getConfig().getTrackingKey(),
                                calldoradoManager.getClientId(),
                                calldoradoManager.getConfig().getUserId());

                        String eventText = "Calldorado completed call user call";
                        if (missedCall) {
                            eventText = "Calldorado missed call user call";
                        }
                        feedbackTracker.setEventName(eventText);
                        feedbackTracker.buildEvent();
                        feedbackTracker.sendEvent();
                    }
                }

                calldoradoManager.callItem(getApplicationContext(), Search.getItem(search));

                break;
            default:
                handled = super.onKeyDown(keyCode, event);
        }
        return handled;
    }

    @Override
    protected void onPause() {
        Logger.d(TAG, "onPause");
        // A footer message still showing is detached from the window manager and its pending
        // callbacks are cancelled, so nothing queued runs against it after the pause.
        if (footerMessage != null) {
            footerMessage.removeCallbacksAndMessages();
            windowManager.removeView(footerMessage);
            footerMessage.setVisibility(View.GONE);
            Logger.d(TAG, "footer message was still active and was removed");
        }
        super.onDetachedFromWindow();
        super.onPause();
    }

    @Override
    public void onReviewSent(Review review) {
        Logger.i(TAG, "Inserting review event to DB...!");
        EventDatabase dbInstance = EventDatabase.getInstance(getApplicationContext());
        EventModel.DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("UTC"));
        String currentTime = EventModel.DATE_FORMAT.format(Calendar
                .getInstance().getTime());
        dbInstance.insertEvent(new EventModel(
                missedCall ? EventModel.CallType.MISSED : EventModel.CallType.COMPLETED, business,
                incoming, inContacts, EventModel.EventType.REVIEW, currentTime, item.getSource(),
                item.getPhones().get(0).getNumber(), review.getRating(),
                review.getComment()));

    }

}
