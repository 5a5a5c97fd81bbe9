/*
 * Lets the user choose a crop of a bitmap. The shown part of the bitmap (imageRect, in bitmap
 * pixels) is fitted into the view as fitRect, and a fixed-aspect frame (cropRect, in view pixels)
 * is drawn over it with the surroundings darkened. Gesture callbacks pan or zoom the image and
 * drag or resize the frame, and updateDisplayRect with keepCropInBounds keeps the frame inside
 * fitRect. mapScreenCropToImage and mapImageCropToScreen convert the frame between view and bitmap
 * pixels. When a touch ends, animateToFit hands a new image width to the animator so the frame
 * tends toward two thirds of the view width. A touch on the OK button starts a save to a file in
 * the app data directory.
 */
package com.elrilor.garrivan.settings;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.TransitionDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.garrivan.wallpaper.R;
import com.elrilor.garrivan.common.BubbleCache;
import com.elrilor.garrivan.common.FloatListener;
import com.elrilor.garrivan.common.TouchCallback;
import com.elrilor.garrivan.common.TouchTracker;

public class PictureCropView extends View implements TouchCallback {
    /**
     * Size of the bump drawn at the middle of each frame side. It is also the padding given to the
     * dark shape, and half of it moves the edge hit lines outward.
     */
    private static float cornerRadius = 20.0F;
    private BubbleCache animator;
    Bitmap bitmap;
    /**
     * The frame's width-to-height ratio is held at aspectRatio by the edge resizes.
     */
    RectF cropRect;
    private RectF defaultCropRect;
    /**
     * Smallest image width, in bitmap pixels, that animateToFit will ask for.
     */
    private int minImageWidth;
    /**
     * Smallest frame width or height, in view pixels, that an edge drag may leave. It stays 0
     * until onFinishInflate sets it to 75.
     */
    private int minFrameSize;
    /**
     * Where imageRect is drawn: the largest centred rectangle in the view with imageRect's aspect
     * ratio.
     */
    RectF fitRect;
    /**
     * cropRect expressed in bitmap pixels, filled by mapScreenCropToImage.
     */
    RectF mappedCropRect;
    TransitionDrawable okButtonDrawable;
    private float touchX;
    private float touchY;

    private Path frameOutline;
    private Path cropOutline;
    /**
     * The part of the frame that the current drag acts on, chosen when the drag starts.
     */
    private CropEdge touchZone;
    /**
     * Frame width divided by height.
     */
    private float aspectRatio;
    /**
     * panImage and setImageWidth keep this inside the bitmap.
     */
    private RectF imageRect;
    /**
     * Integer copy of imageRect, used as the drawBitmap source.
     */
    private Rect imageSrcRect;
    /**
     * Touch area for the OK button, larger than its drawn bounds.
     */
    private RectF okButtonRect;
    private Paint bitmapPaint;
    private Paint framePaint;
    private FloatListener widthListener;

    /**
     * All three constructors set the same defaults. animator, okButtonDrawable and minFrameSize
     * are set only in onFinishInflate, which onLayout and onDraw rely on.
     */
    public PictureCropView(Context context) {
        super(context);

        minImageWidth = 200;
        frameOutline = new Path();
        cropOutline = new Path();
        touchZone = CropEdge.none;
        aspectRatio = 1.5F;
        imageRect = new RectF();
        imageSrcRect = new Rect();
        fitRect = new RectF();
        cropRect = new RectF();
        defaultCropRect = new RectF();
        mappedCropRect = new RectF();
        okButtonRect = new RectF();
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        widthListener = new CropBoundsCorrector(this);
    }

    public PictureCropView(Context context, AttributeSet attrs) {
        super(context, attrs);

        minImageWidth = 200;
        frameOutline = new Path();
        cropOutline = new Path();
        touchZone = CropEdge.none;
        aspectRatio = 1.5F;
        imageRect = new RectF();
        imageSrcRect = new Rect();
        fitRect = new RectF();
        cropRect = new RectF();
        defaultCropRect = new RectF();
        mappedCropRect = new RectF();
        okButtonRect = new RectF();
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        widthListener = new CropBoundsCorrector(this);
    }

    public PictureCropView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        minImageWidth = 200;
        frameOutline = new Path();
        cropOutline = new Path();
        touchZone = CropEdge.none;
        aspectRatio = 1.5F;
        imageRect = new RectF();
        imageSrcRect = new Rect();
        fitRect = new RectF();
        cropRect = new RectF();
        defaultCropRect = new RectF();
        mappedCropRect = new RectF();
        okButtonRect = new RectF();
        framePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG | Paint.DITHER_FLAG);
        widthListener = new CropBoundsCorrector(this);
    }

    private void animateToFit() {
        if (bitmap != null) {
            // dw is how far the frame width is from the target of 66% of the view width. In a
            // 1000-pixel view the target is 660, and nothing happens unless the frame is narrower
            // than 560 or wider than 760.
            float dw = ((float) getWidth() * 0.66F) - cropRect.width();

            if (Math.abs(dw) > getWidth() * 0.1F) {
                // Refreshes mappedCropRect, whose width the next line needs.
                mapScreenCropToImage();
                // This equals imageRect.width() * cropRect.width() / target. For example, an image
                // width of 2000, a crop of 500 and a target of 660 give about 1515, then clamped
                // to [minImageWidth, bitmap width].
                float newWidth = mappedCropRect.width() * fitRect.width() / (dw + cropRect.width());
                if (newWidth > (float)bitmap.getWidth()) {
                    newWidth = bitmap.getWidth();
                }

                if (newWidth < (float)minImageWidth) {
                    newWidth = minImageWidth;
                }

                // dw now holds the change in image width, passed to the animator together with
                // widthListener.
                dw = newWidth - imageRect.width();

                // Skips the animation when the clamps leave the width unchanged.
                if (dw != 0.0F) {
                    animator.animate(imageRect.width(), dw, 300, false, widthListener);
                }
            }
        }
    }

    /**
     * dx and dy are in view pixels and are scaled to bitmap pixels by imageRect width over view
     * width. They are then cut so that imageRect never leaves the bitmap. With 2000 bitmap pixels
     * across a 1000-pixel view, a dx of -10 becomes -20, and is cut to -5 when imageRect.left is
     * 5. Only imageRect moves, so callers must refresh fitRect and redraw.
     */
    final void panImage(float dx, float dy) {
        if (bitmap != null) {
            float pixelsPerPoint = imageRect.width() / (float) getWidth();
            float dxScaled = pixelsPerPoint * dx;
            float dyScaled = dy * pixelsPerPoint;
            if (imageRect.left + dxScaled < 0.0F) {
                dxScaled = -imageRect.left;
            }

            if (imageRect.right + dxScaled > (float) bitmap.getWidth()) {
                dxScaled = bitmap.getWidth() - imageRect.right;
            }

            if (imageRect.top + dyScaled < 0.0F) {
                dyScaled = -imageRect.top;
            }

            if (imageRect.bottom + dyScaled > (float) bitmap.getHeight()) {
                dyScaled = bitmap.getHeight() - imageRect.bottom;
            }

            imageRect.offset(dxScaled, dyScaled);
        }

    }

    /**
     * Rebuilds path as the rectangle's outline with an outward bump at the middle of each side, 2
     * * cornerRadius wide and cornerRadius high. The bumps are drawn with quadratic curves whose
     * control points sit halfCorner outside. rewind clears the path but keeps its storage.
     */
    private void buildRoundedFrame(Path path, float left, float top, float right, float bottom) {
        path.rewind();
        // With the inverse fill type, a fill covers everything outside the outline, which onDraw
        // uses to darken the area around the frame.
        path.setFillType(Path.FillType.INVERSE_WINDING);
        float halfCorner = cornerRadius / 4.0F;
        float hcenter = (right - left) / 2.0F + left;
        float vcenter = (bottom - top) / 2.0F + top;
        path.moveTo(left, top);
        path.lineTo(hcenter - cornerRadius, top);
        path.quadTo(hcenter - halfCorner, top - halfCorner, hcenter, top - cornerRadius);
        path.quadTo(hcenter + halfCorner, top - halfCorner, hcenter + cornerRadius, top);
        path.lineTo(right, top);
        path.lineTo(right, vcenter - cornerRadius);
        path.quadTo(right + halfCorner, vcenter - halfCorner, right + cornerRadius, vcenter);
        path.quadTo(right + halfCorner, vcenter + halfCorner, right, vcenter + cornerRadius);
        path.lineTo(right, bottom);
        path.lineTo(hcenter + cornerRadius, bottom);
        path.quadTo(hcenter + halfCorner, bottom + halfCorner, hcenter, bottom + cornerRadius);
        path.quadTo(hcenter - halfCorner, bottom + halfCorner, hcenter - cornerRadius, bottom);
        path.lineTo(left, bottom);
        path.lineTo(left, vcenter + cornerRadius);
        path.quadTo(left - halfCorner, vcenter + halfCorner, left - cornerRadius, vcenter);
        path.quadTo(left - halfCorner, vcenter - halfCorner, left, vcenter - cornerRadius);
        path.close();
    }

    /**
     * Gives rect the new width by growing or shrinking both sides equally, then shifts it into
     * left..right, and the right bound wins when width is too large. For example, 100..300 set to
     * width 300 in 0..320 becomes 50..350, then 20..320.
     */
    private void clampHorizontal(RectF rect, float width, float left, float right) {
        float dw = (width - rect.width()) / 2.0F;
        rect.left -= dw;
        if (rect.left < left)
            rect.left = left;

        if (rect.left + width > right)
            rect.left = right - width;

        rect.right = rect.left + width;
    }

    /**
     * An edge counts as hit within 25 pixels of a line half a cornerRadius outside it. Each test
     * checks only one coordinate, so a touch anywhere level with the top line counts as top. With
     * top at 100, any y from 65 to 115 picks top. Priority runs top, left, right, bottom, then
     * inside the frame, else none.
     */
    private CropEdge getTouchZone(float x, float y) {
        return isNearEdge(y, cropRect.top - cornerRadius / 2.0F) ? CropEdge.top :
               isNearEdge(x, cropRect.left - cornerRadius / 2.0F) ? CropEdge.left :
               isNearEdge(x, cropRect.right + cornerRadius / 2.0F) ? CropEdge.right :
               isNearEdge(y, cropRect.bottom + cornerRadius / 2.0F) ? CropEdge.bottom :
               cropRect.contains(x, y) ? CropEdge.fullRect :
               CropEdge.none;
    }

    /**
     * Each side's offset from the matching fitRect side is scaled by bitmap pixels per view pixel.
     * One factor serves both axes because fitRect keeps imageRect's aspect ratio. The resulting
     * width equals imageRect width times cropRect width over fitRect width.
     */
    final void mapScreenCropToImage() {
        float pixelsPerPoint = imageRect.width() / fitRect.width();
        float left = imageRect.left + (cropRect.left - fitRect.left) * pixelsPerPoint;
        float top = imageRect.top + (cropRect.top - fitRect.top) * pixelsPerPoint;
        float right = imageRect.right + (cropRect.right - fitRect.right) * pixelsPerPoint;
        float bottom = imageRect.bottom + (cropRect.bottom - fitRect.bottom) * pixelsPerPoint;
        mappedCropRect.set(left, top, right, bottom);
    }

    /**
     * Moves the left side to x, bounded by fitRect.left and by minFrameSize from the right side,
     * then derives the height from aspectRatio. If that is taller than fitRect, the width is cut
     * back instead: with aspectRatio 1.5, right at 800 and x at 200, the height is 400, but in a
     * fitRect only 300 tall the height becomes 300 and left becomes 350. clampVertical then
     * centres the new height on the old frame and keeps it inside fitRect.
     */
    private void resizeLeftEdge(float x) {
        float newLeft = Math.min(Math.max(x, fitRect.left), cropRect.right - (float) minFrameSize);
        float newHeight = (cropRect.right - newLeft) / aspectRatio;
        if (newHeight > fitRect.height()) {
            newHeight = fitRect.height();
            float newWidth = aspectRatio * newHeight;
            newLeft = cropRect.right - newWidth;
        }

        cropRect.set(newLeft, cropRect.top, cropRect.right, cropRect.bottom);
        clampVertical(cropRect, newHeight, fitRect.top, fitRect.bottom);
        updateOutlines();
    }

    /**
     * Vertical twin of clampHorizontal: resizes about the centre, then shifts into top..bottom.
     */
    private void clampVertical(RectF rect, float height, float top, float bottom) {
        float dh = (height - rect.height()) / 2.0F;
        rect.top -= dh;
        if (rect.top < top)
            rect.top = top;

        if (rect.top + height > bottom)
            rect.top = bottom - height;

        rect.bottom = rect.top + height;
    }

    /**
     * Inverse of mapScreenCropToImage: sets cropRect from mappedCropRect using view pixels per
     * bitmap pixel.
     */
    final void mapImageCropToScreen() {
        float pixelsPerPoint = fitRect.width() / imageRect.width();
        float left = fitRect.left + (mappedCropRect.left - imageRect.left) * pixelsPerPoint;
        float top = fitRect.top + (mappedCropRect.top - imageRect.top) * pixelsPerPoint;
        float right = fitRect.right + (mappedCropRect.right - imageRect.right) * pixelsPerPoint;
        float bottom = fitRect.bottom + (mappedCropRect.bottom
                - imageRect.bottom) * pixelsPerPoint;
        cropRect.set(left, top, right, bottom);
    }

    /**
     * resizeLeftEdge with the axes swapped. The top moves to y, the width follows from aspectRatio
     * and is capped at fitRect width, and clampHorizontal centres it.
     */
    private void resizeTopEdge(float y) {
        float newTop = Math.min(Math.max(y, fitRect.top), cropRect.bottom - (float) minFrameSize);
        float newWidth = (cropRect.bottom - newTop) * aspectRatio;
        if (newWidth > fitRect.width()) {
            newWidth = fitRect.width();
            float newHeight = newWidth / aspectRatio;
            newTop = cropRect.bottom - newHeight;
        }

        cropRect.set(cropRect.left, newTop, cropRect.right, cropRect.bottom);
        clampHorizontal(cropRect, newWidth, fitRect.left, fitRect.right);
        updateOutlines();
    }

    /**
     * True when coord lies strictly within 25 pixels of test.
     */
    private boolean isNearEdge(float coord, float test) {
        return test - 25.0F < coord && coord < test + 25.0F;
    }

    /**
     * A centred frame 66% of the view width, with its height taken from aspectRatio. A 1000x1500
     * view with ratio 1.5 gives 660x440 at (170, 530).
     */
    private void computeDefaultCropRect() {
        float cropWidth = (float) getWidth() * 0.66F;
        float left = ((float) getWidth() - cropWidth) / 2.0F;
        float cropHeight = cropWidth / aspectRatio;
        float top = ((float) getHeight() - cropHeight) / 2.0F;
        defaultCropRect.set(left, top, cropWidth + left, cropHeight + top);
    }

    /**
     * Mirror of resizeLeftEdge for the right side, with the left side held fixed.
     */
    private void resizeRightEdge(float x) {
        float newRight = Math.max(Math.min(x, fitRect.right), cropRect.left + (float) minFrameSize);
        float newHeight = (newRight - cropRect.left) / aspectRatio;
        if (newHeight > fitRect.height()) {
            newHeight = fitRect.height();
            float newWidth = aspectRatio * newHeight;
            newRight = cropRect.left + newWidth;
        }

        cropRect.set(cropRect.left, cropRect.top, newRight, cropRect.bottom);
        clampVertical(cropRect, newHeight, fitRect.top, fitRect.bottom);
        updateOutlines();
    }

    /**
     * frameOutline lies 2 pixels outside cropOutline. Both must be rebuilt after any change to
     * cropRect, because onDraw only reads them.
     */
    final void updateOutlines() {
        buildRoundedFrame(frameOutline, cropRect.left - 2.0F, cropRect.top - 2.0F, cropRect.right + 2.0F, cropRect.bottom + 2.0F);
        buildRoundedFrame(cropOutline, cropRect.left, cropRect.top, cropRect.right, cropRect.bottom);
    }

    /**
     * Mirror of resizeTopEdge for the bottom side, with the top held fixed.
     */
    private void resizeBottomEdge(float y) {
        float newBottom = Math.max(Math.min((int) y, fitRect.bottom), cropRect.top + (float) minFrameSize);
        float newWidth = (newBottom - cropRect.top) * aspectRatio;
        if (newWidth > fitRect.width()) {
            newWidth = fitRect.width();
            float newHeight = newWidth / aspectRatio;
            newBottom = cropRect.top + newHeight;
        }

        cropRect.set(cropRect.left, cropRect.top, cropRect.right, newBottom);
        clampHorizontal(cropRect, newWidth, fitRect.left, fitRect.right);
        updateOutlines();
    }

    /**
     * For each side past fitRect, moves the frame back inside, then reruns that side's resize at
     * the fitRect bound to reapply aspectRatio and the size limits. For bottom and right the shift
     * uses the smaller of the frame size and the fitRect size, so a frame larger than fitRect ends
     * at fitRect's top or left.
     */
    private void keepCropInBounds() {
        if (cropRect.top < fitRect.top) {
            cropRect.offsetTo(cropRect.left, fitRect.top);
            resizeTopEdge(fitRect.top);
        }

        if (cropRect.left < fitRect.left) {
            cropRect.offsetTo(fitRect.left, cropRect.top);
            resizeLeftEdge(fitRect.left);
        }

        if (cropRect.bottom > fitRect.bottom) {
            cropRect.offsetTo(cropRect.left, fitRect.bottom - Math.min(cropRect.height(), fitRect.height()));
            resizeBottomEdge(fitRect.bottom);
        }

        if (cropRect.right > fitRect.right) {
            cropRect.offsetTo(fitRect.right - Math.min(cropRect.width(), fitRect.width()), cropRect.top);

            resizeRightEdge(fitRect.right);
        }
    }

    /**
     * amount is in view pixels and is scaled like a pan, so a negative amount narrows imageRect
     * and zooms in. The result is clamped to [view width / 4, bitmap width]. With no bitmap it does
     * nothing.
     */
    private void zoomBy(float amount) {
        if (bitmap != null) {
            // newWidth is the change in width. An amount of -30 with a 2000-pixel imageRect in a
            // 1000-pixel view gives -60, so the width becomes 1940.
            float newWidth = imageRect.width() * amount / (float) getWidth();
            // getWidth() / 4 is integer division, done before the conversion to float.
            float limit = getWidth() / 4;
            setImageWidth(Math.min(bitmap.getWidth(), Math.max(newWidth + imageRect.width(), limit)));
        }
    }

    /**
     * Fits imageRect into the view. A wider image spans the full width and is centred vertically,
     * and a taller one spans the full height and is centred horizontally. A 1500x1000 image in a
     * 1000x1500 view gives a 1000x666 fitRect at y 417. Because fitRect may shrink, the frame is
     * pushed back inside it at the end.
     */
    final void updateDisplayRect() {
        float imageAspectRatio = imageRect.width() / imageRect.height();
        if (imageAspectRatio > (float) getWidth() / (float) getHeight()) {
            int displayWidth = getWidth();
            int displayHeight = (int) ((float) displayWidth / imageAspectRatio);
            int yOffset = (getHeight() - displayHeight) / 2;
            int xOffset = (getWidth() - displayWidth) / 2;
            fitRect.set(xOffset, yOffset, displayWidth + xOffset, displayHeight + yOffset);
        } else {
            int displayHeight = getHeight();
            int displayWidth = (int) ((float) displayHeight * imageAspectRatio);
            int yOffset = (getHeight() - displayHeight) / 2;
            int xOffset = (getWidth() - displayWidth) / 2;
            fitRect.set(xOffset, yOffset, displayWidth + xOffset, displayHeight + yOffset);
        }

        // The integer source rectangle cuts fractional imageRect edges toward zero.
        imageSrcRect.set((int) imageRect.left, (int) imageRect.top, (int) imageRect.right,
                (int) imageRect.bottom);
        keepCropInBounds();
    }

    /**
     * This sets the visible image width. The height follows the view's aspect
     * ratio and is capped at the bitmap height. For example, 1200 in a 1000x1500 view asks for
     * 1800.
     */
    final void setImageWidth(float newWidth) {
        float screenAspectRatio = (float) getWidth() / (float) getHeight();
        // Needs a non-null bitmap.
        clampHorizontal(imageRect, newWidth, 0.0F, bitmap.getWidth());
        float newHeight = newWidth / screenAspectRatio;
        // When the height is capped at the bitmap height, imageRect's aspect ratio differs from
        // the view's, and updateDisplayRect then letterboxes it.
        newHeight = Math.min(bitmap.getHeight(), (int) newHeight);
        clampVertical(imageRect, newHeight, 0.0F, bitmap.getHeight());
        updateDisplayRect();
        invalidate();
    }

    /**
     * Only stores the ratio. The frame keeps its shape until computeDefaultCropRect or an edge
     * resize runs.
     */
    void setAspectRatio(float aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    @Override
    public void onGesture(int gestureId, float eventX, float eventY, float value, MotionEvent event) {
        // Ids with no handling here, including 14, 15, 17 and 20 to 22, do nothing.
        switch(gestureId) {
            case 11:
                // Zooms in by a fixed step.
                zoomBy(-30.0F);
                break;
            case 12:
                // Stores the point that later case-13 moves are measured from, and picks what
                // those moves act on.
                touchX = eventX;
                touchY = eventY;
                touchZone = getTouchZone((int) touchX, (int) touchY);
                break;
            case 13:
                switch(touchZone) {
                    case none:
                        // Pans by the reverse of the finger's motion, so the picture follows the
                        // finger. The reference point then moves so that each event pans only by
                        // its own step.
                        panImage(touchX - event.getX(), touchY - event.getY());
                        updateDisplayRect();
                        touchX = event.getX();
                        touchY = event.getY();
                        break;
                    case left:
                        // Edge resizes use the absolute finger position, so the reference point is
                        // left alone.
                        resizeLeftEdge((int) event.getX());
                        break;
                    case right:
                        resizeRightEdge((int) event.getX());
                        break;
                    case top:
                        resizeTopEdge((int) event.getY());
                        break;
                    case bottom:
                        resizeBottomEdge((int) event.getY());
                        break;
                    case fullRect:
                        // Moves the frame with the finger. Where it would cross a fitRect side,
                        // the frame stops at that side and the image is panned by dx - limit
                        // instead. With the right side 10 pixels inside fitRect and a dx of 30,
                        // limit is -10, the frame moves 10 and panImage gets 40.
                        float dx = event.getX() - touchX;
                        float dy = event.getY() - touchY;
                        if (dx > 0.0F) {
                            if (cropRect.right + dx > fitRect.right) {
                                float limit = cropRect.right - fitRect.right;
                                panImage(dx - limit, 0.0F);
                                dx = -limit;
                            }
                        } else if (cropRect.left + dx < fitRect.left) {
                            float limit = cropRect.left - fitRect.left;

                            panImage(dx - limit, 0.0F);
                            dx = -limit;
                        }

                        if (dy > 0.0F) {
                            if (cropRect.bottom + dy > fitRect.bottom) {
                                float limit = cropRect.bottom - fitRect.bottom;
                                panImage(0.0F, dy - limit);
                                dy = -limit;
                            }
                        } else if (cropRect.top + dy < fitRect.top) {
                            float limit = cropRect.top - fitRect.top;
                            panImage(0.0F, dy - limit);
                            dy = -limit;
                        }

                        cropRect.offset(dx, dy);
                        updateDisplayRect();
                        updateOutlines();
                        touchX = event.getX();
                        touchY = event.getY();
                }

                // Every case-13 path ends in a redraw.
                invalidate();
                break;
            case 14:
            case 15:
            case 17:
            case 20:
            case 21:
            case 22:
            default:
                break;
            case 16:
                // The save target is the same data-directory file that SaveWallpaperClickListener
                // writes.
                if (okButtonRect.contains(event.getX(), event.getY())) {
                    // Starts the button's 300 ms transition and posts TransitionReverser after the
                    // same 300 ms.
                    okButtonDrawable.startTransition(300);
                    postDelayed(new TransitionReverser(this), 300L);
                    SaveBackgroundTask saveTask = new SaveBackgroundTask(this);
                    saveTask.execute(new String[] {getContext().getApplicationInfo().dataDir + "/GarrivanBackground.jpg" });
                }
                break;
            case 18:
            case 19:
                // Clears the drag target and lets animateToFit start resizing the image toward the
                // target frame width.
                touchZone = CropEdge.none;
                animateToFit();
                invalidate();
                break;
            case 23:
                // Ids 23 to 28 zoom by the gesture's value, with alternating sign.
                zoomBy(-value);
                break;
            case 24:
                zoomBy(value);
                break;
            case 25:
                zoomBy(-value);
                break;
            case 26:
                zoomBy(value);
                break;
            case 27:
                zoomBy(-value);
                break;
            case 28:
                zoomBy(value);
        }

    }

    /**
     * The view owns its bitmap, and the previous one is recycled, so it must not be used after it
     * is replaced, nor passed in again as newBitmap. A non-null bitmap is shown whole with the
     * default frame, and null leaves an empty grey view.
     */
    public void setBitmap(Bitmap newBitmap) {
        if (bitmap != null) {
            bitmap.recycle();
        }

        bitmap = newBitmap;
        if (bitmap != null) {
            imageRect.set(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight());
            computeDefaultCropRect();
            cropRect.set(defaultCropRect);
            updateDisplayRect();
            updateOutlines();
        }

        invalidate();
    }

    @Override
    public boolean filterTouch(MotionEvent event) {
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (bitmap != null) {
            bitmapPaint.setAlpha(255);
            canvas.drawBitmap(bitmap, imageSrcRect, fitRect, bitmapPaint);
            // frameOutline's inverse fill darkens everything outside it. The shape's standard size
            // equals its resize size, so the path is drawn at scale 1 in view coordinates.
            PathShape darkShape = new PathShape(frameOutline, cropRect.width() + cornerRadius * 2.0F, cropRect.height() + cornerRadius * 2.0F);
            darkShape.resize(cropRect.width() + cornerRadius * 2.0F, cropRect.height() + cornerRadius * 2.0F);
            framePaint.setColor(Color.BLACK);
            framePaint.setStyle(Paint.Style.FILL);
            framePaint.setAlpha(140);
            darkShape.draw(canvas, framePaint);
            framePaint.setStyle(Paint.Style.STROKE);
            framePaint.setColor(Color.DKGRAY);
            framePaint.setAlpha(140);
            canvas.drawPath(frameOutline, framePaint);
            framePaint.setColor(Color.WHITE);
            framePaint.setAlpha(140);
            canvas.drawPath(cropOutline, framePaint);
            okButtonDrawable.draw(canvas);
        }

        // Steps the animator on every frame, with or without a bitmap.
        animator.step();
        super.onDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        framePaint.setStrokeWidth(2.0F);
        framePaint.setStyle(Paint.Style.STROKE);
        new TouchTracker(this);
        minFrameSize = 75;
        animator = new BubbleCache(this);
        okButtonDrawable = (TransitionDrawable) getResources().getDrawable(R.drawable.okbuttontrans);
        okButtonDrawable.setCallback(new RedrawCallback(this));
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each layout pass with a bitmap resets the shown image to the whole bitmap and the frame
        // to the default, dropping any zoom, pan or crop.
        if (bitmap != null) {
            imageRect.set(0.0F, 0.0F, bitmap.getWidth(), bitmap.getHeight());
            computeDefaultCropRect();
            cropRect.set(defaultCropRect);
            updateOutlines();
            updateDisplayRect();
        }

        // The OK button sits in the top-right corner at its intrinsic size.
        okButtonDrawable.setBounds(getWidth() - okButtonDrawable.getIntrinsicWidth(), 0, getWidth(), okButtonDrawable.getIntrinsicHeight());
        Rect okBounds = okButtonDrawable.getBounds();
        // The touch area reaches half a button width left and below, a full button height above,
        // and one button width past the right edge. A 100x100 button in a 1000-wide view gives
        // 850,-100 to 1100,150.
        okButtonRect.set(okBounds.left - okBounds.width() / 2, -okBounds.bottom,
                getWidth() + okBounds.width(), okBounds.bottom + okBounds.width() / 2);
        super.onLayout(changed, left, top, right, bottom);
    }
}
