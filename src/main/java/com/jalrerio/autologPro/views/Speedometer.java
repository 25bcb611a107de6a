/*
 * Draws an RPM dial as a square custom View: a grey 270 degree track, coloured bands over it, a
 * red needle and the rounded value as text. addColoredRange and setSpeed only change state and
 * call invalidate. onDraw works out all the geometry again from the current size on every pass, so
 * resizing needs no extra step.
 */
package com.jalrerio.autologPro.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * RPM gauge: a 270 degree dial from 0 to MAX_RPM with coloured ranges, a needle and the value.
 */
public class Speedometer extends View {

	private static final double MAX_RPM = 8000;
	private static final float START_ANGLE = 135;
	private static final float SWEEP = 270;

	/**
	 * Each entry is {begin, end, colour}; the colour is kept as a double and cast back to int when
	 * drawn.
	 */
	private final List<double[]> ranges = new ArrayList<double[]>();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF dial = new RectF();
	private double speed = 0;
	private ValueAnimator animator;

	public Speedometer(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Adds a coloured band to the dial; adding the same band again changes nothing. A colour
	 * without alpha (such as the 4 the health check passes) is drawn in the app's green.
	 */
	public void addColoredRange(double begin, double end, int color) {
		if (Color.alpha(color) == 0)
			color = Color.rgb(0x3a, 0x96, 0x1c);
		for (double[] range : ranges)
			if (range[0] == begin && range[1] == end && range[2] == color)
				return;
		ranges.add(new double[] { begin, end, color });
		invalidate();
	}

	/**
	 * Moves the needle to value, clamped to 0..MAX_RPM.
	 */
	public void setSpeed(double value, boolean animate) {
		// Clamping keeps the needle on the dial: 9000 becomes 8000 and -50 becomes 0.
		double target = Math.max(0, Math.min(MAX_RPM, value));
		// Cancelling first stops an older animation from overwriting speed after this call.
		if (animator != null)
			animator.cancel();
		if (!animate) {
			speed = target;
			invalidate();
			return;
		}
		// The animation starts from wherever the needle is now, even partway through an earlier
		// move, and reaches the target in 300 ms.
		animator = ValueAnimator.ofFloat((float) speed, (float) target);
		animator.setDuration(300);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				speed = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int preferred = (int) (200 * getResources().getDisplayMetrics().density);
		// The view takes the smaller of the two resolved sides, so the dial is always square; with
		// no constraint it is 200 dp.
		int size = Math.min(resolveSize(preferred, widthMeasureSpec), resolveSize(preferred, heightMeasureSpec));
		setMeasuredDimension(size, size);
	}

	private float angle(double rpm) {
		// Canvas angles run clockwise from 3 o'clock, so 0 RPM is at 135 degrees (lower left),
		// 4000 at 270 (top) and 8000 at 405 (lower right).
		return START_ANGLE + (float) (rpm / MAX_RPM) * SWEEP;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float size = Math.min(getWidth(), getHeight());
		float stroke = size / 12;
		// One stroke width is left as margin so the thick arc stays inside the view: a 240 px view
		// gives stroke 20 and radius 100.
		float cx = getWidth() / 2f, cy = getHeight() / 2f, radius = size / 2 - stroke;
		dial.set(cx - radius, cy - radius, cx + radius, cy + radius);

		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(stroke);
		paint.setColor(Color.LTGRAY);
		canvas.drawArc(dial, START_ANGLE, SWEEP, false, paint);
		for (double[] range : ranges) {
			paint.setColor((int) range[2]);
			float from = angle(Math.max(0, range[0]));
			// Band ends are clamped to 0..MAX_RPM, and the sweep is the end angle minus the start
			// angle.
			canvas.drawArc(dial, from, angle(Math.min(MAX_RPM, range[1])) - from, false, paint);
		}

		double needle = Math.toRadians(angle(speed));
		paint.setColor(Color.RED);
		paint.setStrokeWidth(stroke / 3);
		// The needle runs from the centre out to the arc's centre line, at the same clockwise
		// angle converted to radians.
		canvas.drawLine(cx, cy, cx + (float) (Math.cos(needle) * radius), cy + (float) (Math.sin(needle) * radius), paint);

		paint.setStyle(Paint.Style.FILL);
		paint.setColor(Color.DKGRAY);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(size / 8);
		canvas.drawText(Math.round(speed) + " RPM", cx, cy + radius * 0.7f, paint);
	}
}
