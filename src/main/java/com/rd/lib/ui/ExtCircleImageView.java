/*
 * Draws the view's drawable clipped to a circle or a rounded rectangle by filling that shape with
 * a paint whose BitmapShader holds the image. In circle mode onMeasure squares the view and stores
 * the diameter and radius. onSizeChanged builds the rect that the rounded shape fills. onDraw
 * rebuilds the shader on every draw and then fills the chosen shape. setImageType switches the
 * mode and requests a new layout, so measuring runs again before the next draw uses the new sizes.
 */
package com.rd.lib.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/***
 * 圆圈和圆角的图片。
 */
public class ExtCircleImageView extends ImageView {
    // 默认为圆角类型。
    private int shapeType = 6;

    // 圆角半径（px）
    private float cornerRadius = 15;

    // 图片形状类型：圆形、圆角矩形
    private final int shapeCircle = 5;
    /**
     * Defined as one past the circle value, so the default of 6 in shapeType selects the rounded
     * shape.
     */
    private final int shapeRounded = shapeCircle + 1;

    // 为圆形图像提供半径
    private int radius;
    /**
     * Set only in onMeasure and only in circle mode, so both stay 0 until the view is first
     * measured as a circle.
     */
    private int diameter;

    // 绘制图像用的画笔
    private Paint paint = new Paint();
    // 为我们的图像提供Shader渲染着色器
    private BitmapShader shader;
    // 我们需要根据需要调节图片缩放大小，所以这里使用矩阵Matrix
    private Matrix matrix;
    // 在绘制圆角矩形的时候使用的rect
    private RectF rect;

    // true 为圆形，否则为圆角类型
    public void setImageType(boolean isCircle) {
        if (isCircle) {
            shapeType = shapeCircle;
        }
        else {
            shapeType = shapeRounded;

        }

        // The new shape changes the measured size, radius and diameter, so the view is laid out
        // again.
        requestLayout();
        invalidate();
    }

    public ExtCircleImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Anti-aliasing smooths the curved edges of both the circle and the corners.
        paint.setAntiAlias(true);
    }

    // 圆形时将宽高统一为较小的一边
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (shapeType == shapeCircle) {

            // Example: a view measured at 200 by 120 becomes 120 by 120, with radius 60.
            diameter = Math.min(getMeasuredWidth(), getMeasuredHeight());
            radius = diameter / 2;

            setMeasuredDimension(diameter, diameter);
        }
    }

    // 将drawable 转化为Bitmap
    private Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        // A drawable with no intrinsic size, such as a ColorDrawable, reports -1 and is drawn at
        // the view's size instead.
        int width = drawable.getIntrinsicWidth() > 0 ? drawable.getIntrinsicWidth() : getWidth();
        int height = drawable.getIntrinsicHeight() > 0 ? drawable.getIntrinsicHeight() : getHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(canvas);

        return bitmap;
    }

    private void updateShader() {
        Drawable drawable = getDrawable();
        if (null == drawable) {
            return;
        }

        // Both paths, the drawable's own bitmap and a freshly drawn copy, feed the same shader
        // setup, so any drawable type works.
        Bitmap bitmap = drawableToBitmap(drawable);
        if (null != bitmap) {
            matrix = new Matrix();
            shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
            float scale = 1.0f;
            if (shapeType == shapeCircle) {
                // The bitmap's shorter side is scaled to the diameter so the image fills the
                // circle: a 300 by 400 bitmap in a 120 diameter gives scale 0.4.
                int bSize = Math.min(bitmap.getWidth(), bitmap.getHeight());
                scale = diameter * 1.0f / bSize;

            } else if (shapeType == shapeRounded) {
                // The larger ratio makes the bitmap cover the whole view, anchored at the top
                // left: a 100 by 50 bitmap in a 200 by 200 view gives max(2, 4) = 4.
                scale = Math.max(getWidth() * 1.0f / bitmap.getWidth(),
                        getHeight() * 1.0f / bitmap.getHeight());

            }

            // The scale stays 1 when neither shape matches.
            matrix.setScale(scale, scale);
            shader.setLocalMatrix(matrix);
            paint.setShader(shader);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // 在绘制之前更新shader和Matrix中的值
        if (null == getDrawable()) {
            return;
        }

        // Rebuilt on every draw, so a new drawable or a new size takes effect without any other
        // hook.
        updateShader();

        // The circle is centred at (radius, radius), which is the middle of the square that
        // onMeasure set.
        if (shapeType == shapeRounded) {
            // 绘制圆角矩形
            canvas.drawRoundRect(rect, cornerRadius, cornerRadius, paint);

        } else {
            // 绘制圆形
            canvas.drawCircle(radius, radius, radius, paint);

        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // 当大小变化的时候，重新生成圆角矩形
        // Built in either shape, so a switch to rounded that keeps the size still has it.
        rect = new RectF(0, 0, getWidth(), getHeight());
    }
}
