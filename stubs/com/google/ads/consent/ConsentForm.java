// Plain stand-in for com.google.ads.consent.ConsentForm (Google consent SDK, not served here): a
// plain dialog with the options the builder asked for; a choice closes it and is reported to the
// listener (ad-free as UNKNOWN with userPrefersAdFree true).
package com.google.ads.consent;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.net.URL;
import java.util.ArrayList;

public class ConsentForm
{
	private final Context context;
	private final ConsentFormListener listener;
	private final ArrayList<String> names;
	// null stands for ad-free.
	private final ArrayList<ConsentStatus> choices;

	private ConsentForm(Builder builder)
	{
		context = builder.context;
		listener = builder.listener;
		names = builder.names;
		choices = builder.choices;
	}

	/**
	 * Always reports loaded with nothing fetched, whereas Google's form can fail through
	 * onConsentFormError.
	 */
	public void load()
	{
		new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormLoaded());
	}

	/**
	 * Shows even without load(), where Google's form reports an error.
	 */
	public void show()
	{
		new AlertDialog.Builder(context).setCancelable(false)
				.setItems(names.toArray(new String[0]), (dialog, which) ->
				{
					ConsentStatus status = choices.get(which);
					listener.onConsentFormClosed(status == null ? ConsentStatus.UNKNOWN : status, status == null);
				})
				.show();
		listener.onConsentFormOpened();
	}

	public static class Builder
	{
		private final Context context;
		private ConsentFormListener listener;
		private final ArrayList<String> names = new ArrayList<>();
		private final ArrayList<ConsentStatus> choices = new ArrayList<>();

		/**
		 * The privacy URL is ignored here, while Google's form links to it.
		 */
		public Builder(Context context, URL privacyUrl)
		{
			this.context = context;
		}

		public Builder withListener(ConsentFormListener listener)
		{
			this.listener = listener;
			return this;
		}

		public Builder withPersonalizedAdsOption()
		{
			names.add("Personalized ads");
			choices.add(ConsentStatus.PERSONALIZED);
			return this;
		}

		public Builder withNonPersonalizedAdsOption()
		{
			names.add("Non-personalized ads");
			choices.add(ConsentStatus.NON_PERSONALIZED);
			return this;
		}

		public Builder withAdFreeOption()
		{
			names.add("Ad-free");
			choices.add(null);
			return this;
		}

		public ConsentForm build()
		{
			return new ConsentForm(this);
		}
	}
}
