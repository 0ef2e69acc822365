/*
 * Grid cell that, on each bind, stores an item's data and sets up its image, icon and label
 * children according to the item's type code. Types that still need a thumbnail get loadState 0
 * and hand the view to the host's bind, if they have a URI. The bitmap is parked with setNewBitmap
 * and shown by showLoaded. showLoaded acts only once per bind, because it flips loadState from 0
 * to 1. setSelected changes the look per type, and reset drops the shown image and any parked
 * bitmap.
 */
package com.teltator.android.droidscanbase;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

public class GridItemView extends FrameLayout {
	/**
	 * Host that supplies the layout params, the display scale used for padding and the bind
	 * callback that receives this view.
	 */
	GridItem gridHost;
	ImageView imageView;
	ImageView iconView;
	TextView infoText;
	long mediaId;
	Uri imageUri;
	/**
	 * Bitmap held until showLoaded puts it on screen; it is cleared by bind, by reset and right
	 * after it is displayed.
	 */
	Bitmap pendingBitmap;
	Matrix imageMatrix;
	/* 0 while the thumbnail still has to be shown, 1 once done */
	int loadState;
	int itemIndex;
	int itemType;
	int position;
	/**
	 * Dark, slightly green colour from hue 150, saturation 0.15 and value 0.2, used by the filter
	 * below.
	 */
	final int tintColor = Color.HSVToColor(new float[] { 150.0f, 0.15f, 0.2f });
	/**
	 * LightingColorFilter multiplies each colour channel by tintColor and then adds 0x20 to it,
	 * which dims the white icons it is applied to.
	 */
	final ColorFilter tintFilter = new LightingColorFilter(tintColor, 0xFF202020);
	/**
	 * Unscaled defaults; bind replaces all three with values multiplied by the host's scale.
	 */
	int paddingLarge = 14;
	int paddingSmall = 2;
	int paddingMedium = 4;

	public GridItemView(Context context) {
		super(context);
	}

	public GridItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Must run before the other methods: it sets the fields they read and fetches the child views,
	 * which must already exist in this layout under the three ids or the label lookup throws.
	 */
	public void bind(GridItem host, String label, int index, Uri uri, long id, int type, int viewPosition) {
		gridHost = host;
		itemIndex = index;
		imageUri = uri;
		mediaId = id;
		itemType = type;
		pendingBitmap = null;
		position = viewPosition;
		imageMatrix = new Matrix();
		setBackgroundColor(Color.argb(255, 24, 24, 24));
		setLayoutParams(gridHost.getLayoutParams());

		imageView = (ImageView) findViewById(R.id.gridimage);
		iconView = (ImageView) findViewById(R.id.gridicon);
		infoText = (TextView) findViewById(R.id.gridinfo);

		infoText.setText(label);
		infoText.setTextColor(Color.LTGRAY);
		// Results are truncated to int. Example at scale 2.0: large 28, small 4, medium 6, because
		// 3.2 × 2 = 6.4 becomes 6. The medium padding uses 3.2, not the field default of 4.
		paddingLarge = (int) (14 * gridHost.getScale());
		paddingSmall = (int) (2 * gridHost.getScale());
		paddingMedium = (int) (3.2f * gridHost.getScale());

		switch (itemType) {
			// Waits for a thumbnail: the image stays hidden until showLoaded shows it, and the
			// label is orange.
			case 0: {
				iconView.setVisibility(View.INVISIBLE);
				imageView.setScaleType(ScaleType.CENTER_INSIDE);
				imageView.setAdjustViewBounds(true);
				imageView.setImageResource(R.drawable.nothing);
				imageView.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
				imageView.setVisibility(View.INVISIBLE);
				infoText.setTextColor(ScanUtils.ACCENT_ORANGE);
				loadState = 0;
				break;
			}
			// Icon-only cell; loadState 1 means no thumbnail is ever requested for it.
			case 3: {
				imageView.setVisibility(View.INVISIBLE);
				iconView.setScaleType(ScaleType.CENTER);
				iconView.setAdjustViewBounds(true);
				iconView.setImageResource(R.drawable.ic_refresh_white_24dp);
				iconView.setBackgroundResource(R.drawable.nothing);
				iconView.setVisibility(View.VISIBLE);
				iconView.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
				infoText.setTextColor(ScanUtils.ACCENT_ORANGE);
				loadState = 1;
				break;
			}
			// Both image and icon are hidden, so only the label shows.
			case 100:
			case 101: {
				imageView.setVisibility(View.INVISIBLE);
				iconView.setVisibility(View.INVISIBLE);
				iconView.setImageResource(R.drawable.nothing);
				loadState = 1;
				break;
			}
			case 102: {
				// With no URI the cell shows a tinted add icon on the project box. With a URI it
				// keeps the box as the image background and waits for a thumbnail.
				if (imageUri == null) {
					imageView.setVisibility(View.INVISIBLE);
					iconView.setScaleType(ScaleType.CENTER);
					iconView.setAdjustViewBounds(true);
					iconView.setBackgroundResource(R.drawable.box_project);
					iconView.setImageResource(R.drawable.ic_add_white_24dp);
					iconView.getDrawable().setColorFilter(tintFilter);
					// Asymmetric padding: large on left and top, small on right and bottom, which
					// shifts the icon toward the lower right.
					iconView.setPadding(this.paddingLarge, this.paddingLarge, this.paddingSmall, this.paddingSmall);
					iconView.setVisibility(View.VISIBLE);
					loadState = 1;
				}
				else {
					iconView.setVisibility(View.INVISIBLE);
					imageView.setScaleType(ScaleType.CENTER);
					imageView.setAdjustViewBounds(true);
					imageView.setImageResource(R.drawable.nothing);
					imageView.setBackgroundResource(R.drawable.box_project);
					imageView.setPadding(this.paddingLarge, this.paddingLarge, this.paddingSmall, this.paddingSmall);
					imageView.setVisibility(View.INVISIBLE);
					loadState = 0;
				}
				break;
			}
			case 104: {
				imageView.setVisibility(View.INVISIBLE);
				iconView.setScaleType(ScaleType.CENTER);
				iconView.setAdjustViewBounds(true);
				iconView.setBackgroundResource(R.drawable.box_project);
				iconView.setImageResource(R.drawable.ic_date_range_white_24dp);
				iconView.getDrawable().setColorFilter(tintFilter);
				iconView.setPadding(this.paddingLarge, this.paddingLarge, this.paddingSmall, this.paddingSmall);
				iconView.setVisibility(View.VISIBLE);
				loadState = 1;
				break;
			}
			case 105: {
				imageView.setVisibility(View.INVISIBLE);
				iconView.setScaleType(ScaleType.CENTER);
				iconView.setAdjustViewBounds(true);
				iconView.setBackgroundResource(R.drawable.box_project);
				iconView.setImageResource(R.drawable.ic_sort_white_24dp_2);
				iconView.getDrawable().setColorFilter(tintFilter);
				iconView.setPadding(this.paddingLarge, this.paddingLarge, this.paddingSmall, this.paddingSmall);
				iconView.setVisibility(View.VISIBLE);
				loadState = 1;
				break;
			}
			case 106:
			case 107: {
				imageView.setVisibility(View.INVISIBLE);
				iconView.setScaleType(ScaleType.CENTER);
				iconView.setAdjustViewBounds(true);
				iconView.setImageResource(R.drawable.ic_arrow_forward_white_24dp);
				iconView.setBackgroundResource(R.drawable.nothing);
				iconView.setPadding(this.paddingLarge, this.paddingLarge, this.paddingSmall, this.paddingSmall);
				iconView.setVisibility(View.VISIBLE);
				loadState = 1;
				break;
			}
			case 108: {
				imageView.setVisibility(View.INVISIBLE);
				iconView.setImageResource(R.drawable.nothing);
				iconView.setBackgroundResource(R.drawable.nothing);
				iconView.setVisibility(View.INVISIBLE);
				loadState = 1;
				break;
			}
			case 109: {
				imageView.setVisibility(View.INVISIBLE);
				iconView.setScaleType(ScaleType.CENTER);
				iconView.setAdjustViewBounds(true);
				iconView.setImageResource(R.drawable.ic_add_a_photo_white_24dp_2);
				iconView.setBackgroundResource(R.drawable.nothing);
				iconView.setPadding(this.paddingLarge, this.paddingLarge, this.paddingSmall, this.paddingSmall);
				iconView.setVisibility(View.VISIBLE);
				loadState = 1;
				break;
			}
			// Any other type is a thumbnail cell cropped to fill. Its label is blanked whenever
			// there is an image to show.
			default: {
				iconView.setVisibility(View.INVISIBLE);
				if (imageUri != null)
					infoText.setText("");
				imageView.setScaleType(ScaleType.CENTER_CROP);
				imageView.setAdjustViewBounds(true);
				imageView.setImageResource(R.drawable.nothing);
				imageView.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
				imageView.setVisibility(View.INVISIBLE);
				loadState = 0;
				break;
			}
		}

		/* request the thumbnail for items that still need one */
		if (imageUri != null && loadState == 0) {
			// Only cells with a URI and loadState 0 reach the host. Every other branch sets
			// loadState 1, so it is skipped.
			gridHost.bind(this);
		}
	}

	/**
	 * Does nothing unless loadState is 0, so a second call before the next bind has no effect.
	 * updatedType replaces itemType before the switch below and before later setSelected calls.
	 */
	public void showLoaded(String text, int updatedType) {
		if (loadState == 0) {
			loadState = 1;
			itemType = updatedType;
			if (text != null)
				infoText.setText(text);
			if (pendingBitmap != null) {
				// Only strictly taller bitmaps count as portrait. Example: 300×400 gets wrap width
				// and match height, while a square 400×400 is treated as landscape. The params
				// object is edited in place.
				boolean portrait = pendingBitmap.getWidth() < pendingBitmap.getHeight();
				LayoutParams params = (LayoutParams) (imageView.getLayoutParams());
				if (portrait) {
					params.width = LayoutParams.WRAP_CONTENT;
					params.height = LayoutParams.MATCH_PARENT;
				}
				else {
					params.width = LayoutParams.MATCH_PARENT;
					params.height = LayoutParams.WRAP_CONTENT;
				}
				imageView.setImageBitmap(pendingBitmap);
				pendingBitmap = null;
				// Uses the updated type. 102 gets the project box back as background, 0 and 1 are
				// re-set to centre inside with medium padding, and other types keep their settings
				// from bind.
				switch (itemType) {
					case 102:
						imageView.setBackgroundResource(R.drawable.box_project);
						break;
					case 0:
					case 1: {
						imageView.setScaleType(ScaleType.CENTER_INSIDE);
						imageView.setAdjustViewBounds(true);
						imageView.setPadding(paddingMedium, paddingMedium, paddingMedium, paddingMedium);
						break;
					}
				}
			}
			// The image is made visible even when no bitmap was parked, in which case it still
			// shows the placeholder from bind.
			if (imageView.getVisibility() == View.INVISIBLE)
				imageView.setVisibility(View.VISIBLE);
		}
	}

	public boolean isSelectable() {
		return true;
	}

	/**
	 * Guards against imageView being null, since it is only set once bind has run.
	 */
	public void reset() {
		if (imageView != null)
			imageView.setImageResource(R.drawable.nothing);
		pendingBitmap = null;
	}

	public void setNewBitmap(Bitmap bitmap) {
		pendingBitmap = bitmap;
	}

	/**
	 * Types 106 and 107 swap their icon between close when selected and forward arrow when not.
	 * 108 drops its image, and every other type uses a selector background on the image.
	 */
	@Override
	public void setSelected(boolean selected) {
		// Selection is shown only through imageView's background or iconView's image. Types 3 and
		// 100 to 105 are left unchanged here.
		switch (itemType) {
			// These use their own selector
			case 3:
			case 100:
			case 101:
			case 102:
			case 103:
			case 104:
			case 105:
				break;
			case 106:
			case 107: {
				imageView.setBackgroundColor(Color.TRANSPARENT);
				if (selected)
					iconView.setImageResource(R.drawable.ic_close_white_24dp);
				else
					iconView.setImageResource(R.drawable.ic_arrow_forward_white_24dp);
				break;

			}
			case 108: {
				imageView.setBackgroundColor(Color.TRANSPARENT);
				imageView.setImageResource(R.drawable.nothing);
				break;
			}
			default:
				if (selected)
					imageView.setBackgroundResource(R.drawable.selector_box_1);
				else
					imageView.setBackgroundColor(Color.TRANSPARENT);
				// Forces a redraw so the background change shows at once.
				imageView.invalidate();
				break;
		}
	}
}
