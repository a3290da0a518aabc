package com.calldorado.android.ui.banners;

import android.view.ViewGroup;

/**
 * How AdController reports the end of its walk: the filled container, or no fill.
 */
public interface AdControlCallback {
    void onSuccess(ViewGroup container);

    void onFailed();
}
