// Plain stand-in for com.google.android.gms.ads.RequestConfiguration (Google Mobile Ads SDK, not
// served here): it only holds the child-directed tag.
package com.google.android.gms.ads;

public class RequestConfiguration
{
	public static final int TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE = 1;

	private final int tagForChildDirectedTreatment;

	private RequestConfiguration(int tagForChildDirectedTreatment)
	{
		this.tagForChildDirectedTreatment = tagForChildDirectedTreatment;
	}

	public Builder toBuilder()
	{
		return new Builder().setTagForChildDirectedTreatment(tagForChildDirectedTreatment);
	}

	public static class Builder
	{
		private int tagForChildDirectedTreatment = -1; // unspecified

		public Builder setTagForChildDirectedTreatment(int tag)
		{
			tagForChildDirectedTreatment = tag;
			return this;
		}

		public RequestConfiguration build()
		{
			return new RequestConfiguration(tagForChildDirectedTreatment);
		}
	}
}
