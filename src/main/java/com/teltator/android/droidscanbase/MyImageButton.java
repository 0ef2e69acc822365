/*
 * ImageView whose constructors all set a transparent background; it otherwise draws like a plain
 * ImageView.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.ImageView;

public class MyImageButton extends ImageView {

	public MyImageButton(Context context) {
		super(context);
		initView();
	}

	public MyImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public MyImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	void initView() {
		setBackgroundColor(Color.TRANSPARENT);
	}

	/**
	 * Only delegates, so drawing is unchanged from ImageView.
	 */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}
}
