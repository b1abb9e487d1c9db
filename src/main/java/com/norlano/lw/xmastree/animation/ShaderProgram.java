package com.norlano.lw.xmastree.animation;

import android.opengl.GLES20;

/**
 * Compiles shaders and links them into a GL program.
 */
public class ShaderProgram {

    /** Returns the shader handle; throws when the source does not compile. */
    public static int compileShader(int type, String source) {
        // This needs a current GL ES 2.0 context on the calling thread, as every GLES20 call does.
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // Status 0 means failure. The log is read before the shader is deleted, because deleting
        // it discards the log.
        if (status[0] == 0) {
            String log = GLES20.glGetShaderInfoLog(shader);
            GLES20.glDeleteShader(shader);
            throw new RuntimeException("Error compiling shader: " + log);
        }
        return shader;
    }

    /** Binds attributeNames[i] to location i, then links; throws when linking fails. */
    public static int linkProgram(int vertexShader, int fragmentShader, String[] attributeNames) {
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        for (int i = 0; i < attributeNames.length; i++) {
            // Bindings take effect only when the program links, so they come first. For example,
            // names {a, b} put b at location 1.
            GLES20.glBindAttribLocation(program, i, attributeNames[i]);
        }
        GLES20.glLinkProgram(program);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            String log = GLES20.glGetProgramInfoLog(program);
            // Only the program is deleted on failure; both shaders stay with the caller.
            GLES20.glDeleteProgram(program);
            throw new RuntimeException("Error linking program: " + log);
        }
        return program;
    }
}
