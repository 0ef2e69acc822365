/*
 * Warps the host's source bitmap onto a rectangle through a polygon-to-polygon matrix and shows
 * the result centred in the view, stretched to the chosen paper ratio, rotated, and drawn with the
 * host's colour adjustments. onDraw builds the preview lazily from the state field once the view
 * has a size, then draws with drawMatrix, or with the animation matrix while a rotation is
 * running. The two controllers wire the overlay's toggles, sliders, checkboxes, spinner and rotate
 * buttons to host preferences and then call updateTransform or invalidate. A rotation change
 * starts a background thread that posts ten matrix steps to the view's handler, sharing
 * RotationState, translateX and translateY with updateTransform. The constructor must find the
 * overlay layouts before colorTools.init and extraOptions.setup run, because both look up views
 * inside them.
 */
package com.teltator.android.droidscanbase;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Shows the perspective-corrected preview of a scan together with the
 * enhancement and layout controls.
 */
class PreviewView extends View {
	final int orientation;
	final EnhanceFragment host;
	final ScanUtils.ScanPaths scanPaths;

	final float screenWidth, screenHeight;

	/**
	 * Allocated on the first updateClipPath with the length of cornerPoints and reused after that,
	 * which works because rebuildPreview always makes cornerPoints eight floats long.
	 */
	float[] mappedPoints;
	/**
	 * Corners of the preview bitmap in its own pixels, clockwise from the top left;
	 * polyToPolyMatrix maps onto them, and the clip outline is made from them.
	 */
	public float[] cornerPoints;
	Bitmap previewBitmap;
	final Path clipPath = new Path();
	final Matrix drawMatrix = new Matrix();
	/**
	 * fitMatrix holds only the scale and rotation about the bitmap centre; drawMatrix adds the
	 * centring translation.
	 */
	Matrix polyToPolyMatrix, fitMatrix;

	float scaledWidth, scaledHeight, translateX, translateY;

	final Paint greenPaint, orangePaint, shadePaint;

	/**
	 * Created on the thread that builds the view; the animator thread posts to it so that matrix
	 * changes and invalidate run on that thread.
	 */
	final Handler handler = new Handler();

	ImageButton toolsButton;

	ViewGroup extraLayout;

	final RotationState rotation = new RotationState();

	final EnhanceToolsController colorTools = new EnhanceToolsController();
	final ExtraOptionsController extraOptions = new ExtraOptionsController();

	final ViewGroup.LayoutParams layoutParams =
			new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	// 0 = not built yet, 1 = ready to draw, 2 = released or failed
	int state;
	/**
	 * Extra turn of 0 or 90 degrees, added to the manual rotation when corner and paper
	 * orientation differ and the layout is not locked.
	 */
	int rotationDegrees;
	Matrix badgeMatrix;

	LinearLayout overlayLayout = null, enhanceToolsLayout = null,
			previewFlowLayout = null;

	/**
	 * Runs nine frames about 20 ms apart, then a final frame that switches drawing back to
	 * drawMatrix.
	 */
	private class RotationAnimator extends Thread {
		/**
		 * rotateTask reads this field when the handler runs it, not when it was posted.
		 */
		int step;

		final Runnable invalidateTask = new Runnable() {
			@Override
			public void run() {
				invalidate();
			}
		};

		final Runnable rotateTask = new Runnable() {
			public void run() {
				// A frame still due after recycle finds no bitmap and draws nothing.
				if (previewBitmap == null) {
					return;
				}
				// Step k turns the base matrix by k tenths of the angle difference; for example,
				// from 0 to 90 at step 3 it turns by 27 degrees, writing into targetMatrix in
				// place.
				rotateMatrix(rotation.currentAngle, rotation.targetAngle, rotation.baseMatrix, rotation.targetMatrix, step);
				updateClipPath(rotation.targetMatrix);
			}
		};

		final Runnable finishTask = new Runnable() {
			public void run() {
				// A null targetMatrix ends the animation: onDraw goes back to drawMatrix, which
				// already holds the full rotation, and hasTarget lets the next updateTransform
				// start a new animation.
				rotation.targetMatrix = null;
				updateClipPath(drawMatrix);
			}
		};

		@Override
		public void run() {
			super.run();
			// Step 10 is never posted; finishTask shows the end position through drawMatrix.
			for (step = 1; step < 10; ++step) {
				handler.post(rotateTask);
				handler.post(invalidateTask);
				try {
					Thread.sleep(20);
				} catch (final InterruptedException e) {
				}
			}
			handler.post(finishTask);
			handler.post(invalidateTask);
		}
	}

	class ExtraOptionsController {
		final private AdapterView.OnItemSelectedListener spinnerListener = new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view,
									   int position, long id) {
				// Events that arrive before the bitmap exists are ignored, so selected keeps the
				// index refreshOptions chose.
				if (previewBitmap != null) {
					selected = position;
					applyChanges();
				}
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		};

		final private OnClickListener rotateListener = new OnClickListener() {
			public void onClick(View v) {
				int lastRotation = host.getManualRotation();
				// Button 0 turns left, button 1 resets, and any other index, including -1 for an
				// unknown id, turns right.
				switch (rotateButtons.indexOf(v.getId())) {
					case 0:
						lastRotation -= 90;
						break;
					case 1:
						lastRotation = 0;
						break;
					default:
						lastRotation += 90;
						break;
				}
				// Adding 360 before the modulo keeps the stored value in 0 to 359; for example, 0
				// minus 90 gives -90, which is stored as 270.
				host.setManualRotation((lastRotation + 360) % 360);
				applyChanges();
			}
		};

		final List<Integer> rotateButtons = Arrays.asList(
				R.id.actionbar_enhance_tools_rotate_left,
				R.id.actionbar_enhance_tools_rotate_zero,
				R.id.actionbar_enhance_tools_rotate_right);

		Spinner spinner;
		CheckBox snapBox, freeRotateBox;
		int selected, defaultIndex;
		float[] sizes;
		PaperSize[] layouts = null;

		/**
		 * Needs extraLayout already set; sizes must be computed here before refreshOptions reads
		 * sizes[0] and sizes[1].
		 */
		public void setup() {
			selected = defaultIndex = 0;
			sizes = PaperSize.computeRatios(host.getCapturePoints());

			final String[] labels = new String[PaperSize.paperLabelIds.length];
			for (int i = 0; i < labels.length; ++i) {
				labels[i] = PaperSize.paperLabel(getContext(), i);
			}

			spinner = (Spinner) extraLayout
					.findViewById(R.id.action_custom_enhance_spinner);
			snapBox = (CheckBox) extraLayout
					.findViewById(R.id.action_custom_enhance_snap);
			freeRotateBox = (CheckBox) extraLayout
					.findViewById(R.id.action_custom_enhance_freerotate);

			snapBox.setChecked(host.getBoolPref("snapToSize", false));
			snapBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton cb, boolean checked) {
					host.setSnapToSize(cb.isChecked());
					host.setManualRotation(0);
					refreshOptions();
				}
			});
			// Snapping is offered only in edge mode 1.
			snapBox.setEnabled(host.getEdgeMode() == 1);

			freeRotateBox.setChecked(host.getBoolPref("lockLayout", true));
			freeRotateBox
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
						public void onCheckedChanged(CompoundButton cb,
													 boolean checked) {
							host.putBoolPref("lockLayout", cb.isChecked());
							host.setManualRotation(0);
							refreshOptions();
						}
					});

			host.setManualRotation(0);
			for (final int id : rotateButtons) {
				extraLayout.findViewById(id).setOnClickListener(rotateListener);
			}

			final ArrayAdapter<String> adapter = new ArrayAdapter<String>(
					host.getContext(), android.R.layout.simple_spinner_item,
					labels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

			spinner.setAdapter(adapter);
			spinner.setOnItemSelectedListener(spinnerListener);

			refreshOptions();
		}

		public void refreshOptions() {
			final boolean snapEnabled = host.getBoolPref("snapToSize", false)
					&& (host.getEdgeMode() == 1);
			final boolean lockLayout = host.getBoolPref("lockLayout", true);

			extraLayout.setVisibility(View.VISIBLE);
			extraLayout.findViewById(R.id.action_custom_enhance_options).setVisibility(
					(snapEnabled ? View.VISIBLE : View.GONE));

			// suggest paper sizes only when snapping in perspective mode
			if (host.getEdgeMode() == 1 && snapEnabled) {
				layouts = PaperSize.suggestPaper(host.getCapturePoints(), !lockLayout);
			} else {
				// Without snapping there is a single layout built from the corner sizes, flagged
				// as selected so that defaultIndex resolves to 0.
				layouts = new PaperSize[]{new PaperSize(0,
						sizes[0], sizes[1])};
				layouts[0].selected = true;
			}

			// If several layouts are flagged, the last one wins.
			for (int i = 0; i < layouts.length; ++i) {
				if (layouts[i].selected) {
					defaultIndex = i;
				}
			}

			// Without snapping the layouts array is the single fallback entry, so index 0 is the
			// only valid choice.
			if (snapEnabled) {
				selected = defaultIndex;
				spinner.setSelection(defaultIndex);
				applyChanges();
			} else {
				selected = 0;
				applyChanges();
			}
		}

		/**
		 * Changes only the transform; the bitmap keeps the size it got from defaultLayout when it
		 * was built.
		 */
		void applyChanges() {
			updateTransform();
			invalidate();
		}

		PaperSize currentLayout() {
			return layouts[selected];
		}

		PaperSize defaultLayout() {
			return layouts[defaultIndex];
		}

		float[] getSizes() {
			return sizes;
		}
	}

	private class EnhanceToolsController {
		final private OnClickListener buttonListener = new OnClickListener() {
			public void onClick(View v) {
				// select resets the mode's parameters when the button pressed is already the
				// active one.
				final int buttonIndex = EnhanceTools.enhanceButtonIds.indexOf(v.getId());
				select(buttonIndex);
				host.setColorMode(EnhanceTools.modeNames[selectedIndex]);
			}
		};

		final private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
										  boolean fromUser) {
				if (fromUser) {
					// Rows of toolParamIds are modes and columns are slider rows; each entry is
					// the parameter's string id, or -1 for an empty row.
					final int id = EnhanceTools.toolParamIds[selectedIndex][EnhanceTools.sliderIndex(seekBar)];
					// Progress is scaled by defaultScale/100; for example, progress 50 with a
					// scale of 2 stores 1.0.
					values.put(id, EnhanceTools.defaultScale(id) * progress / 100);
					host.updateAdjustments(selectedIndex,
							values.get(R.string.contrast),
							values.get(R.string.brightness),
							values.get(R.string.threshold));
					invalidate();
				}
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			// Preferences are written only when the user lets go of a slider, not on every change.
			public void onStopTrackingTouch(SeekBar seekBar) {
				for (int i : EnhanceTools.paramIds) {
					host.putFloatPref(EnhanceTools.paramName(i), values.get(i));
				}
			}
		};

		Map<Integer, Float> values = new HashMap<Integer, Float>();
		int selectedIndex;

		/**
		 * Values default to 1. selectedIndex starts at -1 so that the first select is never taken
		 * as a reselect, which would reset the parameters just loaded.
		 */
		void init() {
			for (int i : EnhanceTools.paramIds) {
				values.put(i, host.getFloatPref(EnhanceTools.paramName(i), 1f));
			}

			for (int id : EnhanceTools.enhanceButtonIds) {
				((ToggleButton) overlayLayout.findViewById(id))
						.setOnClickListener(buttonListener);
			}

			selectedIndex = -1;
			select(EnhanceTools.modeIndex(host.getStringPref(
					"colorMode", "BLEACHEDCOLOR")));

			((ImageButton) overlayLayout
					.findViewById(R.id.actionbar_enhance_tools_tune))
					.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							toggleGroups();
						}
					});
		}

		void select(int index) {
			// selecting the active mode again resets its parameters
			if (index == selectedIndex) {
				for (int id : EnhanceTools.toolParamIds[index]) {
					if (id != -1) {
						values.put(id, 1f);
						host.putFloatPref(EnhanceTools.paramName(id), 1f);
					}
				}
			}

			selectedIndex = index;
			((TextView) overlayLayout
					.findViewById(R.id.actionbar_enhance_tools_header))
					.setText(EnhanceTools.modeLabels[index]);

			// Toggles only the buttons whose checked state is wrong, leaving just the chosen mode
			// checked.
			for (int i = 0; i < EnhanceTools.modeNames.length; ++i) {
				final ToggleButton b = (ToggleButton) overlayLayout.findViewById(EnhanceTools.enhanceButtonIds.get(i));
				if ((i == index) != b.isChecked()) {
					b.toggle();
				}
			}

			host.updateAdjustments(selectedIndex,
					values.get(R.string.contrast),
					values.get(R.string.brightness),
					values.get(R.string.threshold));

			// In each slider row, child 0 is the label and child 1 the seek bar; rows for -1 ids
			// become INVISIBLE, so they keep their space.
			for (int i = 0; i < EnhanceTools.sliderIds.size(); ++i) {
				final int id = EnhanceTools.toolParamIds[index][i];
				final ViewGroup vg = (ViewGroup) overlayLayout
						.findViewById(EnhanceTools.sliderIds.get(i));
				final SeekBar sb = (SeekBar) vg.getChildAt(1);
				final TextView tv = (TextView) vg.getChildAt(0);
				if (id == -1) {
					tv.setVisibility(View.INVISIBLE);
					sb.setVisibility(View.INVISIBLE);
				} else {
					tv.setText(getResources().getString(id));
					tv.setVisibility(View.VISIBLE);
					sb.setVisibility(View.VISIBLE);
					sb.setOnSeekBarChangeListener(seekListener);
					// Inverse of the slider mapping: a value of 1 with a scale of 2 gives progress
					// 50.
					sb.setProgress((int) (100 * values.get(id) / EnhanceTools.defaultScale(id)));
				}
			}

			invalidate();
		}

		/**
		 * Shows or hides every slider row, each flipping between VISIBLE and GONE on its own.
		 */
		void toggleGroups() {
			for (int id : EnhanceTools.sliderIds) {
				final ViewGroup g = (ViewGroup) overlayLayout.findViewById(id);
				g.setVisibility((g.getVisibility() == View.VISIBLE ? View.GONE
						: View.VISIBLE));
			}
		}
	}

	private class RotationState {
		Matrix baseMatrix;
		Matrix targetMatrix;
		float targetAngle = 0;
		float currentAngle;

		void setTarget(float target) {
			// The int cast drops fractions before the angle is normalised.
			targetAngle = normalizeAngle((int) target);
		}

		void setCurrent(float current) {
			currentAngle = normalizeAngle((int) current);
		}

		boolean hasTarget() {
			return targetMatrix != null;
		}

		boolean isInitialized() {
			return currentAngle != -1;
		}

		boolean matchesTarget(float target) {
			return sameAngle(target, targetAngle);
		}

		void setBaseMatrix(Matrix base) {
			if (baseMatrix == null) {
				baseMatrix = new Matrix();
			}
			baseMatrix.set(base);
		}

		boolean sameAngle(float a, float b) {
			return normalizeAngle((int) a) == normalizeAngle((int) b);
		}

		/**
		 * For example, -90 becomes 270 and 450 becomes 90.
		 */
		int normalizeAngle(int a) {
			while (a < 0) {
				a += 360;
			}
			a %= 360;
			return a;
		}

		/**
		 * The four cases turn 0→270 into 360→270, 270→0 into 270→360, 180→0 into 180→360, and
		 * 270→90 into 270→450. The stored target may end above 359, but matchesTarget and
		 * setCurrent normalise it again.
		 */
		void prepareRotation() {
			// adjust the angles so the animation does not take the long way round
			if (currentAngle == 0 && targetAngle == 270) {
				currentAngle = 360;
			} else if (currentAngle == 270 && targetAngle == 0) {
				targetAngle = 360;
			} else if (currentAngle == 180 && targetAngle == 0) {
				targetAngle = 360;
			} else if (currentAngle == 270 && targetAngle == 90) {
				targetAngle = 450;
			}

			// Step 0 gives the base matrix plus translation, which is the old orientation that the
			// animation starts from.
			targetMatrix = rotateMatrix(currentAngle, targetAngle, baseMatrix,
					null, 0);
			updateClipPath(targetMatrix);
		}
	}

	PreviewView(EnhanceFragment host, int orientation, ScanUtils.ScanPaths scanPaths,
				FrameLayout outerView) {
		super(host.getContext());

		this.host = host;
		this.orientation = orientation;
		this.scanPaths = scanPaths;

		setFocusableInTouchMode(true);
		setSoundEffectsEnabled(true);

		final LayoutInflater inflater = LayoutInflater.from(this.host
				.getContext());

		screenWidth = scanPaths.screenWidth;
		screenHeight = scanPaths.screenHeight;

		greenPaint = new Paint();
		greenPaint.setColor(Color.GREEN);
		greenPaint.setStrokeWidth(2 * scanPaths.density);
		greenPaint.setStyle(Paint.Style.STROKE);

		orangePaint = new Paint();
		orangePaint.setColor(Color.argb(255, 255, 160, 0));
		orangePaint.setStrokeWidth(3 * scanPaths.density);
		orangePaint.setStyle(Paint.Style.STROKE);

		shadePaint = new Paint();
		shadePaint.setColor(Color.argb(96, 255, 255, 255));
		shadePaint.setStrokeWidth(0);
		shadePaint.setStyle(Paint.Style.FILL);

		setLayoutParams(layoutParams);

		overlayLayout = (LinearLayout) outerView
				.findViewById(R.id.overlay);
		final FrameLayout seethrough = (FrameLayout) outerView
				.findViewById(R.id.seethrough);
		// Clears the container so that this view is its only child.
		seethrough.removeAllViews();
		seethrough.addView(this);
		enhanceToolsLayout = (LinearLayout) overlayLayout
				.findViewById(R.id.action_custom_enhance_tools);
		previewFlowLayout = (LinearLayout) inflater
				.inflate(R.layout.action_custom_preview_flow, null);

		toolsButton = (ImageButton) enhanceToolsLayout.findViewById(R.id.actionbar_enhance_tools_tools);
		toolsButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				PreviewView.this.host.toggleTools();
			}
		});

		extraLayout = (LinearLayout) overlayLayout
				.findViewById(R.id.action_custom_enhance_extra);

		colorTools.init();
		extraOptions.setup();

		fitMatrix = new Matrix();
		// State 0 makes the first onDraw build the preview, by which time getWidth and getHeight
		// hold the laid-out size.
		state = 0;
	}

	/**
	 * Needs previewBitmap set: the result is base, then a rotation about the bitmap centre, then
	 * the centring translation.
	 */
	Matrix rotateMatrix(float a, float b, Matrix base, Matrix dst, int step) {
		if (dst == null) {
			dst = new Matrix();
		}

		final int w = previewBitmap.getWidth(), h = previewBitmap.getHeight();
		dst.set(base);
		dst.postRotate(step * (b - a) / 10f, w / 2, h / 2);
		dst.postTranslate(translateX, translateY);

		return dst;
	}

	/**
	 * Releases the memory allocated to the bitmap associated with this view.
	 */
	public void recycle() {
		// State 2 stops onDraw from drawing or rebuilding.
		state = 2;
		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		System.gc();
	}

	public void drawBadge(Canvas canvas) {
		if (ScanUtils.isDebug()) {
			final ImageSource imageSource = host.getImageSource();
			if ((imageSource != null) && (imageSource.getBitmap() != null)) {
				if (badgeMatrix == null) {
					badgeMatrix = new Matrix();
					// preScale applies before the translation, so the badge is doubled in size and
					// then placed at 500,75.
					badgeMatrix.postTranslate(500, 75);
					badgeMatrix.preScale(2, 2);
				}
				canvas.drawBitmap(imageSource.getBitmap(), badgeMatrix,
						imageSource.getPaint(0));
			}
		}
	}

	/**
	 * Joins the mapped corners in order into a closed polygon that matches where the bitmap lands.
	 */
	void updateClipPath(Matrix matrix) {
		if (mappedPoints == null) {
			mappedPoints = new float[cornerPoints.length];
		}

		matrix.mapPoints(mappedPoints, cornerPoints);

		clipPath.reset();
		for (int i = 0; i < mappedPoints.length; i += 2) {
			if (i == 0) {
				clipPath.moveTo(mappedPoints[i], mappedPoints[i + 1]);
			} else {
				clipPath.lineTo(mappedPoints[i], mappedPoints[i + 1]);
			}
		}
		clipPath.close();
	}

	/**
	 * Builds the preview bitmap and the transforms used to draw it.
	 */
	public void rebuildPreview() {
		final float viewWidth = getWidth(), viewHeight = getHeight();

		polyToPolyMatrix = new Matrix();

		PaperSize layout = extraOptions.defaultLayout();
		float s = layout.getRatio();
		// For example, a 1080x1920 view gives 810; with ratio 0.7 the bitmap is 810 tall and 567
		// wide, and with ratio 1.4 it is 810 wide and 578.57 tall, truncated to 578 for the
		// bitmap.
		final float shortSide = viewWidth < viewHeight ? viewWidth : viewHeight;
		if (s < 1) {
			scaledHeight = (int) (shortSide * .75f);
			scaledWidth = scaledHeight * s;
		} else {
			scaledWidth = (int) (shortSide * .75f);
			scaledHeight = scaledWidth / s;
		}

		cornerPoints = new float[]{0, 0, scaledWidth, 0, scaledWidth,
				scaledHeight, 0, scaledHeight};

		if (previewBitmap != null) {
			previewBitmap.recycle();
			previewBitmap = null;
		}
		System.gc();

		try {
			previewBitmap = Bitmap.createBitmap((int) scaledWidth,
					(int) scaledHeight, Bitmap.Config.RGB_565);
		} catch (final Exception | OutOfMemoryError e) {
			if (previewBitmap != null) {
				previewBitmap.recycle();
				previewBitmap = null;
			}
			System.gc();
		}

		// State 2 keeps onDraw from retrying the allocation on every frame.
		if (previewBitmap == null) {
			state = 2;
			host.showLowMemoryError();
			return;
		}

		// Maps the capture points onto the corners, using half the array length as the point
		// count.
		polyToPolyMatrix.setPolyToPoly(host.getCapturePoints(), 0,
				cornerPoints, 0, (host.getCapturePoints().length >> 1));

		// Warps first, then sets the transform, and sets state 1 last so onDraw draws only a
		// complete preview.
		drawSource();
		updateTransform();
		state = 1;
	}

	void drawSource() {
		if (previewBitmap != null) {
			final Canvas canvas = new Canvas(previewBitmap);
			canvas.drawBitmap(host.getSourceBitmap(),
					polyToPolyMatrix, null);
			invalidate();
		}
	}

	void refresh() {
		// State 2 first means an onDraw during the rebuild does not start a second one; a
		// successful rebuild sets it to 1.
		state = 2;
		rebuildPreview();
		invalidate();
	}

	/**
	 * Recomputes the transform used to draw the preview and starts a rotation
	 * animation when the angle has changed.
	 */
	public void updateTransform() {
		if (fitMatrix == null) {
			fitMatrix = new Matrix();
		}

		if ((previewBitmap == null) || (previewBitmap.getWidth() == 0)) {
			return;
		}

		final float px = previewBitmap.getWidth() * 0.5f, py = previewBitmap
				.getHeight() * .5f;

		// Centres the bitmap; for example, a 567-wide bitmap in a 1080-wide view gives an x offset
		// of 256.5.
		translateX = (getWidth() - previewBitmap.getWidth()) * .5f;
		translateY = (getHeight() - previewBitmap.getHeight()) * .5f;

		// scaleX is the square root of scaleXY and scaleY its inverse, so area is kept and the
		// aspect ratio is multiplied by scaleXY. For example, bitmap ratio 0.7 and target 1.4 give
		// scaleXY 2, scaleX 1.414 and scaleY 0.707.
		float scaleXY = scaledWidth / scaledHeight;
		final float targetXY = extraOptions.currentLayout().getRatio();
		final boolean landscapeCorners = (extraOptions.getSizes()[0]
				/ extraOptions.getSizes()[1] < 1),
				landscapePaper = targetXY <= 1;
		rotationDegrees = 0;
		if ((host.getEdgeMode() == 1)
				&& (landscapeCorners != landscapePaper)) {
			scaleXY = 1f / scaleXY / targetXY;
			if (!host.getBoolPref("lockLayout", true)) {
				rotationDegrees = 90;
			}
		} else {
			// Outside edge mode 1 the preview is not stretched.
			scaleXY = (host.getEdgeMode() == 1 ? targetXY
					/ scaleXY
					: 1);
		}

		// Captured before fitMatrix is reset, so the base holds the previous transform, the
		// starting point of any animation.
		rotation.setBaseMatrix(fitMatrix);
		final float targetRotation = host.getManualRotation()
				+ rotationDegrees;

		final float scaleX = (float) Math.sqrt(scaleXY), scaleY = 1 / scaleX;
		fitMatrix.reset();
		fitMatrix.setScale(scaleX, scaleY, px, py);
		fitMatrix.postRotate(targetRotation, px, py);

		drawMatrix.set(fitMatrix);
		drawMatrix.postTranslate(translateX, translateY);

		updateClipPath(drawMatrix);

		// While an animation is running, a new angle changes only drawMatrix; no second animation
		// starts.
		if (!rotation.matchesTarget(targetRotation)) {
			if (!rotation.hasTarget()) {
				rotation.setCurrent(rotation.targetAngle);
				rotation.setTarget(targetRotation);
				if (rotation.isInitialized()) {
					rotation.prepareRotation();
					(new RotationAnimator()).start();
				}
			}
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (state == 0) {
			rebuildPreview();
		}

		final EdgeDetector.ColorPass channelFilter = host.getAdjustments();

		if (state == 1) {
			if ((previewBitmap != null) && !previewBitmap.isRecycled()
					&& (fitMatrix != null)) {
				// In mode 1 the clip polygon is filled under the bitmap with the filter's fill
				// paint.
				if (channelFilter.mode == 1) {
					canvas.drawPath(clipPath, channelFilter.fillPaint);
				}
				if (rotation.hasTarget()) {
					canvas.drawBitmap(previewBitmap, rotation.targetMatrix,
							channelFilter.paint);
				} else {
					canvas.drawBitmap(previewBitmap, drawMatrix,
							channelFilter.paint);
				}

				drawBadge(canvas);
			}
		}
	}
}
