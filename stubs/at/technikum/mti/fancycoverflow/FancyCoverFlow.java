package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Stand-in for the FancyCoverFlow widget (not served by any registry): a Gallery whose covers
 * shrink and fade with their distance from the centre, down to 70% size and 50% alpha at
 * actionDistance (default: half the width). setSelectedPosition and setMaxPosition keep the
 * positions the caller sets; the caller selects with setSelection.
 */
public class FancyCoverFlow extends Gallery {
	private int actionDistance;
	private int selectedPosition;
	private int maxPosition;

	public FancyCoverFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
		setStaticTransformationsEnabled(true);
	}

	public void setActionDistance(int distance) {
		actionDistance = distance;
	}

	public void setSelectedPosition(int position) {
		selectedPosition = Math.min(position, maxPosition);
	}

	public void setMaxPosition(int position) {
		maxPosition = position;
	}

	@Override
	protected boolean getChildStaticTransformation(View child, Transformation t) {
		int distance = actionDistance > 0 ? actionDistance : Math.max(1, getWidth() / 2);
		float center = getWidth() / 2f;
		float childCenter = child.getLeft() + child.getWidth() / 2f;
		float ratio = Math.min(1f, Math.abs(childCenter - center) / distance);
		float scale = 1f - 0.3f * ratio;
		t.clear();
		t.setTransformationType(Transformation.TYPE_BOTH);
		t.setAlpha(1f - 0.5f * ratio);
		Matrix matrix = t.getMatrix();
		matrix.setScale(scale, scale, child.getWidth() / 2f, child.getHeight() / 2f);
		return true;
	}
}
