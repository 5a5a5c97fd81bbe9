/*
 * Custom ViewGroup that draws a rounded strip, a left-to-right gradient panel and a centred tips
 * bitmap, and pins one TextView child to its bottom. onFinishInflate loads the bitmap, paints and
 * child, and computes the bitmap's top offset from density. onMeasure sizes the view from those,
 * onLayout places the text, and dispatchDraw paints the background before the child draws. Every
 * field used later is set only in onFinishInflate, so the view must be inflated from a layout
 * containing tips_bottom.
 */
package com.elrilor.garrivan.welcome;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.garrivan.wallpaper.R;

public class TipsView extends ViewGroup {

    private Paint paint;
    private RectF rect;
    private Bitmap bitmap;
    private int bitmapTop;
    private int viewWidth;
    private int viewHeight;
    private GradientDrawable gradient;
    private TextView bottomText;

    private static final int[] GRADIENT_COLORS = new int[] {
            Color.rgb(0xff, 0xff, 0xff),
            Color.rgb(0xe6, 0xe6, 0xe6)
    };

    public TipsView(Context context) {
        super(context);
    }

    public TipsView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Draw top section background.
        rect.set(0, 0, viewWidth, 10);
        paint.setColor(Color.rgb(0x99, 0x99, 0x99));
        canvas.drawRoundRect(rect, 5, 5, paint);

        // Draw bottom section background.
        rect.set(0, viewHeight - 10, viewWidth, viewHeight);
        paint.setColor(Color.rgb(0xff, 0xff, 0xff));
        canvas.drawRoundRect(rect, 5, 5, paint);

        // The gradient covers almost both 10-pixel strips, so only a 1-pixel grey edge shows at
        // the top and a 1-pixel white edge at the bottom.
        gradient.setBounds(0, 1, viewWidth, viewHeight - 1);  // Inset top and bottom by 1 pixel.
        gradient.draw(canvas);

        // Draw image.
        int imageWidth = bitmap.getWidth();
        // Centres the bitmap: a 480-pixel-wide view and a 100-pixel image give left = 190.
        int left = (viewWidth - imageWidth) / 2;
        canvas.drawBitmap(bitmap, left, bitmapTop, null);

        // Draw child views (bottom TextView).
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        Context context = getContext();

        float density = 1.5f;  // Default to HDPI density.
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) {
            Display display = wm.getDefaultDisplay();
            if (display != null) {
                DisplayMetrics dm = new DisplayMetrics();
                display.getMetrics(dm);
                density = dm.density;
            }
        }
        // Scales a 20-pixel offset defined for density 1.5: density 3.0 gives 40, density 1.0
        // gives 13 after truncating 13.33.
        bitmapTop = (int) (20f * density / 1.5f);

        rect = new RectF();
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        gradient = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, GRADIENT_COLORS);
        gradient.setCornerRadius(5f);

        BitmapDrawable img = (BitmapDrawable) context.getResources().getDrawable(R.drawable.tips);
        bitmap = img.getBitmap();

        bottomText = (TextView) findViewById(R.id.tips_bottom);

        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Place the bottom TextView.
        viewHeight = bottom - top;
        // Left-aligned at its measured width, with its bottom on the view's bottom edge.
        bottomText.layout(0 /*l*/, viewHeight - bottomText.getMeasuredHeight() /*t*/,
                bottomText.getMeasuredWidth() /*r*/, viewHeight /*b*/);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        viewWidth = MeasureSpec.getSize(widthMeasureSpec);
        // The text gets the parent's width spec but an unspecified height, so it reports the
        // height its content needs.
        bottomText.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));

        // Offset, 2 pixels, bitmap and text stacked: for example 20 + 2 + 100 + 30 = 152.
        viewHeight = bitmapTop + 2 + bitmap.getHeight() + bottomText.getMeasuredHeight();
        setMeasuredDimension(viewWidth, viewHeight);
    }

}
