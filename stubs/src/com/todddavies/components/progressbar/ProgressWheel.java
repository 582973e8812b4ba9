// Stand-in for the progress wheel library: a ring with a progress arc (0-360) and centred text,
// which turns on its own while spinning.
package com.todddavies.components.progressbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class ProgressWheel extends View {
	private static final int SPIN_STEP = 10;
	private static final int SPIN_ARC = 90;
	private static final long FRAME_DELAY = 30;

	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF bounds = new RectF();
	private int progress;
	private boolean spinning;
	private String text = "";

	private final Runnable spinner = new Runnable() {
		@Override
		public void run() {
			if (!spinning) return;
			progress = (progress + SPIN_STEP) % 360;
			invalidate();
			postDelayed(this, FRAME_DELAY);
		}
	};

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setColor(Color.parseColor("#d0d0d0"));
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setColor(Color.parseColor("#216ec8"));
		textPaint.setColor(Color.parseColor("#202020"));
		textPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void spin() {
		spinning = true;
		removeCallbacks(spinner);
		post(spinner);
	}

	public void stopSpinning() {
		spinning = false;
		removeCallbacks(spinner);
		progress = 0;
		invalidate();
	}

	public boolean isSpinning() {
		return spinning;
	}

	public void setProgress(int progress) {
		spinning = false;
		removeCallbacks(spinner);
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
			canvas.drawArc(bounds, progress - 90, SPIN_ARC, false, barPaint);
		} else {
			canvas.drawArc(bounds, -90, progress, false, barPaint);
		}
		canvas.drawText(text, getWidth() / 2f, (getHeight() - textPaint.ascent() - textPaint.descent()) / 2f, textPaint);
	}
}
