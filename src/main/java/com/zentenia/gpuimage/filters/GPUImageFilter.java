/*
 * Wraps one shader program. init builds it on the GL context that is current, onDraw binds the
 * quad and texture and draws, and destroy deletes the program and clears the flag so a later init
 * can rebuild it. Subclasses hook in through onInit, onInitialized and onOutputSizeChanged. They
 * set uniforms with setFloat and setPoint, which only queue the call. The queue runs inside onDraw
 * after this program is made current, so queued uniforms always reach this program. Every GL call
 * must come from the thread whose context built the program.
 */
package com.zentenia.gpuimage.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

import java.nio.FloatBuffer;
import java.util.LinkedList;

/**
 * A GL program that draws a texture over the whole output. Uniform values are queued and sent on
 * the GL thread just before the next draw.
 */
public class GPUImageFilter {
    /**
     * Passes the quad's position through unchanged and hands on the texture coordinate. The
     * attribute names must match the ones onInit looks up.
     */
    public static final String NO_FILTER_VERTEX_SHADER = "" +
            "attribute vec4 position;\n" +
            "attribute vec4 inputTextureCoordinate;\n" +
            "varying vec2 textureCoordinate;\n" +
            "void main()\n" +
            "{\n" +
            "    gl_Position = position;\n" +
            "    textureCoordinate = inputTextureCoordinate.xy;\n" +
            "}";
    public static final int NO_TEXTURE = -1;

    /**
     * Uniform writes waiting for the GL thread, guarded by their own lock.
     */
    private final LinkedList<Runnable> mRunOnDraw = new LinkedList<Runnable>();
    private final String mVertexShader;
    private final String mFragmentShader;
    /**
     * Program and location handles, valid only on the context that ran onInit.
     */
    private int mGLProgId;
    private int mGLAttribPosition;
    private int mGLUniformTexture;
    private int mGLAttribTextureCoordinate;
    /**
     * Set by init and cleared by destroy. onDraw draws nothing while it is false.
     */
    private boolean mIsInitialized;

    public GPUImageFilter(String vertexShader, String fragmentShader) {
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /** Builds the program on the current GL context, then lets the filter send its values. */
    public final void init() {
        // The flag is set between the two hooks, so onInitialized runs on a filter that already
        // reports itself built.
        onInit();
        mIsInitialized = true;
        onInitialized();
    }

    public void onInit() {
        // An override that skips this call leaves the program and locations at 0.
        mGLProgId = loadProgram(mVertexShader, mFragmentShader);
        mGLAttribPosition = GLES20.glGetAttribLocation(mGLProgId, "position");
        mGLUniformTexture = GLES20.glGetUniformLocation(mGLProgId, "inputImageTexture");
        mGLAttribTextureCoordinate = GLES20.glGetAttribLocation(mGLProgId, "inputTextureCoordinate");
    }

    public void onInitialized() {
    }

    public final void destroy() {
        mIsInitialized = false;
        // The id is kept, so getProgram returns a deleted name until init runs again.
        GLES20.glDeleteProgram(mGLProgId);
    }

    public void onOutputSizeChanged(int width, int height) {
    }

    /** Draws textureId through the program over the quad cubeBuffer, sampled at textureBuffer. */
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // Made current before the queue runs, because glUniform calls go to the current program.
        GLES20.glUseProgram(mGLProgId);
        runPendingOnDrawTasks();
        // Nothing is drawn before init has run, or after destroy.
        if (!mIsInitialized) {
            return;
        }
        cubeBuffer.position(0);
        // Two floats per vertex, tightly packed. The position is reset to 0 so GL reads from the
        // first vertex.
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, cubeBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);
        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);
        if (textureId != NO_TEXTURE) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
            // The sampler reads from texture unit 0.
            GLES20.glUniform1i(mGLUniformTexture, 0);
        }
        // Four vertices drawn as a strip make the quad's two triangles.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(mGLAttribPosition);
        GLES20.glDisableVertexAttribArray(mGLAttribTextureCoordinate);
        // Attributes and the texture are unbound so that no state carries into the next draw.
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public int getProgram() {
        return mGLProgId;
    }

    /**
     * Queued rather than sent, because the caller may not be on the GL thread. The value reaches
     * the program at the next onDraw.
     */
    protected void setFloat(final int location, final float floatValue) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform1f(location, floatValue);
            }
        });
    }

    /**
     * The point's x and y are read when the task runs, not when it is queued, so a change to point
     * before then is seen.
     */
    protected void setPoint(final int location, final PointF point) {
        runOnDraw(new Runnable() {
            @Override
            public void run() {
                GLES20.glUniform2fv(location, 1, new float[]{point.x, point.y}, 0);
            }
        });
    }

    private void runOnDraw(Runnable runnable) {
        synchronized (mRunOnDraw) {
            mRunOnDraw.addLast(runnable);
        }
    }

    private void runPendingOnDrawTasks() {
        // The lock is held while the tasks run, so a thread queueing work meanwhile waits.
        synchronized (mRunOnDraw) {
            while (!mRunOnDraw.isEmpty()) {
                mRunOnDraw.removeFirst().run();
            }
        }
    }

    private static int loadProgram(String vertexSource, String fragmentSource) {
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER, vertexSource);
        int fragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders can be deleted once linked. GL keeps them while they stay attached to the
        // program.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        return program;
    }

    private static int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }
}
