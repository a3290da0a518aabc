// Plain stand-in for com.yandex.mobile.ads.common.ImpressionData (Yandex ads SDK, not served here).
package com.yandex.mobile.ads.common;

public interface ImpressionData
{
}
