package com.evtavan.cellotuner.tuner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.Gallery;

/**
 * Mode gallery showing five items across the screen.
 */
public class TunerModeGallery extends Gallery
{
	private int screenWidth;

	public TunerModeGallery(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public void setScreenWidth(int screenWidth)
	{
		this.screenWidth = screenWidth;
	}

	@Override
	protected ViewGroup.LayoutParams generateDefaultLayoutParams()
	{
		return new Gallery.LayoutParams(screenWidth / 5, ViewGroup.LayoutParams.MATCH_PARENT);
	}
}
