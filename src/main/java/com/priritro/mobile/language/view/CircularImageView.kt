/*
 * Draws the view's drawable as a circular picture inside a ring in the border color, optionally
 * desaturated to gray. onMeasure stores the inner size (view size less twice the border) in
 * viewWidth and viewHeight, and onDraw reads only viewWidth. Each onDraw reloads the drawable into
 * image, scales it to the canvas, wraps it in a BitmapShader on paint, then draws the ring with
 * paintBorder and the picture with paint over it. The init block reads the border attributes
 * before setup builds the paints, so the border paint starts with the configured color.
 */
package com.priritro.mobile.language.view

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.drawable.BitmapDrawable
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatImageView
import com.priritro.mobile.language.R

@SuppressLint("NewApi")
class CircularImageView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : AppCompatImageView(context, attrs, defStyleAttr) {
    /**
     * Last bitmap taken from the drawable; loadBitmap keeps the earlier value when it returns
     * early or rasterizing fails.
     */
    private var image: Bitmap? = null
    private var paint: Paint? = null
    private var paintBorder: Paint? = null
    private var shader: BitmapShader? = null
    /**
     * Border thickness in pixels; it moves the circle centers and is subtracted twice from the
     * measured size.
     */
    private var borderWidth = 5
    /**
     * Inner size set in onMeasure; with an exact width of 100 and a border of 5 it is 90.
     */
    private var viewWidth = 0
    private var viewHeight = 0
    private var borderColor = 0
    private var isGray = false

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.CircularImageView)
        // The dimension comes back as pixels in a float and is truncated to an Int.
        borderWidth = typedArray.getDimension(R.styleable.CircularImageView_civ_border_width, 5f).toInt()
        borderColor =
            typedArray.getColor(R.styleable.CircularImageView_civ_border_color, context.resources.getColor(R.color.app_color_theme_5))
        typedArray.recycle()
        // Runs after borderColor is read so setup can hand that color to the border paint.
        setup()
    }

    private fun loadBitmap(canvas: Canvas) {
        val bitmapDrawable = drawable ?: return
        // A zero-sized view is skipped before any bitmap is allocated.
        if (width == 0 || height == 0) {
            return
        }
        if (bitmapDrawable is BitmapDrawable) {
            image = bitmapDrawable.bitmap
        } else {
            try {
                // Bitmap.createBitmap throws IllegalArgumentException for a width or height of 0
                // or less, for example a drawable with no intrinsic size reporting -1; the catch
                // below leaves image unchanged.
                val bitmap = Bitmap.createBitmap(
                    bitmapDrawable.intrinsicWidth,
                    bitmapDrawable.intrinsicHeight,
                    Bitmap.Config.ARGB_8888
                )
                val bitmapCanvas = Canvas(bitmap)
                // Bounds follow the bitmap, so the whole drawable is drawn at its intrinsic size.
                bitmapDrawable.setBounds(0, 0, bitmap.width, bitmap.height)
                bitmapDrawable.draw(bitmapCanvas)
                image = bitmap
            } catch (e: IllegalArgumentException) {
                e.printStackTrace()
            }
        }
    }

    private fun measureHeight(measureSpecHeight: Int, measureSpecWidth: Int): Int {
        var result = 0
        val specMode = MeasureSpec.getMode(measureSpecHeight)
        var specSize = MeasureSpec.getSize(measureSpecHeight)
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            // Outside EXACTLY mode the last measured height is kept (less the two pixels added
            // below), which on the first pass is 0.
            result = measuredHeight - 2
        }
        // The two pixels are added in both branches, so an exact spec of 200 yields 202, while the
        // non-exact branch cancels them out.
        result += 2
        return result
    }

    private fun measureWidth(measureSpecWidth: Int): Int {
        var result = 0
        val specMode = MeasureSpec.getMode(measureSpecWidth)
        val specSize = MeasureSpec.getSize(measureSpecWidth)
        if (specMode == MeasureSpec.EXACTLY) {
            result = specSize
        } else {
            // As with height, a non-exact spec keeps the last measured width, so the size
            // depends on an earlier measure pass.
            result = measuredWidth
        }
        return result
    }

    private fun setup() {
        paint = Paint()
        paint!!.isAntiAlias = true
        paint!!.isFilterBitmap = true
        // The first call goes through setBorderColor, which also invalidates the view.
        if (paintBorder == null) {
            paintBorder = Paint()
            setBorderColor(borderColor)
        } else {
            paintBorder!!.color = borderColor
        }
        paintBorder!!.isAntiAlias = true
        paintBorder!!.isFilterBitmap = true
        // A software layer is needed for the shadow layer set on paintBorder below, since older
        // hardware-accelerated rendering draws shadow layers only for text.
        setLayerType(View.LAYER_TYPE_SOFTWARE, paintBorder)
        paintBorder!!.setShadowLayer(0f, 0f, 0f, borderColor)
    }

    @SuppressLint("DrawAllocation")
    public override fun onDraw(canvas: Canvas) {
        loadBitmap(canvas) //获取imageview的图片资源
        if (image == null) { //图片资源为空
            return //不绘制
        }
        var canvasWidth = 0
        //根据canvas尺寸确定位图宽高,无效时取30
        canvasWidth = if (canvas.width > 0) canvas.width else 30
        var canvasHeight: Int = if (canvas.height > 0) {
            canvas.height
        } else {
            30
        }
        // A new scaled copy the size of the whole canvas is made on every draw, which is why
        // DrawAllocation is suppressed.
        val bitmap =
            Bitmap.createScaledBitmap(image!!, canvasWidth, canvasHeight, false)
        // The shader maps the bitmap from the canvas origin, so the circle shows the part of the
        // image under its own position; CLAMP repeats edge pixels beyond the bitmap.
        shader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
        paint!!.shader = shader
        // The gray filter is set while isGray holds and cleared again by setGray(false).
        if (isGray) {
            val flatMatrix = ColorMatrix() //创建一个颜色矩阵
            flatMatrix.setSaturation(0f) //设置饱和度
            val grayColorFilter = ColorMatrixColorFilter(flatMatrix) //颜色矩阵过滤器
            paint!!.colorFilter = grayColorFilter //设置画笔过滤器 呈现灰色图片
        } else {
            paint!!.colorFilter = null
        }
        //绘制边框圆环和图片
        canvas.drawCircle(
            (viewWidth / 2 + borderWidth).toFloat(),
            (viewWidth / 2 + borderWidth).toFloat(),
            (viewWidth / 2 + borderWidth).toFloat() - 3f,
            paintBorder!!
        )
        // With viewWidth 90 and border 5, both circles are centered at 50; the ring has radius 47
        // and the picture radius 42, leaving a 5-pixel visible band.
        canvas.drawCircle(
            (viewWidth / 2 + borderWidth).toFloat(),
            (viewWidth / 2 + borderWidth).toFloat(),
            (viewWidth / 2).toFloat() - 3f,
            paint!!
        )
    }

    protected override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = measureWidth(widthMeasureSpec) //设置宽高
        val height = measureHeight(heightMeasureSpec, widthMeasureSpec)
        // viewHeight is stored here, but the drawing positions use viewWidth for both axes.
        viewWidth = width - borderWidth * 2 //控件实际宽高需要排除到border的宽度
        viewHeight = height - borderWidth * 2
        setMeasuredDimension(width, height)
    }

    fun setBorderColor(borderColor: Int) {
        // The null check allows a call before setup has created paintBorder.
        if (paintBorder != null) paintBorder!!.color = borderColor
        this.borderColor = borderColor
        invalidate()
    }

    fun setBorderWidth(borderWidth: Int) {
        // onDraw uses the new value at once, but viewWidth keeps the old inner size until the next
        // onMeasure.
        this.borderWidth = borderWidth
        invalidate()
    }

    fun setGray(gray:Boolean){
        // The filter is applied or cleared on the next onDraw.
        isGray = gray
        invalidate()
    }
}
