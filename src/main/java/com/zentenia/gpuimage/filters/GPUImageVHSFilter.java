/*
 * Renders a VHS-tape look on the input texture with a fragment shader that warps the image toward
 * its corners, wobbles and rolls it over time, adds a moving bright stripe band, darkens the edges
 * and ripples brightness in fine rows. onInit records a start time and onDraw sends the elapsed
 * seconds as iGlobalTime before each frame, so onInit must run first. update pushes the radius,
 * scale, center, aspect ratio and texture coordinate values; it runs after initialization, on
 * every output size change and from each setter.
 */
package com.zentenia.gpuimage.filters;

import android.graphics.PointF;
import android.opengl.GLES20;
import android.os.SystemClock;

import java.nio.FloatBuffer;

public class GPUImageVHSFilter extends GPUImageFilter {

	/**
	 * screenDistort scales the centered coordinate by 1 + 2.4x²y², so the axes stay put while a
	 * corner offset of 0.5 grows by 1.15 and maps to 1.075. The stripe band adds up to 0.5
	 * brightness, and the last factor (12 + fraction)/13 keeps row brightness between 12/13 and 1.
	 */
	public static final String SHADER = "" +
			"uniform mediump float iGlobalTime;           // shader playback time (in seconds)\n" +
			"varying  mediump vec2 textureCoordinate;\n" +
			"uniform sampler2D inputImageTexture;\n" +

			"const mediump vec3 W = vec3(0.2125, 0.7154, 0.0721);\n" +

			"mediump vec2 screenDistort(mediump vec2 uv)\n" +
			"{\n" +
			"\tuv = uv - vec2(0.5, 0.5);\n" +
			"\tuv = uv*1.2*(1./1.2+2.*uv.x*uv.x*uv.y*uv.y);\n" +
			"\tuv = uv + vec2(0.5,0.5);\n" +
			"\treturn uv;\n" +
			"}\n" +

			"mediump float ramp(mediump float y, mediump float start, mediump float end)\n" +
			"{\n" +
			"\tmediump float inside = step(start, y) - step(end, y);\n" +
			"\tmediump float fact = (y - start) / (end - start) * inside;\n" +
			"\treturn (1.0 - fact) * inside;\n" +
			"}\n" +

			"mediump float onOff(mediump float a, mediump float b, mediump float c)\n" +
			"{\n" +
			"\treturn step(c, sin(iGlobalTime + a * cos(iGlobalTime * b)));\n" +
			"}\n" +

			"mediump float stripes(mediump vec2 uv)\n" +
			"{\n" +
			"\tmediump float noi = 0.5;\n" +
			"\treturn ramp(mod(uv.y * 4.0 + iGlobalTime / 2.0 + sin(iGlobalTime + sin(iGlobalTime * 0.63)), 1.0), 0.5, 0.6) * noi;\n" +
			"}\n" +

			"mediump vec3 getVideo(mediump vec2 uv)\n" +
			"{\n" +
			"\tmediump vec2 look = uv;\n" +
			"\tmediump float window = 1.0 / (1.0 + 20.0 * (look.y - mod(iGlobalTime / 4.0, 1.0)) * (look.y - mod(iGlobalTime / 4.0, 1.0)));\n" +
			"\tlook.x = look.x + sin(look.y * 10.0 + iGlobalTime) / 50.0 * onOff(4.0, 4.0, 0.3) * (1.0 + cos(iGlobalTime * 80.0)) * window;\n" +
			"\tmediump float vShift = 0.4 * onOff(2.0, 3.0, 0.9) * (sin(iGlobalTime) * sin(iGlobalTime * 20.0) + (0.5 + 0.1 * sin(iGlobalTime * 200.0) * cos(iGlobalTime)));\n"+
            " look.y = mod(look.y + vShift, 1.0);\n" +
			"\tmediump vec3 video = vec3(texture2D(inputImageTexture, look));\n" +
			"\treturn video;\n" +
			"}\n" +

			"void main()\n" +
			"{\n" +
				"mediump vec2 uv = textureCoordinate;\n" +

				"uv = screenDistort(uv);\n" +
				"mediump vec3 video = getVideo(uv);\n" +
				"mediump float vigAmt = 3.0 + 0.3 * sin(iGlobalTime + 5.0 * cos(iGlobalTime * 5.0));\n" +
				"mediump float vignette = (1.0 - vigAmt * (uv.y - 0.5) * (uv.y - 0.5))*(1.0 - vigAmt * (uv.x - 0.5) * (uv.x - 0.5));\n" +

			"video = video + stripes(uv);\n" +
			"video = video * vignette;\n" +
			"video = video * (12.0 + mod(uv.y * 30.0 + iGlobalTime, 1.0)) / 13.0;\n" +

			"gl_FragColor = vec4(video, 1.0);\n" +
			"}";

	/**
	 * Sent by update as the scale value; set from the constructor or setScale.
	 */
	private float mScale = 0.5f;
	/**
	 * Sent by update as the radius value; set from the constructor or setRadius.
	 */
	private float mRadius = 1.5f;
	private float mGlobalTime = 0.0f;
	/**
	 * Uptime in milliseconds when the program was initialized; the zero point for iGlobalTime.
	 */
	private long mStartTime;

	/**
	 * Uniform locations, looked up in onInit and used by update and onDraw.
	 */
	private int mScaleLocation;
	private int mRadiusLocation;
	private int mCenterLocation;
	private int mAspectRatioLocation;
	private int mTextureCoordinate;
	private int mGlobalTimeLocation;

    /**
     * Keeps the default scale of 0.5 and radius of 1.5.
     */
    public GPUImageVHSFilter() {
        super(NO_FILTER_VERTEX_SHADER, SHADER);
    }

	public GPUImageVHSFilter(float scale, float radius) {
		super(NO_FILTER_VERTEX_SHADER, SHADER);
		mScale = scale;
		mRadius = radius;
		mGlobalTime = 0.0f;
	}

	/**
	 * Takes a caller's fragment shader; the time value only has an effect if that shader declares
	 * iGlobalTime.
	 */
	public GPUImageVHSFilter(String fragmentShader) {
		super(NO_FILTER_VERTEX_SHADER, fragmentShader);
	}

	@Override
	public void onInit() {
		super.onInit();
		mScaleLocation = GLES20.glGetUniformLocation(getProgram(), "scale");
		mRadiusLocation = GLES20.glGetUniformLocation(getProgram(), "radius");
		mCenterLocation = GLES20.glGetUniformLocation(getProgram(), "center");
		mAspectRatioLocation = GLES20.glGetUniformLocation(getProgram(), "aspectRatio");
		mTextureCoordinate = GLES20.glGetUniformLocation(getProgram(), "textureCoordinate");
		mGlobalTimeLocation = GLES20.glGetUniformLocation(getProgram(), "iGlobalTime");
		// Taken after the program is built, so the time sent in the first frame starts near zero.
		mStartTime = SystemClock.uptimeMillis();
	}

	/**
	 * Sends iGlobalTime, the seconds since the program was built, before each frame.
	 */
	@Override
	public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
		// For example, 2500 ms of uptime since onInit gives 2.5 seconds.
		mGlobalTime = (SystemClock.uptimeMillis() - mStartTime) / 1000.0f;
		setFloat(mGlobalTimeLocation, mGlobalTime);
		// The time is set before super.onDraw draws the frame.
		super.onDraw(textureId, cubeBuffer, textureBuffer);
	}

	@Override
	public void onInitialized() {
		super.onInitialized();
		// Pushes the current values once the filter is ready.
		update();
	}

	@Override
	public void onOutputSizeChanged(final int width, final int height) {
		super.onOutputSizeChanged(width, height);
		update();
	}

	/**
	 * The center is always 0.5, 0.5 and the aspect ratio 1.0, whatever the output size.
	 */
	public void update() {
		setFloat(mRadiusLocation, getRadius());
		setFloat(mScaleLocation, getScale());
		setPoint(mCenterLocation, new PointF(0.5f, 0.5f));
		setFloat(mAspectRatioLocation, 1.0f);
		setPoint(mTextureCoordinate, new PointF(0.0f, 0.0f));
	}

	public float getRadius() {
		return mRadius;
	}

	/**
	 * Pushes the new radius at once via update.
	 */
	public void setRadius(float radius) {
		mRadius = radius;
		update();
	}

	public float getScale() {
		return mScale;
	}

	/**
	 * Pushes the new scale at once via update.
	 */
	public void setScale(float scale) {
		mScale = scale;
		update();
	}

}
