package net.ixtarix.android.paranormalrecorder;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * A meter needle turned by rotation degrees about its bottom-left corner. A held RotateAnimation
 * already turns it about that corner, so rotation is applied only while none is set.
 */
public class NeedleView extends ImageView
{
	public float rotation;

	public NeedleView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		if (getAnimation() == null)
			canvas.rotate(rotation, 0, getHeight());
		super.onDraw(canvas);
	}
}
