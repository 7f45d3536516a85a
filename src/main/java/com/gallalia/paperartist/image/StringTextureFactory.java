package com.gallalia.paperartist.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

// Draws the app's strings into textures for the engine
public class StringTextureFactory
{
	private final Context mContext;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	
	// =================================================================
	public StringTextureFactory(Context context)
	{
		mContext = context;
		mPaint.setTypeface(Typeface.DEFAULT);
		mPaint.setColor(Color.WHITE);
	}
	
	// =================================================================
	// The string resource named uri, white on clear, height pixels high and no wider than maxWidth;
	// null when there is no such string
	public Bitmap makeStringTexture(String uri, int height, int maxWidth)
	{
		int resourceId = mContext.getResources().getIdentifier(uri, "string", mContext.getPackageName());
		if (resourceId == 0)
		{
			return null;
		}
		String text = mContext.getString(resourceId);
		
		mPaint.setTextSize(height * 0.8f);
		float textWidth = mPaint.measureText(text);
		if (textWidth > maxWidth)
		{
			mPaint.setTextSize(mPaint.getTextSize() * maxWidth / textWidth);
			textWidth = mPaint.measureText(text);
		}
		
		int width = Math.max(1, Math.min(maxWidth, (int)Math.ceil(textWidth)));
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		Paint.FontMetrics metrics = mPaint.getFontMetrics();
		float baseline = (height - (metrics.descent - metrics.ascent)) / 2 - metrics.ascent;
		canvas.drawText(text, 0, baseline, mPaint);
		return bitmap;
	}
}
