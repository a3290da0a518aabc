// A plain stand-in of the caller-ID SDK's review: stars and comment.
package com.calldorado.android.view.cristian;

public class Review
{
	private final int rating;
	private final String comment;

	public Review(int rating, String comment)
	{
		this.rating = rating;
		this.comment = comment;
	}

	public int getRating() { return rating; }

	public String getComment() { return comment; }
}
