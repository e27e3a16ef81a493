package com.welriren.imagenesconfrasestiernas.views.photoeditor.tools.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of colour swatches; tapping one makes it the picked colour. The picked swatch is drawn
 * opaque, the others faded. Starts on white.
 */
public class ColorPicker extends LinearLayout implements View.OnClickListener {

	private static final int[] COLORS = {
			Color.WHITE, Color.BLACK, Color.RED, Color.YELLOW,
			Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA
	};

	private int color = Color.WHITE;

	public ColorPicker(Context context) {
		this(context, null);
	}

	public ColorPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);

		int size = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 32, getResources().getDisplayMetrics());
		int margin = size / 8;

		for (int swatchColor : COLORS) {
			View swatch = new View(context);
			LayoutParams params = new LayoutParams(0, size, 1);
			params.setMargins(margin, margin, margin, margin);
			swatch.setLayoutParams(params);
			swatch.setBackgroundColor(swatchColor);
			swatch.setTag(swatchColor);
			swatch.setOnClickListener(this);
			addView(swatch);
		}

		setColor(color);
	}

	@Override
	public void onClick(View v) {
		setColor((Integer) v.getTag());
	}

	/**
	 * Any colour is kept, also one not in the row; then no swatch shows as picked.
	 */
	public void setColor(int color) {
		this.color = color;

		for (int i = 0; i < getChildCount(); i++) {
			View swatch = getChildAt(i);
			swatch.setAlpha(((Integer) swatch.getTag()) == color ? 1f : 0.35f);
		}
	}

	public int getColor() {
		return color;
	}
}
