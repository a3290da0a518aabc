// A plain stand-in of the caller-ID SDK's list divider: a thin line above each row tagged "addDivider".
package c;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ResultDividerDecoration extends RecyclerView.ItemDecoration
{
	private final Paint paint = new Paint();
	private final int height;

	public ResultDividerDecoration(Context context)
	{
		paint.setColor(Color.LTGRAY);
		height = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density));
	}

	@Override
	public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state)
	{
		outRect.set(0, "addDivider".equals(view.getTag()) ? height : 0, 0, 0);
	}

	@Override
	public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state)
	{
		for (int i = 0; i < parent.getChildCount(); i++)
		{
			View child = parent.getChildAt(i);
			if ("addDivider".equals(child.getTag()))
				canvas.drawRect(parent.getPaddingLeft(), child.getTop() - height, parent.getWidth() - parent.getPaddingRight(), child.getTop(), paint);
		}
	}
}
