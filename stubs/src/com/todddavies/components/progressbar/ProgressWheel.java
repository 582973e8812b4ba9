// Stand-in for the progress wheel library: a ring with a progress arc (0-360) and centred text,
// which turns on its own while spinning.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
	private static final int SPIN_ARC = 90;
	/** Degrees a second while spinning. */
	private static final int SPIN_SPEED = 360;
	private static final long FRAME_DELAY = 50;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress;
	private boolean spinning;
	private String text = "";

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Colours are fixed here and attrs go only to View, whereas the library reads its own
		// styling attributes from them.
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.parseColor("#d0d0d0"));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(Color.parseColor("#216ec8"));
		textPaint.setColor(Color.parseColor("#202020"));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void spin() {
		spinning = true;
		invalidate();
	}

	public void stopSpinning() {
		spinning = false;
		progress = 0;
		invalidate();
	}

	public boolean isSpinning() {
		return spinning;
	}

	public void setProgress(int progress) {
		spinning = false;
		this.progress = progress;
		invalidate();
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float stroke = Math.max(2, Math.min(getWidth(), getHeight()) / 10f);
		rimPaint.setStrokeWidth(stroke);
		barPaint.setStrokeWidth(stroke);
		textPaint.setTextSize(Math.min(getWidth(), getHeight()) / 4f);
		bounds.set(stroke, stroke, getWidth() - stroke, getHeight() - stroke);
		canvas.drawArc(bounds, 0, 360, false, rimPaint);
		if (spinning) {
			// turns with the clock; the next frame is asked for only while the wheel is drawn
			canvas.drawArc(bounds, SystemClock.uptimeMillis() * SPIN_SPEED / 1000 % 360, SPIN_ARC, false, barPaint);
			postInvalidateDelayed(FRAME_DELAY);
		} else {
			canvas.drawArc(bounds, -90, progress, false, barPaint);
		}
		canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}
}
