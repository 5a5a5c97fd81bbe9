/*
 * Runs the wallpaper as a frame loop on the service's handler. Each run drains the service's
 * queues, moves each row's bubbles left by that row's scroll speed, sends bubbles that leave the
 * screen back to the schedule, fills rows that have room from pendingEvents, and redraws. Rows,
 * paints, sizes and the strip position live on GarrivanService and are set up in onCreate and
 * onSurfaceChanged. scheduleDraw replaces any pending frame rather than adding one, and run posts
 * itself again while visible.
 */
package com.garrivan.wallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * Draws the wallpaper: the background, the black strip and its rows of bubbles moving left, one
 * frame on the service's handler at a time while visible. Takes the input, remove and start
 * queues a step further each frame, and handles touches: a tap opens a bubble, a bubble dragged
 * off its row is removed, and in the "user" stream position the strip is dragged.
 */
class GarrivanWallpaperEngine extends WallpaperService.Engine implements Runnable {
    /** Frame time while bubbles move; idle frames come every stepMillis */
    private static final int FRAME_MILLIS = 40;
    final GarrivanService service;
    private SurfaceHolder holder;
    private RectF bubbleRect = new RectF();
    /** Bubbles move: the next frame comes within FRAME_MILLIS, so a touch or event posts none */
    private boolean busy;
    /** Next touch drags the strip */
    boolean dragStrip;
    /** The bubble held by the touch; cleared when it leaves its row (RowBubble.reset) */
    RowBubble touched;
    private boolean moved;
    private float downX;
    private float downY;
    private int downTop;

    GarrivanWallpaperEngine(GarrivanService service) {
        // Engine is an inner class of WallpaperService, so it is built with the service as its
        // enclosing instance.
        service.super();
        this.service = service;
    }

    @Override
    public void onCreate(SurfaceHolder surfaceHolder) {
        super.onCreate(surfaceHolder);
        GarrivanService s = service;
        // Row height is the bubble panel height plus bubblePadding; each bubble is drawn padding/2
        // down inside its bitmap, leaving space above and below.
        s.bubbleHeight = s.getResources().getDimensionPixelSize(R.dimen.bubble_height) + s.bubblePadding;
        // The order matters: EventInfo reads index 0 as title, 1 line1, 2 line2, 3 status, 5 panel
        // fill and 6 time.
        int[] styles = {R.style.BubbleTitle, R.style.BubbleLine, R.style.BubbleLine2, R.style.BubbleStatus,
                R.style.BubbleLine, R.style.BubbleLine, R.style.BubbleTime};
        s.bubblePaints = new Paint[styles.length];
        for (int i = 0; i < styles.length; i++) {
            s.bubblePaints[i] = GarrivanUtils.createTextPaint(s, styles[i]);
        }
        s.bubblePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        setTouchEventsEnabled(true);
    }

    @Override
    public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        super.onSurfaceChanged(surfaceHolder, format, width, height);
        GarrivanService s = service;
        holder = surfaceHolder;
        s.screenWidth = width;
        s.screenHeight = height;
        // Bubbles may be at most three quarters of the screen wide, e.g. 810 of 1080 pixels.
        s.bubbleWidth = width * 3 / 4;
        // The size changed, so the scaled background is dropped and draw rebuilds it at the new
        // size.
        if (s.cachedBackground != null) {
            s.cachedBackground.recycle();
            s.cachedBackground = null;
        }
        // The row count comes from separate portrait and landscape preferences (default 3); extra
        // rows are cut from the end, and their bubbles go back to the schedule.
        int lines = s.prefs.getInt(height > width ? "portrait_lines" : "landscape_lines", 3);
        while (s.streams.size() < lines) {
            s.streams.add(new Page(s));
        }
        while (s.streams.size() > lines) {
            for (RowBubble bubble : s.streams.remove(lines).bubbles) {
                s.rescheduleBubble(bubble, System.currentTimeMillis());
            }
        }
        s.updateStreamIndices();
        s.updateStreamSpeed();
        s.dirty = true;
        scheduleDraw();
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        service.visible = visible;
        if (visible) {
            service.dirty = true;
            scheduleDraw();
        } else {
            stopDrawing();
        }
    }

    @Override
    public void onDestroy() {
        stopDrawing();
        super.onDestroy();
    }

    void scheduleDraw() {
        if (service.visible && holder != null && !busy) {
            // Removing first keeps a second copy of the frame from being queued.
            service.handler.removeCallbacks(this);
            service.handler.post(this);
        }
    }

    /**
     * Clearing busy lets the next scheduleDraw post a frame again.
     */
    void stopDrawing() {
        busy = false;
        service.handler.removeCallbacks(this);
    }

    /** One frame */
    @Override
    public void run() {
        GarrivanService s = service;
        long now = System.currentTimeMillis();
        // busy starts true if the input queue reports more work, and is raised later if any row
        // holds a bubble.
        busy = s.processInputQueue();
        s.processRemoveQueue();
        // Starts every due start entry, as action 2, before moving bubbles.
        for (ScheduledItem item = s.runAction(Command.TAKE_NEXT_START, null); item != null;
                item = s.runAction(Command.TAKE_NEXT_START, null)) {
            s.launchStartEntry(item, 2);
        }
        for (Page page : s.streams) {
            // The row holding the touched bubble stands still, so the bubble stays under the
            // finger.
            if (touched == null || touched.page != page) {
                for (RowBubble bubble : page.bubbles) {
                    bubble.x -= page.scrollSpeed;
                    if (bubble.x + bubble.info.getWidth() < 0) {
                        // Once round: a view; it goes round again unless it is done with.
                        bubble.info.incrementViewCount();
                        page.removeBubble(s, bubble);
                        s.rescheduleBubble(bubble, now);
                    } else if (!bubble.notified && bubble.pendingInfo == null && bubble.info.isExpired(now)) {
                        bubble.notified = true;
                        s.dismissEvent(bubble.info);
                    }
                }
            }
            fillPage(page, now);
            busy |= !page.bubbles.isEmpty();
        }
        if (busy || s.dirty) {
            s.dirty = false;
            draw();
        }
        if (s.visible) {
            // Fast frames while anything moves; otherwise the loop wakes every stepMillis to check
            // the queues and pending events.
            s.handler.postDelayed(this, busy ? FRAME_MILLIS : s.stepMillis);
        }
    }

    /**
     * Starts the first waiting event that may use this row when the row has room at its right
     * (bubbleLimit pixels after its last bubble).
     */
    private void fillPage(Page page, long now) {
        GarrivanService s = service;
        for (RowBubble bubble : page.bubbles) {
            // Example: screenWidth 1080, bubbleLimit 40, and a last bubble at x 900 that is 200
            // wide give 900 + 200 + 40 = 1140 > 1080, so no new bubble yet.
            if (bubble.x + bubble.info.getWidth() + s.bubbleLimit > s.screenWidth) {
                return;
            }
        }
        for (EventInfo info : s.pendingEvents) {
            // Expired pending events are dropped and dismissed in passing; only the first one past
            // its preview time and allowed in this row is started.
            if (info.isExpired(now)) {
                s.pendingEvents.remove(info);
                s.dismissEvent(info);
            } else if (info.isBeforePreview(now) && allows(info.getProvider(), page)) {
                s.pendingEvents.remove(info);
                // Reuses a finished bubble object when one exists.
                RowBubble bubble = s.finishedBubbles.poll();
                if (bubble == null) {
                    bubble = new RowBubble(s);
                }
                String provider = info.getProvider();
                info.measure(s, s.bubblePaints, s.bubblePadding, s.bubbleWidth, now, s.providerIcons.get(provider),
                        s.providerHighIcons.get(provider), page);
                // The bubble is painted into its bitmap once here; later frames only copy that
                // bitmap to the screen.
                bubble.bitmap = s.obtainBitmap(info.getWidth());
                info.drawBubble(s, new Canvas(bubble.bitmap), s.bubblePaints, bubbleRect, now, 0, s.bubblePadding / 2);
                bubble.info = info;
                bubble.page = page;
                // Starts just off the right edge.
                bubble.x = s.screenWidth;
                page.bubbles.add(bubble);
                return;
            }
        }
    }

    /** The provider's row choice allows this row; an unknown provider may use any. */
    private boolean allows(String provider, Page page) {
        for (PromptRecord record : service.providers) {
            if (record.key.equals(provider)) {
                // record.mask is a bit set of rows; the bubble may use this row when it shares a
                // bit with page.mask.
                return (record.mask & page.mask) != 0;
            }
        }
        return true;
    }

    private void draw() {
        GarrivanService s = service;
        Canvas canvas = holder.lockCanvas();
        // lockCanvas returns null when the surface isn't available, so the frame is skipped.
        if (canvas == null) {
            return;
        }
        try {
            if (s.cachedBackground == null) {
                // The background is scaled to the screen once and cached until the size changes.
                Bitmap background = s.loadBackground(false);
                if (background != null) {
                    s.cachedBackground = Bitmap.createScaledBitmap(background, s.screenWidth, s.screenHeight, true);
                }
            }
            if (s.cachedBackground != null) {
                canvas.drawBitmap(s.cachedBackground, 0, 0, null);
            } else {
                canvas.drawColor(Color.BLACK);
            }
            s.updateStreamPosition();
            s.blackStrip.getPadding(s.paddingRect);
            // The strip covers all rows plus the drawable's padding above and below.
            s.blackStrip.setBounds(0, s.stripTop - s.paddingRect.top, s.screenWidth,
                    s.stripTop + s.streams.size() * s.bubbleHeight + s.paddingRect.bottom);
            s.blackStrip.draw(canvas);
            for (int i = 0; i < s.streams.size(); i++) {
                for (RowBubble bubble : s.streams.get(i).bubbles) {
                    // Each row sits bubbleHeight below the previous one, and bubble.y adds the
                    // vertical drag offset.
                    canvas.drawBitmap(bubble.bitmap, bubble.x, s.stripTop + i * s.bubbleHeight + bubble.y, s.bubblePaint);
                }
            }
        } finally {
            holder.unlockCanvasAndPost(canvas);
        }
    }

    private RowBubble findBubble(float x, float y) {
        GarrivanService s = service;
        // floor keeps touches above the strip negative: with stripTop 200 and bubbleHeight 100, y
        // 350 gives row 1, and y 150 gives -1, which matches no row.
        int row = (int) Math.floor((y - s.stripTop) / s.bubbleHeight);
        if (row >= 0 && row < s.streams.size()) {
            for (RowBubble bubble : s.streams.get(row).bubbles) {
                if (x >= bubble.x && x < bubble.x + bubble.info.getWidth()) {
                    return bubble;
                }
            }
        }
        return null;
    }

    @Override
    public void onTouchEvent(MotionEvent event) {
        GarrivanService s = service;
        float x = event.getX();
        float y = event.getY();
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            downX = x;
            downY = y;
            downTop = s.stripTop;
            moved = false;
            // While the strip is being dragged, no bubble is held.
            touched = dragStrip ? null : findBubble(x, y);
            break;
        case MotionEvent.ACTION_MOVE:
            // moved stays true once the finger passes moveSpeedThreshold on either axis, which
            // turns the release from a tap into a drag.
            moved |= Math.abs(x - downX) > s.moveSpeedThreshold || Math.abs(y - downY) > s.moveSpeedThreshold;
            if (dragStrip) {
                s.stripTop = downTop + (int) (y - downY);
            } else if (touched != null) {
                touched.y = y - downY;
                // Dragged past offscreenY, the bubble is removed at once, even before release.
                if (Math.abs(touched.y) > s.offscreenY) {
                    dismiss();
                }
            }
            break;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_CANCEL:
            if (dragStrip) {
                // The strip position is stored only when the drag ends.
                s.prefs.edit().putInt("strip_top", s.stripTop).commit();
            }
            dragStrip = false;
            // Released past releaseY, the bubble is removed; otherwise it snaps back, and if the
            // finger never moved the touch counts as a tap.
            if (touched != null && Math.abs(touched.y) > s.releaseY) {
                dismiss();
            } else if (touched != null) {
                touched.y = 0;
                if (!moved) {
                    EventInfo info = touched.info;
                    Intent intent = info.buildIntent(s.providerIcons.get(info.getProvider()));
                    if (intent != null) {
                        // Started from the service rather than from an activity, so it needs a new
                        // task.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        s.startActivity(intent);
                    }
                    // The event is cancelled after a tap whether or not an intent could be built.
                    s.cancelEvent(info);
                }
            }
            touched = null;
            break;
        default:
            break;
        }
        s.dirty = true;
        scheduleDraw();
    }

    /** The touched bubble was dragged off its row: removed, reported as removed by the user */
    private void dismiss() {
        // Status 4 is MESSAGE_DISMISSED in GarrivanSDKService.statusName.
        service.queueRemoval(touched.info.getKey(), 4);
        touched = null;
    }
}
