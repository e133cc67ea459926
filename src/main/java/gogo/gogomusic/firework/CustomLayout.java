/*
 * ViewGroup subclass whose three constructors only forward their arguments to ViewGroup, adding no
 * state of its own.
 */
package gogo.gogomusic.firework;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

public class CustomLayout extends ViewGroup
{

	public CustomLayout(Context context)
	{
		super(context);

	}

	public CustomLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);

	}

	public CustomLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);

	}

	/**
	 * Left empty, so this layout gives any child views no position or size.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom)
	{
	}

}
