/*
 * Lays out a native ad card in code. A white wrapper holds a full-width cover image, a "Sponsored"
 * label under it, a bold title under the label, and an install button aligned to the title's
 * bottom at the right. populateAd fills the title, button text and image from a loaded NativeAd
 * and registers the whole card for interaction. When window focus changes, the title's right
 * padding is widened by the button's width so the text stays clear of the button.
 */
package com.calldorado.android.ad.adaptor;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import core.ViewUtils;

import com.facebook.ads.NativeAd;

public class FacebookNativeAd extends RelativeLayout{

    /**Root*/
    private RelativeLayout wrapper;
    /**Text*/
    private TextView textHead;
    /**Image*/
    private ImageView imageBig;
    /**Button*/
    private Button installBut;
    /**Sponsored*/
    private TextView sponsored;

    /**
     * Kept for building child views and for the dp conversions in initViews and
     * onWindowFocusChanged.
     */
    private Context context;

    public FacebookNativeAd(Context context)
    {
        super(context);
        this.context = context;
        initViews();
    }

    private void initViews()
    {
        final float density = getResources().getDisplayMetrics().density;

        //Wrapper
        wrapper = new RelativeLayout(context);
        LayoutParams params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        wrapper.setLayoutParams(params);
        wrapper.setBackgroundColor(Color.WHITE);

        //Image Big on top
        imageBig = new ImageView(context);
        // assignId runs before any layout rule reads this view's getId(), since the sponsored
        // label is positioned BELOW it.
        ViewUtils.assignId(imageBig);
        params = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        imageBig.setLayoutParams(params);
        imageBig.setAdjustViewBounds(true);

        //Sponsored
        sponsored = new TextView(context);
        ViewUtils.assignId(sponsored);
        sponsored.setText("Sponsored");
        sponsored.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // Relative rules resolve by id, so the order of addView calls further down does not affect
        // placement.
        params.addRule(RelativeLayout.BELOW,imageBig.getId());
        params.setMargins(ViewUtils.dpToPx(10,context),0,0,0);
        sponsored.setLayoutParams(params);

        //Text
        textHead = new TextView(context);
        ViewUtils.assignId(textHead);
        textHead.setTextColor(Color.parseColor("#44444f"));
        textHead.setTextSize(TypedValue.COMPLEX_UNIT_SP,14);
        textHead.setTypeface(null,Typeface.BOLD);
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(ViewUtils.dpToPx(10,context),ViewUtils.dpToPx(5,context),0,ViewUtils.dpToPx(10,context));
        // The title sits under the label, which sits under the image, giving a vertical stack
        // image, label, title.
        params.addRule(RelativeLayout.BELOW,sponsored.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        textHead.setLayoutParams(params);

        //Button
        installBut = new Button(context);
        installBut.setText("Install");

        // setAllCaps exists only from API 14; on older devices the button keeps the platform's
        // default caps behaviour.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            installBut.setAllCaps(false);
        }
        installBut.setTextColor(Color.WHITE);
        installBut.setPadding(ViewUtils.dpToPx(5,context), 0, ViewUtils.dpToPx(5,context), 0);
        installBut.setShadowLayer(0.2f, 0.0f, 1.0f, Color.TRANSPARENT);
        installBut.setFocusable(true);
        installBut.setClickable(true);
        installBut.setGravity(Gravity.CENTER);
        // setBackground exists only from API 16, so older devices use the deprecated
        // setBackgroundDrawable with the same selector.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {
            installBut.setBackground(selectorBackgroundColor(Color.parseColor("#94c260"),Color.parseColor("#73a13f")));
        }
        else
        {
            installBut.setBackgroundDrawable(selectorBackgroundColor(Color.parseColor("#94c260"),Color.parseColor("#73a13f")));
        }
        params = new LayoutParams(LayoutParams.WRAP_CONTENT, ViewUtils.dpToPx(25,context));
        // Bottom-aligned with the title and pinned right, so the button overlaps the title's row;
        // onWindowFocusChanged pads the title to make room.
        params.addRule(RelativeLayout.ALIGN_BOTTOM,textHead.getId());
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.setMargins(0, 0, ViewUtils.dpToPx(15,context), 0);
        installBut.setLayoutParams(params);

        wrapper.addView(imageBig);
        wrapper.addView(textHead);
        wrapper.addView(installBut);
        wrapper.addView(sponsored);
        addView(wrapper);
    }

    /**
     * Generate a state list drawable for button pressed.
     * @param defaultCol The default color
     * @param pressedCol The pressed color
     * @return StateListDrawable
     */
    private StateListDrawable selectorBackgroundColor(int defaultCol, int pressedCol)
    {
        // Order matters: a StateListDrawable uses the first entry whose states match. The empty
        // state set matches everything, so it must come after the pressed entry, or the pressed
        // colour would never show.
        StateListDrawable states = new StateListDrawable();
        states.addState(new int[] {android.R.attr.state_pressed}, new ColorDrawable(pressedCol));
        states.addState(new int[] {}, new ColorDrawable(defaultCol));

        return states;
    }

    /**
     * Populate the native content with items
     * @param ad the loaded native ad
     */
    public void populateAd(NativeAd ad)
    {
        //Text title of the ad
        String title = ad.getAdTitle();

        //Image to be loaded
        NativeAd.Image adImg = ad.getAdCoverImage();

        //Text for the CTA button
        String buttonTxt = ad.getAdCallToAction();

        //Title
        textHead.setText(title);

        //Button
        installBut.setText(buttonTxt);

        //Load the image
        NativeAd.downloadAndDisplayImage(adImg, imageBig);

        //Register for interaction
        ad.registerViewForInteraction(this);
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // getWidth is 0 until the button has been laid out, so the width is read on focus change
        // rather than in initViews.
        Log.d("test", "size = " + installBut.getWidth());
        // Example: if the button is 80 px wide and dpToPx(20) yields 40 px, the title gets 120 px
        // of right padding.
        int paddingRight = installBut.getWidth() + ViewUtils.dpToPx(20, context);
        textHead.setPadding(0, 0, paddingRight, 0);
    }
}
