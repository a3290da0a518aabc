// Plain stand-in for com.yandex.mobile.ads.common.InitializationListener (Yandex ads SDK, not served
// here).
package com.yandex.mobile.ads.common;

public interface InitializationListener
{
	void onInitializationCompleted();
}
