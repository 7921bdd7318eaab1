/*
 * Builder.create returns the one button the Builder made, and each with-call before it sets its
 * paint colour, drawable, gravity, or size and margins converted from dp to pixels. The first
 * showFloatingActionButton turns those values into FrameLayout layout parameters and adds the view
 * to the activity's content frame. Later calls only switch visibility. removeFromView detaches the
 * view and leaves its visibility as it is.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * A round button of one colour with a drawable centred on it, laid over the activity's content
 * frame. It starts hidden and unattached; showFloatingActionButton attaches it when it has no
 * parent.
 */
class FloatingActionButton extends View
{
    private final Activity _activity;
    private final Paint _paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Drawable _drawable = null;
    /**
     * Gravity and size stay 0 unless the Builder sets them, and a size of 0 gives the view zero
     * width and height.
     */
    private int _gravity;
    private int _size;
    /**
     * Pixel margins in left, top, right, bottom order, all zero until withMargins replaces the
     * array.
     */
    private int[] _margins = new int[4];

    private FloatingActionButton(Activity activity)
    {
        super(activity);
        _activity = activity;
        setVisibility(GONE);
    }

    public boolean isHidden()
    {
        // Both GONE and INVISIBLE count as hidden.
        return getVisibility() != VISIBLE;
    }

    public void showFloatingActionButton()
    {
        // Layout parameters are read only when the view is attached, so size, gravity or margins
        // changed afterwards apply only after removeFromView and another show.
        if (getParent() == null)
        {
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(_size, _size, _gravity);
            params.setMargins(_margins[0], _margins[1], _margins[2], _margins[3]);
            ((ViewGroup) _activity.findViewById(android.R.id.content)).addView(this, params);
        }
        // Visibility is set on every call, so showing a button that is attached but hidden just
        // makes it visible again.
        setVisibility(VISIBLE);
    }

    public void hideFloatingActionButton()
    {
        setVisibility(GONE);
    }

    public void removeFromView()
    {
        if (getParent() != null)
        {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // The circle fits the shorter side. A 56 by 40 view gets a radius of 20, centred at (28,
        // 20).
        float radius = Math.min(getWidth(), getHeight()) / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius, _paint);

        if (_drawable != null)
        {
            // A drawable larger than the view is drawn at the view's size rather than overflowing
            // it.
            int width = Math.min(_drawable.getIntrinsicWidth(), getWidth());
            int height = Math.min(_drawable.getIntrinsicHeight(), getHeight());
            // Centring: in a 56-pixel-wide view, a 24-pixel drawable starts at (56 - 24) / 2 = 16.
            int left = (getWidth() - width) / 2;
            int top = (getHeight() - height) / 2;
            _drawable.setBounds(left, top, left + width, top + height);
            _drawable.draw(canvas);
        }
    }

    private int _dpToPx(int dp)
    {
        // Rounds to the nearest pixel. At density 2.75, 56 dp gives 154 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Sizes and margins are given in dp.
     */
    static class Builder
    {
        private final FloatingActionButton _button;

        Builder(Activity activity)
        {
            _button = new FloatingActionButton(activity);
        }

        Builder withDrawable(Drawable drawable)
        {
            _button._drawable = drawable;
            return this;
        }

        Builder withButtonColor(int color)
        {
            _button._paint.setColor(color);
            return this;
        }

        Builder withGravity(int gravity)
        {
            _button._gravity = gravity;
            return this;
        }

        Builder withButtonSize(int size)
        {
            // Converted at call time with the activity's display density, so the stored size is
            // already in pixels.
            _button._size = _button._dpToPx(size);
            return this;
        }

        Builder withMargins(int left, int top, int right, int bottom)
        {
            _button._margins = new int[] { _button._dpToPx(left), _button._dpToPx(top), _button._dpToPx(right), _button._dpToPx(bottom) };
            return this;
        }

        FloatingActionButton create()
        {
            return _button;
        }
    }
}
