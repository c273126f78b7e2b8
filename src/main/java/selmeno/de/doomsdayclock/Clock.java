/*
 * Draws an analog clock as a View: a round world-map bitmap, a stroked rim, dot markers, an hour
 * hand, a minute hand and a center nail. The time lives in mHour, mMinute and mSecond; setTime,
 * addMinute and subtractMinute change it and call invalidate to redraw. Style and number range
 * come from layout attributes or setters, but they only take effect in initAfterChanges.
 * onSizeChanged calls initAfterChanges after it works out the radius and center from the size and
 * padding. onDraw then uses that geometry and the scaled bitmap, so a size change must come before
 * the first draw.
 */
package selmeno.de.doomsdayclock;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;

public class Clock extends View {

	public enum ClockStyle {
		BLACK_WHITE,
		YELLOW;

		/**
		 * Maps the stored attribute integer to a style: 0 gives BLACK_WHITE, 1 gives YELLOW, and
		 * any other value gives null, in which case initAfterChanges sets neither bitmap nor fill
		 * color.
		 */
		public static ClockStyle fromInteger(int x) {
			ClockStyle style = null;
			switch(x) {
				case 0:
					style = BLACK_WHITE;
					break;
				case 1:
					style = YELLOW;
					break;
				default:
					style = null;
					break;
			}
			return style;
		}
	}

	public enum ClockNumberRange {
		STANDARD,
		FULL;

		/**
		 * Same mapping for the number range: 0 is STANDARD, 1 is FULL, and anything else is null,
		 * which leaves clockStartNumber as it was.
		 */
		public static ClockNumberRange fromInteger(int x) {
			ClockNumberRange range = null;
			switch(x) {
				case 0:
					range = STANDARD;
					break;
				case 1:
					range = FULL;
					break;
				default:
					range = null;
					break;
			}
			return range;
		}
	}

    //region variables
    public static final String TAG = Clock.class.getSimpleName();
	/**
	 * First hour position drawn by drawClockFace besides the 12 marker: 9 (STANDARD) draws markers
	 * at 9, 10, 11 and 12, while 1 (FULL) draws all twelve.
	 */
	private int clockStartNumber;

    // Bitmap to draw the world map on the clock
    private Bitmap mBitmapWorldMap;
    private Bitmap mBitmapWorldMapResized;

    private float mRadius;
	/**
	 * Divisor for the rim: the radius is shrunk by radius/14 and the rim stroke is radius/14 wide.
	 * For a 300 px square the radius becomes 150 - 10.71 = 139.29 and the stroke 9.95, whose outer
	 * half fits inside the margin.
	 */
	private float mFrameFactor = 14;
    private int mWidth;
    private int mHeight;
    private float mDrawWidth;
    private float mDrawPointX;
    private float mDrawPointY;
    private float mDrawHeight;

    // Styles for the clock
    private Paint mShapePaint;
    private Paint mNumberPaint;
    private Paint mBigHandPaint;
    private Paint mLittleHandPaintStroke;
    private Paint mLittleHandPaintFill;
    private Paint mHandNail;

	//time variables
    private int mHour = 12;
    private int mMinute = 0;
    private int mSecond = 0;

	private ClockStyle mClockStyle = ClockStyle.fromInteger(0);
	private ClockNumberRange mClockNumberRange = ClockNumberRange.fromInteger(0);

    private boolean mPassToBestSize;
    //endregion

    public Clock(Context context) {
        super(context);
        measure(100, 100);
        init();
    }

    public Clock(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        // Attributes missing from the layout fall back to 12:00:00, style 0 and range 0; the array
        // is recycled in finally, as the framework requires, even if a read throws.
        TypedArray ta = context.getTheme().obtainStyledAttributes(
                attributeSet,
                R.styleable.Clock,
                0, 0);
        try {
            mHour = ta.getInteger(R.styleable.Clock_mHour, 12);
            mMinute = ta.getInteger(R.styleable.Clock_mMinute, 0);
	        mSecond = ta.getInteger(R.styleable.Clock_mSecond, 0);
	        mClockStyle = ClockStyle.fromInteger(ta.getInteger(R.styleable.Clock_mClockStyle, 0));
	        mClockNumberRange = ClockNumberRange.fromInteger(ta.getInteger(R.styleable.Clock_mNumberRange, 0));
        }finally {
            ta.recycle();
        }
        init();
    }

	/**
	 * Only stores the style; the bitmap and hand color change the next time initAfterChanges runs,
	 * and nothing here triggers a redraw.
	 */
	public void setClockStyle(ClockStyle style) {
		mClockStyle = style;
	}

	public void setClockNumberRange(ClockNumberRange range) {
		mClockNumberRange = range;
	}

    /**
     * The hour is not wrapped, so 12:59 becomes 13:00; drawBigHand still places it right because
     * 13 * 30 = 390 degrees equals 30 degrees.
     */
    public void addMinute() {
        if(mMinute == 59) {
            mMinute = 0;
            mHour++;
        } else {
            mMinute++;
        }
        invalidate();
    }

    /**
     * Mirrors addMinute: 0:00 becomes -1:59, and a negative hour rotates to -30 degrees, the 11
     * o'clock position.
     */
    public void subtractMinute() {
        if(mMinute == 0) {
            mMinute = 59;
            mHour--;
        } else {
            mMinute--;
        }
        invalidate();
    }

    /**
     * Seconds reset to 0 so an old second value does not nudge either hand.
     */
    public void setTime(int hour, int minute) {
        mHour = hour;
        mMinute = minute;
        mSecond = 0;
        invalidate();
    }

    public void setTime(int hour, int minute, int second) {
        mHour = hour;
        mMinute = minute;
        mSecond = second;
        invalidate();
    }

    // Initialize paints + styles
    private void init() {
        //region init frame
        mShapePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mShapePaint.setStyle(Paint.Style.STROKE);
        mShapePaint.setColor(ContextCompat.getColor(this.getContext(), android.R.color.black));
        //endregion

        //region init number
        mNumberPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNumberPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        mNumberPaint.setColor(ContextCompat.getColor(this.getContext(), android.R.color.black));
        //endregion

        //region init big hand
        mBigHandPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mBigHandPaint.setStyle(Paint.Style.FILL);
        mBigHandPaint.setColor(ContextCompat.getColor(this.getContext(), android.R.color.black));
        //endregion

        //region init little hand
        mLittleHandPaintStroke = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLittleHandPaintStroke.setStyle(Paint.Style.STROKE);
        mLittleHandPaintStroke.setColor(ContextCompat.getColor(this.getContext(), android.R.color.black));

        // No fill color is set here; initAfterChanges picks gray or yellow from the style.
        mLittleHandPaintFill = new Paint(Paint.ANTI_ALIAS_FLAG);
        mLittleHandPaintFill.setStyle(Paint.Style.FILL);
        //endregion

        //region init hand nail
        mHandNail = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHandNail.setStyle(Paint.Style.FILL_AND_STROKE);
        mHandNail.setColor(ContextCompat.getColor(this.getContext(), android.R.color.black));
        //endregion
    }

	/**
	 * Applies the style and number range and rescales the map to the current radius. It must run
	 * before onDraw because drawClockBackground needs mBitmapWorldMapResized. The resource is
	 * decoded again on every call.
	 */
	public void initAfterChanges() {

		if(mClockStyle == ClockStyle.BLACK_WHITE) {
			mBitmapWorldMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.wold_map_black_white_round);
			mLittleHandPaintFill.setColor(ContextCompat.getColor(this.getContext(), R.color.clock_little_hand_fill_gray));
		} else if (mClockStyle == ClockStyle.YELLOW) {
			mBitmapWorldMap = BitmapFactory.decodeResource(this.getResources(), R.drawable.wold_map_round);
			mLittleHandPaintFill.setColor(ContextCompat.getColor(this.getContext(), R.color.clock_little_hand_fill_yellow));
		}
		if(mClockNumberRange == ClockNumberRange.STANDARD) {
			clockStartNumber = 9;
		} else if (mClockNumberRange == ClockNumberRange.FULL) {
			clockStartNumber = 1;
		}
		// A radius of 0, from an unsized view, is raised to 1 because createScaledBitmap rejects a
		// zero width or height.
		if (mRadius == 0) {
			mRadius = 1;
		}
		mShapePaint.setStrokeWidth(mRadius / mFrameFactor);
		// The cast applies before the doubling, so a radius of 139.29 gives a 278 x 278 bitmap.
		mBitmapWorldMapResized = Bitmap.createScaledBitmap(mBitmapWorldMap, (int) mRadius * 2, (int) mRadius * 2, false);
	}

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Both minimum dimensions are set to the larger side, for example 400 for a 300 x 400
        // size.
        int min = Math.max(w, h);
        setMinimumHeight(min);
        setMinimumWidth(min);
        mWidth = w;
        mHeight = h;

        // Coordinates
        float xpad = (getPaddingLeft() + getPaddingRight());
        float ypad = (getPaddingTop() + getPaddingBottom());
        mDrawWidth = mWidth - xpad;
        mDrawHeight = mHeight - ypad;
        // The radius uses the smaller drawable side so the circle fits either way, and the center
        // sits in the middle of the padded area.
        mRadius = Math.min(mDrawWidth, mDrawHeight) / 2;
        mRadius = mRadius - mRadius / mFrameFactor;
        mDrawPointX = mDrawWidth / 2f + getPaddingLeft();
        mDrawPointY = mDrawHeight / 2f + getPaddingTop();

        //resize all components
        float littleHandStroke = mRadius / 30;
        // The minute hand outline is radius/30 wide; this runs before the zero-radius floor below.
        mLittleHandPaintStroke.setStrokeWidth(littleHandStroke);

		if(mRadius == 0) {
			mRadius = 1;
		}
		initAfterChanges();
	}

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Order matters: each step paints over the previous one, so the rim covers the map's edge
        // and the nail covers the point where the hands meet.
        drawClockBackground(canvas);

        //draw circle around element
        drawClockShape(canvas);

        //draw numbers
        drawClockFace(canvas);

        //draw clock hands
        drawHands(canvas);

        //draw nail on top of hands
        drawHandNail(canvas);
    }

    /**
     * The scaled bitmap is 2r square, so putting its top-left corner at center minus r centers it
     * under the rim.
     */
    private void drawClockBackground(Canvas canvas) {
        float bitmapLeft = mDrawPointX - mRadius;
        float bitmapTop = mDrawPointY - mRadius;
        canvas.drawBitmap(mBitmapWorldMapResized, bitmapLeft, bitmapTop, null);
    }

    private void drawClockShape(Canvas canvas) {
        canvas.drawCircle(mDrawPointX, mDrawPointY, mRadius, mShapePaint);
    }

    private void drawClockFace(Canvas canvas) {
        float posX = 0;
        // Reference marker at 12 o'clock, 5/6 of the radius above the center; every other marker
        // is a rotation of this point.
        float posY = -mRadius + mRadius / 6;
        float NumberRad = mRadius / 12;

        //draw last number circle
        canvas.drawCircle(mDrawPointX + posX, mDrawPointY + posY, NumberRad, mNumberPaint);


        //draw rest of number circles
        for (int i = clockStartNumber; i != 12; i++) {
            // Rotating by i * 30 degrees moves clockwise on screen because y grows downward: for i
            // = 3 the point (0, -5r/6) goes to (5r/6, 0), the 3 o'clock position.
            double angle = Math.toRadians(i * 30);
            float drawPosX = (float) Math.cos(angle) * posX - (float) Math.sin(angle) * posY;
            float drawPosY = (float) Math.cos(angle) * posY + (float) Math.sin(angle) * posX;
            canvas.drawCircle(mDrawPointX + drawPosX, mDrawPointY + drawPosY, NumberRad, mNumberPaint);
        }


    }

    private void drawHands(Canvas canvas) {
        drawBigHand(canvas);
        drawLittleHand(canvas);
    }

    /**
     * The hour hand turns 30 degrees per hour, 0.5 per minute and 1/120 per second, so 11:58:30
     * gives 330 + 29 + 0.25 = 359.25 degrees, just short of 12.
     */
    private void drawBigHand(Canvas canvas) {

        //convert big hand time units to radians
        float AngleBigHand = (float) (Math.toRadians(mHour * 30f + mMinute * (1 / 2f) + mSecond * (1 / 120f)));

        //define big hand radius and girth before rotation
        float HandRad = mRadius - mRadius / 3;
        float HandBottomRad = HandRad / 3;
        float HandTopRad = HandRad / 5;

        // Corners of a tapered quad pointing at 12 before rotation: a narrow tip 2r/3 above the
        // center and a wider tail HandRad/8 below it.
        PointF[] HandPoints = new PointF[]{
                new PointF(-HandTopRad / 2, -HandRad),
                new PointF(HandTopRad / 2, -HandRad),
                new PointF(-HandBottomRad / 2, HandRad / 8),
                new PointF(HandBottomRad / 2, HandRad / 8)};

        // Each point is rotated about the origin and then shifted to the view center; the array is
        // overwritten in place, so afterwards it holds screen coordinates.
        for (PointF Point : HandPoints) {
            //rotate points by big hand time
            PointF oldPoint = new PointF();
            oldPoint.set(Point);
            float x = oldPoint.x * (float) Math.cos(AngleBigHand) - oldPoint.y * (float) Math.sin(AngleBigHand);
            float y = oldPoint.y * (float) Math.cos(AngleBigHand) + oldPoint.x * (float) Math.sin(AngleBigHand);
            //apply x and y values to the points
            Point.set(mDrawPointX + x, mDrawPointY + y);
        }

        Path HandPath = new Path();
        // Visiting the corners as 0, 1, 3, 2 walks round the outline; the order 0, 1, 2, 3 would
        // cross itself and draw a bow tie.
        HandPath.moveTo(HandPoints[0].x, HandPoints[0].y);
        HandPath.lineTo(HandPoints[1].x, HandPoints[1].y);
        HandPath.lineTo(HandPoints[3].x, HandPoints[3].y);
        HandPath.lineTo(HandPoints[2].x, HandPoints[2].y);
        HandPath.lineTo(HandPoints[0].x, HandPoints[0].y);
        HandPath.close();

        canvas.drawPath(HandPath, mBigHandPaint);
    }

    private void drawLittleHand(Canvas canvas) {
        // The minute hand turns 6 degrees per minute and 0.1 per second, so 58:30 gives 348 + 3 =
        // 351 degrees.
        float AngleLittleHand = (float) (Math.toRadians(mMinute*6+mSecond*(1/10f)));

        // Longer (5r/6) and slimmer than the hour hand, with a tail of HandRad/6.
        float HandRad = mRadius - mRadius / 6;
        float HandBottomRad = HandRad / 6;
        float HandTopRad = HandRad / 10;

        PointF[] HandPoints = new PointF[]{
                new PointF(-HandTopRad / 2, -HandRad),
                new PointF(HandTopRad / 2, -HandRad),
                new PointF(-HandBottomRad / 2, HandRad / 6),
                new PointF(HandBottomRad / 2, HandRad / 6)};

        for (PointF Point : HandPoints) {
            //rotate points by little hand time
            PointF oldPoint = new PointF();
            oldPoint.set(Point);
            float x = oldPoint.x * (float) Math.cos(AngleLittleHand) - oldPoint.y * (float) Math.sin(AngleLittleHand);
            float y = oldPoint.y * (float) Math.cos(AngleLittleHand) + oldPoint.x * (float) Math.sin(AngleLittleHand);
            //apply x and y values to the points
            Point.set(mDrawPointX + x, mDrawPointY + y);
        }

        Path HandPath = new Path();
        HandPath.moveTo(HandPoints[0].x, HandPoints[0].y);
        HandPath.lineTo(HandPoints[1].x, HandPoints[1].y);
        HandPath.lineTo(HandPoints[3].x, HandPoints[3].y);
        HandPath.lineTo(HandPoints[2].x, HandPoints[2].y);
        HandPath.lineTo(HandPoints[0].x, HandPoints[0].y);
        HandPath.close();

        // Fill first, then stroke, so the outline stays visible over the fill.
        canvas.drawPath(HandPath, mLittleHandPaintFill);
        canvas.drawPath(HandPath, mLittleHandPaintStroke);
    }

    private void drawHandNail(Canvas canvas) {
        float HandNailRad = mRadius / 16;
        canvas.drawCircle(mDrawPointX, mDrawPointY, HandNailRad, mHandNail);
    }

    /**
     * Returns the size last passed to onSizeChanged, or 0 before the first one.
     */
    public int getClockHeight() {
        return mHeight;
    }

    public int getClockWidth() {
        return mWidth;
    }

	/**
	 * Feeds a new size straight into onSizeChanged to recompute the geometry and rescale the map
	 * without a layout pass; it does not call invalidate itself.
	 */
	public void changeClockSize(int width, int height) {
		int widthOld = mWidth;
		int heightOld = mHeight;
		onSizeChanged(width, height, widthOld, heightOld);
	}
}
