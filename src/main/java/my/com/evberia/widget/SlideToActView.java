package my.com.evberia.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * A track with a thumb that the user drags from the start to the end to confirm an action, with
 * the android:text of the layout written on the track. Letting go at the end calls the listener
 * once and leaves the thumb there until resetSlider; letting go anywhere else moves it back to
 * the start. Written in Java so callers can use both onSlideCompleteListener and
 * setOnSlideCompleteListener.
 */
public class SlideToActView extends View {

    public interface OnSlideCompleteListener {
        void onSlideComplete(@NonNull SlideToActView view);
    }

    /**
     * Position of the thumb along the track: 0 at the start, 1 at the end.
     */
    public float mPositionPerc = 0f;

    private OnSlideCompleteListener onSlideCompleteListener;
    private boolean mFlagMoving = false;
    private boolean mCompleted = false;
    private float mLastX = 0f;
    private CharSequence mText = "";

    private final float mDensity;
    private final Paint mOuterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mInnerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mOuterRect = new RectF();
    private final RectF mInnerRect = new RectF();

    public SlideToActView(Context context) {
        this(context, null);
    }

    public SlideToActView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlideToActView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mDensity = context.getResources().getDisplayMetrics().density;
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.text});
            CharSequence text = a.getText(0);
            if (text != null) mText = text;
            a.recycle();
        }
        mOuterPaint.setColor(Color.parseColor("#1565C0"));
        mInnerPaint.setColor(Color.WHITE);
        mTextPaint.setColor(Color.WHITE);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(16 * context.getResources().getDisplayMetrics().scaledDensity);
    }

    public OnSlideCompleteListener getOnSlideCompleteListener() {
        return onSlideCompleteListener;
    }

    public void setOnSlideCompleteListener(OnSlideCompleteListener listener) {
        onSlideCompleteListener = listener;
    }

    /**
     * Moves the thumb back to the start, so the slider can be used again.
     */
    public void resetSlider() {
        mPositionPerc = 0f;
        mCompleted = false;
        mFlagMoving = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = resolveSize((int) (72 * mDensity), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    private float thumbSize() {
        return getHeight() - 2 * margin();
    }

    private float margin() {
        return 8 * mDensity;
    }

    /**
     * How far the thumb can travel, in pixels.
     */
    private float travel() {
        return Math.max(1f, getWidth() - 2 * margin() - thumbSize());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getHeight() / 2f;
        mOuterRect.set(0, 0, getWidth(), getHeight());
        canvas.drawRoundRect(mOuterRect, radius, radius, mOuterPaint);

        float textY = getHeight() / 2f - (mTextPaint.descent() + mTextPaint.ascent()) / 2f;
        mTextPaint.setAlpha((int) (255 * (1f - mPositionPerc)));
        canvas.drawText(mText.toString(), getWidth() / 2f, textY, mTextPaint);

        float left = margin() + mPositionPerc * travel();
        mInnerRect.set(left, margin(), left + thumbSize(), margin() + thumbSize());
        float innerRadius = thumbSize() / 2f;
        canvas.drawRoundRect(mInnerRect, innerRadius, innerRadius, mInnerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled() || mCompleted) return false;
        float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Only a touch on the thumb, or on the track before it, starts a slide.
                float thumbLeft = margin() + mPositionPerc * travel();
                if (x <= thumbLeft + thumbSize()) {
                    mFlagMoving = true;
                    mLastX = x;
                    if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mFlagMoving) {
                    float position = mPositionPerc + (x - mLastX) / travel();
                    mPositionPerc = Math.max(0f, Math.min(1f, position));
                    mLastX = x;
                    invalidate();
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mFlagMoving) {
                    mFlagMoving = false;
                    if (mPositionPerc >= 1f && event.getActionMasked() == MotionEvent.ACTION_UP) {
                        mCompleted = true;
                        invalidate();
                        if (onSlideCompleteListener != null) {
                            onSlideCompleteListener.onSlideComplete(this);
                        }
                    } else {
                        mPositionPerc = 0f;
                        invalidate();
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
