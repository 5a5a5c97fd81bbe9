/*
 * Draws a full weather card from values carried in an Intent's extras: city, current icon and
 * description, a thermometer card, rain and wind, a row of up to five forecast days, and an
 * attribution footer. onFinishInflate scales all sizes to the display density and measures the
 * close button. onMeasure calls layoutChildren, which positions the close button and current icon
 * and adds up the section heights to get measuredHeight. onLayout then replaces that height with
 * the height actually given. setWeatherIntent must run before measuring or drawing, because
 * currentIcon and the forecast lists it fills are used there. dispatchDraw paints everything on
 * the background and then lets the children, such as the close button, draw on top.
 */
package com.elrilor.garrivan.weather;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.garrivan.wallpaper.R;
import com.garrivan.wallpaper.AttrIds;
import com.garrivan.wallpaper.GarrivanUtils;
import com.elrilor.garrivanSdk.BubbleMessage;

import java.util.ArrayList;

/**
 * The weather interstitial view.
 */
public class InterstitialView extends ViewGroup {
    /**
     * Both stops are black, so the gradient paints a solid black that onFinishInflate makes partly
     * transparent.
     */
    private static final int[] gradientColors =
        new int[] { Color.rgb(0, 0, 0), Color.rgb(0, 0, 0) };
    private ArrayList forecastDates;
    private ArrayList forecastCodes;
    private ArrayList forecastMaxTemps;
    private ArrayList forecastMinTemps;
    private GradientDrawable background;
    private int fixedHeight;
    private int measuredWidth;
    protected int measuredHeight;
    private int spacing;
    private int smallPadding;
    private int sectionGap;
    private int bottomMargin;
    private int textSizeSmall;
    private int textSizeMedium;
    private int textSizeLarge;
    private boolean useFahrenheit;
    protected Intent intent;
    private Drawable currentIcon;
    
    protected int paddingLeft;
    protected int paddingTop;
    protected int paddingRight;
    protected int paddingBottom;

    /**
     * Constructor.
     * @param context the context
     */
    public InterstitialView(Context context) {
        this(context, null);
    }
    
    /**
     * Constructor.
     * @param context the context
     * @param attrs the attrs
     */
    public InterstitialView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    
    /**
     * Constructor.
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the style
     */
    public InterstitialView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        
        // The four padding values are read by index from AttrIds.paddingAttrs, in the order left,
        // top, right, bottom, with 0 when one is absent.
        TypedArray a = context.obtainStyledAttributes(attrs, AttrIds.paddingAttrs);
        paddingLeft = a.getDimensionPixelSize(0, 0);
        paddingTop = a.getDimensionPixelSize(1, 0);
        paddingRight = a.getDimensionPixelSize(2, 0);
        paddingBottom = a.getDimensionPixelSize(3, 0);
        a.recycle();
    }

    private int doubleSpacing() {
        return spacing * 2;
    }
    
    /**
     * The extra holds a Julian day number as text. A value that cannot be parsed becomes day 0
     * through parseIntOrZero, and the result is shown as an abbreviated weekday.
     */
    private String formatDate(String dateString) {
        Time day = new Time();
        day.setJulianDay(GarrivanUtils.parseIntOrZero(dateString));
        return DateUtils.formatDateTime(
                getContext(), day.toMillis(true),
                DateUtils.FORMAT_ABBREV_WEEKDAY | DateUtils.FORMAT_SHOW_WEEKDAY);
    }

    private void drawBackground(Canvas canvas) {
        background.draw(canvas);
    }
    
    /**
     * Draws one forecast column from top to bottom: the weekday in small text, the icon scaled to
     * cellWidth, the maximum temperature in medium text, and the minimum in small text.
     * computeForecastHeight has to add up the same heights.
     */
    private void drawForecastDay(Canvas canvas, Paint paint, int forecastDay, int left, int top, int cellWidth) {
        Resources r = getResources();
        int resourceId = WeatherService.dayIcon((String) forecastCodes.get(forecastDay));
        Drawable dayIcon = r.getDrawable(resourceId);

        int dayIconHeight;
        int dayIconWidth;
        
        // For example, cellWidth 100 with a 50x40 icon gives a scale of 2 and a 100x80 icon.
        float scale = (float) cellWidth / (float) dayIcon.getIntrinsicWidth();
        dayIconHeight = (int) ((float) dayIcon.getIntrinsicHeight() * scale);
        dayIconWidth = (int) ((float) dayIcon.getIntrinsicWidth() * scale);

        // The icon is scaled to exactly cellWidth wide, so this is the center of the cell.
        int center = left + dayIconWidth / 2;
        
        paint.setTextSize(textSizeSmall);
        paint.setAlpha(200);
        drawCenteredText(canvas, paint, formatDate((String) forecastDates.get(forecastDay)), center, top);
        top += paint.getFontSpacing();

        dayIcon.setBounds(left, top, left + dayIconWidth, top + dayIconHeight);
        dayIcon.draw(canvas);
        top += dayIconHeight;
        
        paint.setAlpha(255);
        paint.setTextSize(textSizeMedium);
        drawCenteredText(canvas, paint, (String) forecastMaxTemps.get(forecastDay) + "\u00B0", center, top);
        top += paint.getFontSpacing();

        paint.setAlpha(200);
        paint.setTextSize(textSizeSmall);
        drawCenteredText(canvas, paint, (String) forecastMinTemps.get(forecastDay) + "\u00B0", center, top);
        top += paint.getFontSpacing();
    }
    
    /**
     * The baseline argument is the top of the text. Subtracting the negative ascent moves the real
     * baseline down so the glyphs start at that y. Empty or null text is skipped.
     */
    private void drawCenteredText(Canvas canvas, Paint paint, String text, int center, int baseline) {
        if (!TextUtils.isEmpty(text)) {
            float width = paint.measureText(text);
            canvas.drawText(text, (int) (center - width / 2), baseline - paint.ascent(), paint);
        }
    }
    
    /**
     * Centers the drawable vertically in a band of the given height. For example, height 45 and an
     * intrinsic height of 30 give an offset of 7.
     */
    private void setBoundsCentered(Drawable d, int x, int y, int height) {
        int topOffset = (height - d.getIntrinsicHeight()) / 2;
        y += topOffset;
        d.setBounds(x, y, x + d.getIntrinsicWidth(), y + d.getIntrinsicHeight());
    }
    
    /**
     * Just returns the height of the bottom forecast section (icons and temperatures).
     * No spacing around the height.
     * @return the height
     */
    private int computeForecastHeight() {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The forecast is capped at five days, and the usable width is split evenly. For example,
        // 500 wide with 20 padding on each side and 5 days gives cells 92 wide.
        int forecastDays = Math.min(5, forecastDates.size());
        int cellWidth = (measuredWidth - (paddingLeft + paddingRight)) / forecastDays;

            Resources r = getResources();
            // Every day's icon is assumed to share the first day's aspect ratio, so only day 0 is
            // measured.
            int resourceId = WeatherService.dayIcon((String) forecastCodes.get(0));
            Drawable dayIcon = r.getDrawable(resourceId);
    
            int dayIconHeight;
            
            float scale = (float) cellWidth / (float) dayIcon.getIntrinsicWidth();
            dayIconHeight = (int) ((float) dayIcon.getIntrinsicHeight() * scale);
    
            paint.setTextSize(textSizeSmall);
            // Two small text lines, for the date and the minimum, plus the icon give this sum, and
            // the medium maximum line is added next.
            int top = (int) (dayIconHeight + 2 * paint.getFontSpacing());
            paint.setTextSize(textSizeMedium);
            top += paint.getFontSpacing();
    
        return top;
    }

    /**
     * Places the close button half its width in from the top right corner. For example, a 40-wide
     * button in a 500-wide view spans x 440 to 480 and y 20 to 60. It then sets the current icon's
     * bounds and sums the section heights into measuredHeight.
     */
    protected void layoutChildren(int changed)  {
        ImageButton closeButton = (ImageButton) findViewById(R.id.close);

        int closeSize = closeButton.getMeasuredWidth() / 2;
        int left = measuredWidth - closeSize;
        
        // The button was measured once in onFinishInflate with unspecified specs, so its measured
        // size is its natural size.
        closeButton.layout(left - closeButton.getMeasuredWidth(), closeSize, left, closeSize + closeButton.getMeasuredHeight());

        int y0 = paddingTop;

        // Center the icon horizontally
        int x = (measuredWidth - currentIcon.getIntrinsicWidth()) / 2;
        // The icon starts one large text size below the top padding, which leaves room for the
        // city name.
        int y = y0 + textSizeLarge;
        currentIcon.setBounds(x, y, x + currentIcon.getIntrinsicWidth(), y + currentIcon.getIntrinsicHeight());

        // Position the temperature below current weather icon
        y += currentIcon.getIntrinsicHeight() + sectionGap;

        // Thermometer section
        Resources r = getResources();
        Drawable thermometer = r.getDrawable(R.drawable.thermometer_interstitial);
        y += thermometer.getIntrinsicHeight() + bottomMargin;

        // Leave room for the forecast at the bottom
        y += computeForecastHeight() + doubleSpacing() * 2;

        // This computed height is what onMeasure reports, and onLayout later overwrites
        // measuredHeight with the height actually assigned.
        measuredHeight = y;
    }
    
    /**
     * Reads the weather data from the extras of the given intent.
     * 
     * @param intent the intent
     */
    public void setWeatherIntent(Intent intent) {
        Resources r = getContext().getResources();

        this.intent = intent;
        String currentCode = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.current_code", this.intent);
        // An unknown code gets the default icon, w14, from the icon lookup.
        currentIcon = r.getDrawable(WeatherService.iconForCurrentTime(currentCode));

        String units = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.units", this.intent);
        // Only the exact value "F" selects Fahrenheit, and any other or missing value uses the
        // other unit.
        useFahrenheit = "F".equals(units);

        forecastDates = BubbleMessage.getExtraStringArray("com.elrilor.garrivan.weather.forecast_date", this.intent);
        forecastCodes = BubbleMessage.getExtraStringArray("com.elrilor.garrivan.weather.forecast_code", this.intent);
        forecastMaxTemps = BubbleMessage.getExtraStringArray("com.elrilor.garrivan.weather.forecast_max_temp", this.intent);
        forecastMinTemps = BubbleMessage.getExtraStringArray("com.elrilor.garrivan.weather.forecast_min_temp", this.intent);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Resources r = getResources();
        drawBackground(canvas);
        int y0 = paddingTop;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        {
            paint.setColor(Color.WHITE);
            paint.setTextSize(textSizeLarge);
            paint.setAlpha(200);
            drawCenteredText(canvas, paint, BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.city", intent), measuredWidth / 2, y0);
        }

        // The bounds were set in layoutChildren, so the icon is not drawn in the right place until
        // a measure pass has run.
        currentIcon.draw(canvas);

        int currentWeatherYPosition = currentIcon.getBounds().bottom;

        String currentCode = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.current_code", intent);
        String currentWeatherText = WeatherService.describeCode(currentCode);
        paint.setAlpha(255);
        // The description is drawn with its top smallPadding above the icon's bottom edge.
        drawCenteredText(canvas, paint, currentWeatherText, measuredWidth / 2, currentWeatherYPosition - smallPadding);

        // Position the thermometer below the current weather text
        int y = (int) (currentWeatherYPosition + (paint.getFontSpacing() + smallPadding));

        // Draw thermometer
        String currentTemp = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.current_temp", this.intent);
        String maxTemp = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.max_temp", this.intent);
        String minTemp = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.min_temp", this.intent);
        Drawable thermometer = r.getDrawable(R.drawable.thermometer_interstitial);
        Drawable arrow = r.getDrawable(R.drawable.arrow_interstitial);
        
        int textPaddingY = 20;
        // The card is measured first so it can be centered horizontally. The same thermometer
        // height and textPaddingY are passed to drawCard.
        int measuredThermometerWidth = WeatherService.measureCardWidth(paint, thermometer, currentTemp, null, maxTemp, minTemp, 0, thermometer.getIntrinsicHeight(), textPaddingY);
        int thermometerLeft = (measuredWidth - measuredThermometerWidth) / 2;
        
        WeatherService.drawCard(getContext().getResources(), canvas, paint, thermometer, arrow, currentTemp, null, 0, useFahrenheit, maxTemp, minTemp, thermometer.getIntrinsicHeight(), textPaddingY, thermometerLeft, y);

        y += thermometer.getIntrinsicHeight() + 10;
        
        // Rain & wind section
        {
            // Draw rain icon
            Drawable rain = r.getDrawable(R.drawable.rain);
            // The rain icon starts halfway into the space left of the thermometer. The wind text
            // is right-aligned with the same margin x2 from the right edge, so the row is
            // mirrored.
            int x2 = thermometerLeft / 2;
            setBoundsCentered(rain, x2, y, textSizeLarge);
            rain.draw(canvas);
            
            // Draw rain amount
            String rainAmount = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.rain", intent);
            paint.setTextSize(textSizeLarge);
            paint.setAlpha(255);
            canvas.drawText(rainAmount, rain.getIntrinsicWidth() + x2 + 5, y - paint.ascent(), paint);
            
            // Load wind icon
            Drawable wind = r.getDrawable(R.drawable.wind);
    
            // Draw wind amount, right justified
            String windAmount = BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.wind_dir", intent) + " at " + BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.wind_amt", intent);
            int windAmountWidth = (int) paint.measureText(windAmount);
            int windAmountX = measuredWidth - (x2 + windAmountWidth);
            canvas.drawText(windAmount, windAmountX, y - paint.ascent(), paint);
    
            // Draw wind icon
            x2 = windAmountX - (wind.getIntrinsicWidth() + 5);
            setBoundsCentered(wind, x2, y, textSizeLarge);
            wind.draw(canvas);
    
            // Position for the forecast / line item.
            y += sectionGap;
        }
        
        {
            paint.setColor(Color.GRAY);
            paint.setAlpha(255);
            paint.setStrokeWidth(2);
            // A gray line across the full width separates the current conditions from the
            // forecast.
            canvas.drawLine(0, y, measuredWidth, y, paint);

            // Forecast / line item
            y += spacing;
        
            // Draw the forecast at the bottom
            int forecastDay;
            int forecastDays = Math.min(5, forecastDates.size());
            int cellWidth = (measuredWidth - (paddingLeft + paddingRight)) / forecastDays;
            paint.setColor(Color.WHITE);
            for (forecastDay = 0; forecastDay < forecastDays; forecastDay++) {
                drawForecastDay(canvas, paint, forecastDay, paddingLeft + forecastDay * cellWidth, y, cellWidth);
            }

            // Draw the footer, leaving attribution on the right side
            paint.setColor(Color.WHITE);
            paint.setAlpha(100);
            paint.setTextSize(spacing);
            // The footer is anchored to the bottom. This is the baseline of the first attribution
            // line, and the second line, one font spacing lower, lands at measuredHeight minus
            // paddingBottom.
            int footerY = measuredHeight - (paddingBottom + (int) paint.getFontSpacing());
            String attribution = "Data provided by";
            int attributionWidth = (int) paint.measureText(attribution);
            canvas.drawText(attribution, measuredWidth - (paddingRight + attributionWidth), footerY, paint);
            footerY += (int) paint.getFontSpacing();
            String attribution2 = "worldweatheronline.com";
            int attribution2Width = (int) paint.measureText(attribution2);
            canvas.drawText(attribution2, measuredWidth - (paddingRight + attribution2Width), footerY, paint);
            // The update time shares the second line's baseline but is left-aligned at
            // paddingLeft.
            canvas.drawText("Updated at " + BubbleMessage.getExtraValueFromIntent("com.elrilor.garrivan.weather.time", intent), paddingLeft, footerY, paint);
        }
        
        // Called last so that child views, including the close button, are drawn over the custom
        // drawing.
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        float density;
        
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display;
        if (wm != null && ((display = wm.getDefaultDisplay()) != null)) {
            DisplayMetrics metrics = new DisplayMetrics();
            display.getMetrics(metrics);
            density = metrics.density;
        } else {
            // 1.5 is the density the base sizes below are written for, so without a display each
            // size keeps its base value.
            density = 1.5f;
        }
 
        // Sizes are given for a density of 1.5 and scaled to the display
        smallPadding = (int) (10 * density / 1.5f);
        textSizeSmall = (int) (20 * density / 1.5f);
        textSizeMedium = (int) (23 * density / 1.5f);
        textSizeLarge = (int) (30 * density / 1.5f);
        spacing = (int) (16 * density / 1.5f);
        sectionGap = (int) (50 * density / 1.5f);
        bottomMargin = (int) (density * 70 / 1.5f);

        background = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, gradientColors);
        background.setCornerRadius(4.0f);
        // An alpha of 204 out of 255 makes the black background about 80 percent opaque.
        background.setAlpha(204);
        
        ImageButton button = (ImageButton) findViewById(R.id.close);
        button.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        button.setOnClickListener(new CloseClickListener(this));
        super.onFinishInflate();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        measuredHeight = b - t;
        // The background covers the whole view in local coordinates, so it always matches the
        // final size.
        background.setBounds(0, 0, r - l, b - t);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int specHeight = MeasureSpec.getSize(heightMeasureSpec);

        // The height from the first measure spec is kept and reused on every later measure. The
        // reported height, however, comes from layoutChildren, not from this value.
        if (fixedHeight == 0) {
            fixedHeight = specHeight;
        }

        layoutChildren(fixedHeight);
        setMeasuredDimension(measuredWidth, measuredHeight);
    }
}
