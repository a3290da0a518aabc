// A plain stand-in of the caller-ID SDK's bundled images: every named image is a plain star picture, as PNG bytes.
package core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;

import java.io.ByteArrayOutputStream;

public class ImageUtils
{
	public static byte[] getImageBytes(Context context, String name)
	{
		int size = 48;
		Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
		Path star = new Path();
		for (int i = 0; i < 10; i++)
		{
			double r = (i % 2 == 0 ? 0.5 : 0.2) * size, a = Math.PI * i / 5 - Math.PI / 2;
			float x = (float) (size / 2 + r * Math.cos(a)), y = (float) (size / 2 + r * Math.sin(a));
			if (i == 0) star.moveTo(x, y); else star.lineTo(x, y);
		}
		star.close();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.rgb(255, 193, 7));
		new Canvas(bitmap).drawPath(star, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		return out.toByteArray();
	}
}
