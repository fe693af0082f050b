/*
 * Draws the network image clipped to the largest circle centred in the view. Each onDraw rebuilds
 * the circle from the current size, clips the canvas, lets NetworkImageView draw, then restores
 * the canvas.
 */
package com.android.volley.toolbox;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;

/**
 * Not part of Volley: the app's own NetworkImageView, drawn clipped to a circle.
 */
public class CircularNetworkImageView extends NetworkImageView {

    private final Path clipPath = new Path();

    public CircularNetworkImageView(Context context) {
        super(context);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircularNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The largest circle centred in the view
        clipPath.reset();
        // The radius is half the shorter side, so a 200 by 100 view gets centre (100, 50) and
        // radius 50, and the parts outside the circle are not drawn.
        clipPath.addCircle(getWidth() / 2f, getHeight() / 2f,
                Math.min(getWidth(), getHeight()) / 2f, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(clipPath);
        super.onDraw(canvas);
        canvas.restore();
    }
}
