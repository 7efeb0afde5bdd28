/*
 * Draws the index letters in a column centred vertically and maps a touch's y to one of them.
 * onDraw and onTouchEvent use the same slot arithmetic, so the two must change together. mChoose
 * keeps the highlighted index between events; it is reset on lift and whenever update replaces the
 * letters.
 */
package com.rentaren.view.sortlistview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Letter index at the side of a sorted list (A to Z and #, or the letters given to update).
 * Touching or sliding over a letter reports it and shows it large in the dialog TextView.
 */
public class SideBar extends View {

	public interface OnTouchingLetterChangedListener {
		void onTouchingLetterChanged(String s);
	}

	private static final String[] LETTERS = { "A", "B", "C", "D", "E", "F", "G", "H", "I", "J",
			"K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z", "#" };
	private static final int TEXT_COLOR = 0xFF666666;
	private static final int CHOSEN_COLOR = 0xFFFF6600;

	/**
	 * A copy, so later changes to the caller's list do not affect the bar.
	 */
	private List<String> mLetters = new ArrayList<String>(Arrays.asList(LETTERS));
	/**
	 * -1 means no letter is highlighted.
	 */
	private int mChoose = -1;
	private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private TextView mTextDialog;
	private OnTouchingLetterChangedListener mListener;

	public SideBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		mPaint.setTextAlign(Paint.Align.CENTER);
		mPaint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setTextView(TextView textDialog) {
		mTextDialog = textDialog;
	}

	public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) {
		mListener = listener;
	}

	/** Shows only these letters (those present in the list). */
	public void update(List<String> letters) {
		mLetters = new ArrayList<String>(letters);
		mChoose = -1;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// There are at least 13 slots (27 / 2 in integer division), so a short list is not
		// stretched. For example, height 650 with 5 letters gives a slot of 50, a block 250 tall,
		// and a top of 200.
		float slot = (float) getHeight() / Math.max(mLetters.size(), LETTERS.length / 2);
		float top = (getHeight() - slot * mLetters.size()) / 2;
		for (int i = 0; i < mLetters.size(); i++) {
			mPaint.setColor(i == mChoose ? CHOSEN_COLOR : TEXT_COLOR);
			mPaint.setFakeBoldText(i == mChoose);
			// Offsets the baseline by half of ascent plus descent to centre the glyph in its slot.
			float y = top + slot * i + slot / 2 - (mPaint.ascent() + mPaint.descent()) / 2;
			canvas.drawText(mLetters.get(i), getWidth() / 2f, y, mPaint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// With no letters the touch is not consumed.
		if (mLetters.isEmpty()) {
			return false;
		}
		float slot = (float) getHeight() / Math.max(mLetters.size(), LETTERS.length / 2);
		float top = (getHeight() - slot * mLetters.size()) / 2;
		int index = (int) ((event.getY() - top) / slot);
		// A y above the first slot or below the last is clamped, so dragging past either end keeps
		// the end letter chosen.
		index = Math.max(0, Math.min(mLetters.size() - 1, index));
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// On lift the highlight clears and the dialog hides. INVISIBLE keeps the dialog's
			// layout space.
			mChoose = -1;
			if (mTextDialog != null) {
				mTextDialog.setVisibility(View.INVISIBLE);
			}
			invalidate();
			break;
		default:
			// DOWN and MOVE both land here. A report goes out only when the slot changes, so
			// sliding within one letter fires once.
			if (index != mChoose) {
				mChoose = index;
				String letter = mLetters.get(index);
				if (mListener != null) {
					mListener.onTouchingLetterChanged(letter);
				}
				if (mTextDialog != null) {
					mTextDialog.setText(letter);
					mTextDialog.setVisibility(View.VISIBLE);
				}
				invalidate();
			}
			break;
		}
		return true;
	}
}
