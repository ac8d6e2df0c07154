// Stand-in for the RongCloud IM kit's SideBar: a vertical A-Z,# index; touching a letter reports it and
// shows it in the given text view.
package io.rong.imkit.mention;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

/**
 * Draws the 27 symbols over equal slots in fixed 12sp gray text. Any touch but up or cancel maps
 * its y to a slot, clamped to 0–26: y 100 on a 270 px bar gives slot 10, which is "K".
 */
public class SideBar extends View {
    public interface OnTouchingLetterChangedListener {
        void onTouchingLetterChanged(String s);
    }

    private static final String[] LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ#".split("");
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnTouchingLetterChangedListener listener;
    private TextView textView;

    public SideBar(Context context) { this(context, null); }

    public SideBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.GRAY);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(12 * getResources().getDisplayMetrics().scaledDensity);
    }

    public void setTextView(TextView textView) { this.textView = textView; }
    public void setOnTouchingLetterChangedListener(OnTouchingLetterChangedListener listener) { this.listener = listener; }

    @Override
    protected void onDraw(Canvas canvas) {
        float slot = (float) getHeight() / LETTERS.length;
        for (int i = 0; i < LETTERS.length; i++) canvas.drawText(LETTERS[i], getWidth() / 2f, slot * (i + 1) - slot / 4, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (textView != null) textView.setVisibility(INVISIBLE);
            return true;
        }
        int i = Math.max(0, Math.min(LETTERS.length - 1, (int) (event.getY() / getHeight() * LETTERS.length)));
        if (listener != null) listener.onTouchingLetterChanged(LETTERS[i]);
        if (textView != null) {
            textView.setText(LETTERS[i]);
            textView.setVisibility(VISIBLE);
        }
        return true;
    }
}
