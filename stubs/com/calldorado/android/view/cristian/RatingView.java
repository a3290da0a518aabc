// A plain stand-in of the caller-ID SDK's rating view: a star picture, the company name, stars, a comment and a send
// button that hands the review to the hosting screen when it is a ReviewSentCallback.
package com.calldorado.android.view.cristian;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

public class RatingView extends LinearLayout
{
	public interface ReviewSentCallback
	{
		void onReviewSent(Review review);
	}

	private final ImageView image;
	private final TextView company;

	public RatingView(final Context context, float rating)
	{
		super(context);
		setOrientation(VERTICAL);
		image = new ImageView(context);
		company = new TextView(context);
		final RatingBar stars = new RatingBar(context);
		stars.setNumStars(5);
		stars.setStepSize(1);
		stars.setRating(rating);
		final EditText comment = new EditText(context);
		Button send = new Button(context);
		send.setText("Send");
		send.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if (context instanceof ReviewSentCallback)
					((ReviewSentCallback) context).onReviewSent(new Review(Math.round(stars.getRating()), comment.getText().toString()));
			}
		});
		addView(image);
		addView(company);
		addView(stars, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
		addView(comment);
		addView(send);
	}

	public void setBitmapImage(Bitmap bitmap) { image.setImageBitmap(bitmap); }

	public void setCompanyName(String name) { company.setText(name); }
}
