package net.zenvalin.android.client.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed (pinch, double tap) and panned (drag, fling). The
 * picture is drawn through matrix; currentZoom is the zoom relative to the picture fitted into the
 * view. The gestures are handled by TouchEventListener, ScaleListener and TouchGestureListener,
 * the animations by ZoomAnimation and FlingAnimation.
 */
public class TouchImageView extends ImageView {

    /** A pinch may go this far beyond the zoom bounds before it springs back. */
    private static final float SUPER_MIN_MULTIPLIER = 0.75f;
    private static final float SUPER_MAX_MULTIPLIER = 1.25f;

    Matrix matrix;
    float[] matrixValues;
    TouchState state = TouchState.NONE;
    float currentZoom = 1f;
    float minScale = 1f;
    float maxScale = 3f;
    int viewWidth = 0;
    int viewHeight = 0;
    /** the size of the picture at zoom 1 */
    private float fittedWidth = 0f;
    private float fittedHeight = 0f;
    /** set by setScaleType, possibly from the super constructor; null means FIT_CENTER */
    private ScaleType fitType;

    FlingAnimation fling = null;
    GestureDetector.OnDoubleTapListener doubleTapListener = null;
    OnTouchListener userTouchListener = null;
    OnChangeListener changeListener = null;
    ScaleGestureDetector scaleDetector;
    GestureDetector gestureDetector;
    Context context;

    public TouchImageView(Context context) {
        super(context);
        setup(context);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(context);
    }

    public TouchImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setup(context);
    }

    private void setup(Context context) {
        this.context = context;
        super.setClickable(true);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener(this));
        gestureDetector = new GestureDetector(context, new TouchGestureListener(this));
        matrix = new Matrix();
        matrixValues = new float[9];
        currentZoom = 1f;
        super.setScaleType(ScaleType.MATRIX);
        setImageMatrix(matrix);
        setState(TouchState.NONE);
        super.setOnTouchListener(new TouchEventListener(this));
    }

    void setState(TouchState state) {
        this.state = state;
    }

    /** A listener of its own runs after the zoom and pan handling. */
    @Override
    public void setOnTouchListener(OnTouchListener listener) {
        userTouchListener = listener;
    }

    public void setOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        doubleTapListener = listener;
    }

    public void setOnChangeListener(OnChangeListener listener) {
        changeListener = listener;
    }

    /**
     * The picture is always drawn through the zoom matrix. CENTER shows it at its own size (or
     * smaller, to fit), any other type fits it into the view.
     */
    @Override
    public void setScaleType(ScaleType type) {
        if (type == ScaleType.MATRIX) {
            super.setScaleType(ScaleType.MATRIX);
            return;
        }
        fitType = type;
        if (matrix != null) {
            resetZoom();
        }
    }

    @Override
    public ScaleType getScaleType() {
        return (fitType != null) ? fitType : ScaleType.FIT_CENTER;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        resetZoom();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        resetZoom();
    }

    @Override
    public void setImageURI(Uri uri) {
        super.setImageURI(uri);
        resetZoom();
    }

    /** Back to zoom 1 with the picture fitted, e.g. for a new picture. */
    private void resetZoom() {
        if (matrix == null) {
            // still inside the super constructor
            return;
        }
        if (fling != null) {
            fling.cancel();
        }
        currentZoom = 1f;
        fitImageToView();
    }

    /** Releases the picture: the view shows nothing and its bitmap is freed. */
    public void recycle() {
        Drawable drawable = getDrawable();
        super.setImageDrawable(null);
        if (drawable instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
        currentZoom = 1f;
        fittedWidth = 0f;
        fittedHeight = 0f;
        if (matrix != null) {
            matrix.reset();
            setImageMatrix(matrix);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (width != viewWidth || height != viewHeight) {
            viewWidth = width;
            viewHeight = height;
            currentZoom = 1f;
            fitImageToView();
        }
    }

    /** Fits the picture into the view (see setScaleType) at zoom 1, centered. */
    private void fitImageToView() {
        Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float drawableWidth = drawable.getIntrinsicWidth();
        float drawableHeight = drawable.getIntrinsicHeight();
        float scale = Math.min(viewWidth / drawableWidth, viewHeight / drawableHeight);
        if (fitType == ScaleType.CENTER || fitType == ScaleType.CENTER_INSIDE) {
            scale = Math.min(1f, scale);
        }
        fittedWidth = drawableWidth * scale;
        fittedHeight = drawableHeight * scale;
        matrix.setScale(scale, scale);
        matrix.postTranslate((viewWidth - fittedWidth) / 2f, (viewHeight - fittedHeight) / 2f);
        setImageMatrix(matrix);
        if (changeListener != null) {
            changeListener.onMatrixChanged();
        }
    }

    float getImageWidth() {
        return fittedWidth * currentZoom;
    }

    float getImageHeight() {
        return fittedHeight * currentZoom;
    }

    /** Runs the next animation frame. */
    void compatPostOnAnimation(Runnable runnable) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            postOnAnimation(runnable);
        } else {
            postDelayed(runnable, 1000 / 60);
        }
    }

    /** A drag moves the picture only along an axis where it is larger than the view. */
    float getFixDragTrans(float delta, float viewSize, float contentSize) {
        return (contentSize <= viewSize) ? 0f : delta;
    }

    /** The move that brings a translation back into its allowed range. */
    private float getFixTrans(float trans, float viewSize, float contentSize) {
        float minTrans;
        float maxTrans;
        if (contentSize <= viewSize) {
            minTrans = 0f;
            maxTrans = viewSize - contentSize;
        } else {
            minTrans = viewSize - contentSize;
            maxTrans = 0f;
        }
        if (trans < minTrans) {
            return minTrans - trans;
        }
        if (trans > maxTrans) {
            return maxTrans - trans;
        }
        return 0f;
    }

    /** Keeps the picture from being moved out of the view. */
    void fixTrans() {
        matrix.getValues(matrixValues);
        float fixX = getFixTrans(matrixValues[Matrix.MTRANS_X], viewWidth, getImageWidth());
        float fixY = getFixTrans(matrixValues[Matrix.MTRANS_Y], viewHeight, getImageHeight());
        if (fixX != 0f || fixY != 0f) {
            matrix.postTranslate(fixX, fixY);
        }
    }

    /** fixTrans, and a picture smaller than the view is centered on that axis. */
    void fixScaleTrans() {
        fixTrans();
        matrix.getValues(matrixValues);
        if (getImageWidth() < viewWidth) {
            matrixValues[Matrix.MTRANS_X] = (viewWidth - getImageWidth()) / 2f;
        }
        if (getImageHeight() < viewHeight) {
            matrixValues[Matrix.MTRANS_Y] = (viewHeight - getImageHeight()) / 2f;
        }
        matrix.setValues(matrixValues);
    }

    /**
     * Multiplies the zoom by deltaScale around the focus, keeping it within the bounds (a little
     * beyond them with stretch, for a pinch that springs back).
     */
    void scaleImage(double deltaScale, float focusX, float focusY, boolean stretch) {
        float lowerScale = stretch ? SUPER_MIN_MULTIPLIER * minScale : minScale;
        float upperScale = stretch ? SUPER_MAX_MULTIPLIER * maxScale : maxScale;
        float origScale = currentZoom;
        currentZoom *= deltaScale;
        if (currentZoom > upperScale) {
            currentZoom = upperScale;
            deltaScale = upperScale / origScale;
        } else if (currentZoom < lowerScale) {
            currentZoom = lowerScale;
            deltaScale = lowerScale / origScale;
        }
        matrix.postScale((float) deltaScale, (float) deltaScale, focusX, focusY);
        fixScaleTrans();
    }

    /** A point of the view in the coordinates of the picture, optionally clipped to it. */
    PointF transformCoordTouchToBitmap(float x, float y, boolean clipToBitmap) {
        matrix.getValues(matrixValues);
        Drawable drawable = getDrawable();
        float origWidth = (drawable != null) ? drawable.getIntrinsicWidth() : 0f;
        float origHeight = (drawable != null) ? drawable.getIntrinsicHeight() : 0f;
        float imageWidth = getImageWidth();
        float imageHeight = getImageHeight();
        float finalX = (imageWidth > 0f) ? ((x - matrixValues[Matrix.MTRANS_X]) * origWidth) / imageWidth : 0f;
        float finalY = (imageHeight > 0f) ? ((y - matrixValues[Matrix.MTRANS_Y]) * origHeight) / imageHeight : 0f;
        if (clipToBitmap) {
            finalX = Math.min(Math.max(finalX, 0f), origWidth);
            finalY = Math.min(Math.max(finalY, 0f), origHeight);
        }
        return new PointF(finalX, finalY);
    }

    /** A point of the picture in the coordinates of the view. */
    PointF transformCoordBitmapToTouch(float bx, float by) {
        matrix.getValues(matrixValues);
        Drawable drawable = getDrawable();
        float origWidth = (drawable != null) ? drawable.getIntrinsicWidth() : 0f;
        float origHeight = (drawable != null) ? drawable.getIntrinsicHeight() : 0f;
        float px = (origWidth > 0f) ? bx / origWidth : 0f;
        float py = (origHeight > 0f) ? by / origHeight : 0f;
        return new PointF(matrixValues[Matrix.MTRANS_X] + getImageWidth() * px,
                matrixValues[Matrix.MTRANS_Y] + getImageHeight() * py);
    }

    /**
     * Whether the picture can still move for a horizontal scroll by direction (negative: towards
     * its left edge, positive: towards its right edge), so that a pager leaves the drag to it.
     */
    public boolean canPanHorizontally(int direction) {
        matrix.getValues(matrixValues);
        float x = matrixValues[Matrix.MTRANS_X];
        if (getImageWidth() < viewWidth) {
            return false;
        }
        if (x >= -1f && direction < 0) {
            return false;
        }
        if (Math.abs(x) + viewWidth + 1f >= getImageWidth() && direction > 0) {
            return false;
        }
        return true;
    }
}
