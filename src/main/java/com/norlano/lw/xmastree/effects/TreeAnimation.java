/*
 * Drives the color animations of a tree drawn as points. Each call to advance runs the update
 * method of the active mode, which rewrites per-vertex color and point-scale values in vertexData
 * by comparing each vertex's stored height (thresholds) or angle (phases) with a moving front.
 * Changed data is copied into a direct buffer, and draw uploads it to the color vertex buffer
 * before drawing the points. initGl must run once with a current GL context first, because advance
 * and draw return early until initialized is set. setMode starts an effect, each effect sets mode
 * back to 0 when it ends, and progress with the previous and current color index feed
 * getBlendedColor.
 */
package com.norlano.lw.xmastree.effects;

import android.content.Context;
import android.opengl.GLES20;

import com.norlano.lw.xmastree.lite.R;
import com.norlano.lw.xmastree.animation.ColorUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

/**
 * Mode numbers as dispatched in advance: 1 drop, 2 sweep, 3 bounce, 4 fall, 5 rise, 6 ripple, 7
 * twinkle, 8 spin; 0 matches no case and leaves the colors as they are.
 */
public class TreeAnimation extends BaseRenderer {
    final static int MODE_SWEEP = 2;
    /**
     * Active effect number; every update method resets it to 0 when its effect ends, after which
     * advance only forwards time to the base class.
     */
    int mode;
    /**
     * progress is the 0..1 completion read by getBlendedColor; period is the interval between
     * recolors in the timed modes, switched between a fast value and 1 second whenever
     * phaseElapsed passes phaseDuration; totalDuration ends those modes.
     */
    float progress, period, phaseDuration, phaseElapsed, totalDuration;
    FloatBuffer vertexBuffer;
    /**
     * advance sets uploadNeeded after refreshing vertexBuffer from vertexData, and draw clears it
     * once it has uploaded, so the GPU copy is only rewritten when new data has been copied.
     */
    boolean dataChanged = true,uploadNeeded = false;
    /**
     * The height front travels between maxHeight and minHeight and is compared with each vertex's
     * thresholds value; at 1.5 units per second one bounce leg takes (5.25 + 0.22) / 1.5 ≈ 3.6 s.
     */
    float maxHeight = 5.25f,
                minHeight = -0.22f,
            glowWidth = 0.35f,  // width of the glow band at the wave front
            scale = 4.01f; // scales all colors
    /**
     * Source for palette in resetColors; changed only in single-color mode.
     */
    float[] defaultColors = {
            1, 0.51f, 0.18f,  // orange
            1, 0.77f, 0.18f,  // yellow
            0.28f, 1, 0.28f, // green
            0.18f, 0.77f, 1,  // teal
            0.18f, 0.18f, 1,  // blue
            0.77f, 0.18f, 1,  // purple
            1, 0.41f, 0.41f,  // red
            1, 0.18f, 0.18f,  // red, too
            1, 0.51f, 0.18f  // orange, again
    };
    /**
     * Overwritten in the constructor from color resources via setBaseColor, then copied into
     * endColors by resetColors.
     */
    float[] baseColors = {
            1, 0.51f, 0.18f, //  orange
            1, 0.77f, 0.18f,  // yellow
            0.28f, 1, 0.28f, // green
            0.18f, 0.77f, 1,  // teal
            0.18f, 0.18f, 1,  // blue
            0.77f, 0.18f, 1,  // purple
            1, 0.41f, 0.41f,  // red
            1, 0.18f, 0.18f,  // red, too
            1, 0.51f, 0.18f  // orange, again
    };
    /**
     * Colors actually drawn. Every lookup uses index*3+k modulo 24, so only the first eight colors
     * (24 floats) are reachable, and a lookup for index 8 wraps to slot 0.
     */
    float[] palette = {
            1, 0.51f, 0.18f, //  orange
            1, 0.77f, 0.18f,  // yellow
            0.28f, 1, 0.28f, // green
            0.18f, 0.77f, 1,  // teal
            0.18f, 0.18f, 1,  // blue
            0.77f, 0.18f, 1,  // purple
            1, 0.41f, 0.41f,  // red
            1, 0.18f, 0.18f,  // red, too
            1, 0.51f, 0.18f  // orange, again
    };
    /**
     * Only feeds activeColorAlt.
     */
    float[] endColors = {
            1, 0.51f, 0.18f,  // orange
            1, 0.77f, 0.18f, // yellow
            0.28f, 1, 0.28f,  // green
            0.18f, 0.77f, 1,  // teal
            0.18f, 0.18f, 1,  // blue
            0.77f, 0.18f, 1,  // purple
            1, 0.41f, 0.41f,  // red
            1, 0.18f, 0.18f,  // red, too
            1, 0.51f, 0.18f  // orange, again
    };
    int colorCount = palette.length;

    /**
     * Allowed next colors for each color index 0..8, used by pickNext, advanceSequence and
     * chooseNextIndex; the forward flag selects between the forward and backward lists where both
     * are consulted.
     */
    Hashtable<Integer, ArrayList<Integer>> forwardNeighbors = new Hashtable<Integer, ArrayList<Integer>>(9);
    Hashtable<Integer, ArrayList<Integer>> backwardNeighbors = new Hashtable<Integer, ArrayList<Integer>>(9);
    /**
     * The palette and endColors entries for currentIndex, multiplied by scale; recomputed whenever
     * currentIndex changes through setCurrentIndex, chooseNextIndex or chooseRandomIndex.
     */
    float[] activeColor = new float[3], activeColorAlt = new float[3];
    /**
     * Color index for each of the four vertex segments; entry i matches the bounds pair i in
     * segmentBounds.
     */
    int[] sequence= new int[4];
    public volatile boolean visible = false;
    public boolean initialized = false;
    boolean forward = true;
    int pulseCount = 0;
    /**
     * Segment currently filled by the rise effect, counting down from 3 to 0.
     */
    int stepIndex = 3;
    /**
     * Shared by modes: the height of the moving front in drop, bounce and fall, and elapsed
     * seconds in ripple, twinkle and spin.
     */
    float elapsed = 2.0f * maxHeight;
    float direction = -1;
    private int currentIndex = 0;
    /**
     * Rotating front in radians, counted down from 2π in sweep, rise and fall and compared with
     * each vertex's phases value; spin counts it up instead.
     */
    float angle = 6.2831855f;
    /**
     * flashesLeft counts the remaining turns in sweep mode; previousIndex is the color
     * getBlendedColor blends from, with -1 meaning none.
     */
    int flashesLeft, previousIndex;
    float periodElapsed;

    int[] segmentBounds; // start and end vertex of each of the four segments
    /**
     * vertexData holds four floats per vertex (red, green, blue and point scale), the contents of
     * the color buffer; phases and thresholds hold each vertex's angle and height, which are
     * compared with the fronts.
     */
    float[] vertexData, phases, thresholds;
    /**
     * vertexBufferId2 is the color buffer allocated in initGl and rewritten in draw;
     * componentCount is the float count per vertex in vertexData.
     */
    int vertexBufferId2, componentCount;

    /**
     * Fills baseColors from resources before resetColors copies them into endColors; in
     * single-color mode all four color tables become the same orange. The buffer ids are passed
     * in: positions and time attributes live in positionBuffer, colors and scale in colorBuffer.
     */
    public TreeAnimation(Context context, int positionBuffer, int indexBuffer, int colorBuffer, boolean singleColor) {
        super(context);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_orange_300, 1f),0);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_yellow_300, 1f),1);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_green_300, 1f),2);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_cyan_300, 1f),3);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_blue_300, 1f),4);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_purple_300, 1f),5);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_red_300, 1f),6);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_red_300, 1f),7);
        setBaseColor(ColorUtils.colorToRgba(this.context, R.color.md_orange_300, 1f),8);
        buildNeighborMaps();

        if(singleColor) {
            float[] orange = {1.0f, 0.51f, 0.18f};
            for(int color = 0; color < palette.length/3; color++)
                for (int component = 0; component < 3; component++)
                    defaultColors[color * 3 + component] = baseColors[color * 3 + component] = palette[color * 3 + component] = endColors[color * 3 + component] = orange[component];
        }

        resetColors();
        // currentIndex is still 0 here, so (currentIndex + colorI) % 3 is simply colorI and both
        // active colors start as slot 0 times scale.
        for (int colorI = 0; colorI < 3; colorI++) {
            activeColor[colorI] = palette[(currentIndex + colorI) % 3] * scale;
            activeColorAlt[colorI] = endColors[(currentIndex + colorI) % 3] * scale;
        }

        mode = 0;
        previousIndex = -1;
        // -1 marks that no color is chosen yet: getBlendedColor then returns black and
        // chooseNextIndex starts from color 0.
        currentIndex = -1;
        progress = 0;
        period = 0.3f;
        phaseDuration = 5.0f;
        totalDuration = 16f;
        phaseElapsed = 0;
        segmentBounds = new int[8];
        vertexBufferId = positionBuffer;
        indexBufferId = indexBuffer;
        vertexBufferId2 = colorBuffer;
        vertexShaderRes = R.raw.e_tree_vert;
        fragmentShaderRes = R.raw.e_tree_frag;
        // The first four attributes come interleaved from the position buffer, a_Color and a_Scale
        // from the color buffer, matching the offsets used in draw.
        attributeNames = new String[]{"a_Position", "a_TimeOn", "a_TimeOffset", "a_TimeAux", "a_Color", "a_Scale"};
        setAttributeSizes(new int[]{3, 1, 1, 1, 3, 1});
        attributeLocations = new int[attributeNames.length];
        uniformNames = new String[]{ "u_MVPMatrix", "u_HeightOfNearPlane", "u_Time", "u_Texture"};
        uniformLocations = new int[uniformNames.length];

        // Sizes all per-vertex arrays; draw uploads and draws exactly this many points.
        vertexCount = 5580;
        // Six floats per vertex in the position buffer: three position floats and the three time
        // attributes, which draw reads at a 24-byte stride.
        stride = 3 + 1 + 1 + 1;
        vertices = new float[vertexCount * stride];
        componentCount = 4;
        vertexData = new float[vertexCount * componentCount];
        phases = new float[vertexCount];
        thresholds = new float[vertexCount];
        // An exception thrown while starting the loader is caught and discarded.
        try
        {
            (new TreeDataLoader(this)).start();
        } catch (Exception e)
        {

        }
    }

    /**
     * t0 and t1 are ignored and the component comes straight from activeColor, so drop and ripple
     * paint every vertex they touch with the same color.
     */
    float activeColorComponent(int n, float t0, float t1) { return activeColor[n]; }

    /**
     * Keys 0 to 8 match palette slots, and no forward list contains its own key. Backward 5 has
     * only two entries, so after the colors already in sequence are removed a caller may have no
     * candidate left and falls back to a repeat.
     */
    void buildNeighborMaps() {
        forwardNeighbors.put(0, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{2,3,4,5})));
        forwardNeighbors.put(1, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{3,4,5})));
        forwardNeighbors.put(2, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{0,5,6,7})));
        forwardNeighbors.put(3, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{0,1,6,7})));
        forwardNeighbors.put(4, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{0,1,6,7})));
        forwardNeighbors.put(5, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{0,1,2})));
        forwardNeighbors.put(6, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{2,3,4})));
        forwardNeighbors.put(7, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{2,3,4})));
        forwardNeighbors.put(8, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{2,3,4,5})));

        backwardNeighbors.put(0, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{1,6,7})));
        backwardNeighbors.put(1, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{0,6,7})));
        backwardNeighbors.put(2, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{1,3,4})));
        backwardNeighbors.put(3, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{2,4,5})));
        backwardNeighbors.put(4, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{2,3,5})));
        backwardNeighbors.put(5, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{4,7})));
        backwardNeighbors.put(6, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{7,0,1})));
        backwardNeighbors.put(7, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{6,0,1,5})));
        backwardNeighbors.put(8, new ArrayList<Integer>(
                Arrays.asList(new Integer[]{1,6,7})));
    }

    /**
     * Ignored until initGl has run, since vertexBuffer is created there. After the mode's update,
     * any change is copied with clear, put and flip, so position 0 and the limit span the whole
     * array for the upload in draw.
     */
    @Override
    public void advance(float sec) {
        if(!initialized)  return;
        super.advance(sec);

        switch(mode){
            case MODE_SWEEP:
                updateSweep(sec);
                break;
            case 3:
                updateBounce(sec);
                break;
            case 4:
                updateFall(sec);
                break;
            case 5:
                updateRise(sec);
                break;
            case 7:
                updateTwinkle(sec);
                break;
            case 8:
                updateSpin(sec);
                break;
            case 1:
                updateDrop(sec);
                break;
            case 6:
                updateRipple(sec);
                break;
        }
        if(dataChanged){
            vertexBuffer.clear();
            vertexBuffer.put(vertexData, 0, vertexData.length);
            vertexBuffer.flip();
            dataChanged = false;
            uploadNeeded = true;
        }
    }

    public void onSelected(int treeIndex){
    }

    /**
     * Starts an effect with fresh state. Modes 1 to 4 use colorIndex as the active color, while
     * modes 5 to 8 ignore it and take colors from the neighbor maps. phaseDuration is not reset,
     * so a new timed mode starts with whatever phase length the last one left.
     */
    public void setMode(int newMode, int colorIndex) {
        mode = newMode;

        // The drop front starts at the top and moves down.
        if(mode == 1) {
            elapsed = maxHeight;
            direction = -1;
            progress = 0;
            setCurrentIndex(colorIndex);
        }
        if (mode == 2) {
            // Sweep runs two full turns, and updateSweep picks a random color for the second.
            flashesLeft = 2;
            angle = 6.2831855f;
            progress = 0;
            setCurrentIndex(colorIndex);
        }
        if (mode == 3) {
            elapsed = maxHeight;
            direction = -1;
            progress = 0;
            setCurrentIndex(colorIndex);
        }
        if (mode == 4) {
            direction = -1;
            angle = 6.2831855f;
            elapsed = maxHeight;
            progress = 0;
            setCurrentIndex(colorIndex);
        }
        if (mode == 5) {
            // Rise starts at segment 3, whose color pickNext takes from the forward neighbors of
            // previousIndex.
            angle = 6.2831855f;
            stepIndex = 3;
            progress = 1;
            forward = Math.random() < 0.5;
            pickNext(stepIndex);
        }
        if (mode == 6) {
            elapsed = 0;
            periodElapsed = 0;
            phaseElapsed = 0;
            // Random length between 16 and 20 seconds.
            totalDuration = (float)(Math.random() * 4 + 16);
            // A period of exactly 1 is the slow phase left by an earlier run and is kept; any
            // other value is replaced by the fast interval.
            if(period != 1f)
                period = 0.3f;
            progress = 1;
        }
        if (mode == 7) {
            if(period != 1f)
                period = 0.15f;
            elapsed = 0;
            periodElapsed = 0;
            phaseElapsed = 0;
            totalDuration = (float)(Math.random() * 4 + 16);
            progress = 1;
            forward = Math.random() < 0.5;
        }
        if (mode == 8) {
            if(period != 1f)
                period = 0.15f;
            elapsed = 0;
            periodElapsed = 0;
            phaseElapsed = 0;
            totalDuration = (float)(Math.random() * 4 + 16);
            progress = 1;
        }
    }


    /**
     * Records segment i as vertices st to ed-1, since the update loops stop before ed; i must be
     * 0..3 to fit the eight entries of segmentBounds.
     */
    void setSegment(int i, int st, int ed) {
        segmentBounds[i*2+0] = st;
        segmentBounds[i*2+1] = ed;
        float m = 0, mi = 20f;
        for(int v = st; v < ed; v++) {
            if(m < thresholds[v])
                m = thresholds[v];
            if(mi > thresholds[v])
                mi = thresholds[v];
        }
    }

    /**
     * Either rebuilds the whole sequence from segment 3 downward through pickNext, or shifts it
     * one place toward index 0 and appends a neighbor of the last color that differs from the
     * three before it. Example, moving forward: {2,5,0,3} shifts to {5,0,3,3}. forwardNeighbors of
     * 3 is {0,1,6,7}; removing 5, 0 and 3 leaves {1,6,7}, and choosing 6 gives {5,0,3,6} with
     * currentIndex 0.
     */
    void advanceSequence(boolean reselectAll) {
        int i = 0;
        for(; i < 3; i++) {
            if(sequence[3] != sequence[i])
                break;
        }
        // Each pickNext(i) avoids the colors already chosen above i, so going from 3 down keeps
        // the segments distinct where the maps allow.
        if(reselectAll) {
            for(i = 3; i>= 0; i--)
                pickNext(i);
        }else {
            for (i = 0; i < 3; i++)
                sequence[i] = sequence[i + 1];
            List<Integer> t = forward ? (ArrayList<Integer>) forwardNeighbors.get(sequence[3]).clone() :
                                            (ArrayList<Integer>) backwardNeighbors.get(sequence[3]).clone();
            // Removal works on a copy so the shared neighbor lists keep their entries; == between
            // the list's Integer and an int unboxes, so values are compared.
            List<Integer> n = new ArrayList<>(t);
            for(i = 0; i < 3; i++) {
                for(int j = n.size()-1; j>=0; j--) {
                    if(n.get(j) == sequence[i]) {
                        n.remove(j);
                    }
                }
            }
            // If every candidate was removed, the color of segment 0 is reused.
            int s = sequence[0];
            if(n.size() > 0)
                s = n.get((int)(n.size() * Math.random()));
            sequence[3] = s;
        }
        // currentIndex follows segment 1.
        previousIndex = currentIndex;
        currentIndex = sequence[1];
    }

    @Override
    public void draw(float[] pMVPMatrix) {
        if(!initialized)
            return;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUseProgram(programId);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId);
        GLES20.glEnableVertexAttribArray(attributeLocations[0]);
        // Position at byte 0, a_TimeOn at 12, a_TimeOffset at 16 and a_TimeAux at 20, all within a
        // 24-byte stride.
        GLES20.glVertexAttribPointer(attributeLocations[0], 3, GLES20.GL_FLOAT, false, 6*4, 0);
        GLES20.glEnableVertexAttribArray(attributeLocations[1]);
        GLES20.glVertexAttribPointer(attributeLocations[1], 1, GLES20.GL_FLOAT, false, 6*4, 3*4);
        GLES20.glEnableVertexAttribArray(attributeLocations[2]);
        GLES20.glVertexAttribPointer(attributeLocations[2], 1, GLES20.GL_FLOAT, false, 6*4, 4*4);
        GLES20.glEnableVertexAttribArray(attributeLocations[3]);
        GLES20.glVertexAttribPointer(attributeLocations[3], 1, GLES20.GL_FLOAT, false, 6*4, 5*4);
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId2);

        if(uploadNeeded) {
            uploadNeeded = false;
            // Writes 4 components × 4 bytes × 5580 vertices = 89280 bytes, the full size allocated
            // in initGl.
            GLES20.glBufferSubData(GLES20.GL_ARRAY_BUFFER, 0, componentCount*4*vertexCount, vertexBuffer);
        }
        GLES20.glEnableVertexAttribArray(attributeLocations[4]);
        // a_Color reads three floats and a_Scale one float at byte 12 of each 16-byte record.
        GLES20.glVertexAttribPointer(attributeLocations[4], 3, GLES20.GL_FLOAT, false, 4*4, 0);
        GLES20.glEnableVertexAttribArray(attributeLocations[5]);
        GLES20.glVertexAttribPointer(attributeLocations[5], 1, GLES20.GL_FLOAT, false, 4*4, 3*4);

        GLES20.glUniformMatrix4fv(uniformLocations[0], 1, false, pMVPMatrix, 0);
        GLES20.glUniform1f(uniformLocations[1], heightOfNearPlane);
        GLES20.glUniform1f(uniformLocations[2], time);
        // u_Texture is set to texture unit 0.
        GLES20.glUniform1i(uniformLocations[3], 0);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, vertexCount);

    }

    /**
     * Copies the red, green and blue of rgba into slot n of baseColors, dropping alpha; the change
     * reaches drawing only after resetColors copies baseColors into endColors.
     */
    void setBaseColor(float[] rgba, int n) { for(int k=0; k < 3; k++)
        baseColors[n*3+k] = rgba[k];    }

    /**
     * Scaled palette color with the index wrapped modulo 24: colorAt(8, 1) reads palette[25 % 24],
     * which is palette[1].
     */
    public float colorAt(int colorIndex, int k){
        return palette[(colorIndex*3+k)%24] * scale;
    }

    /**
     * Chooses a color for segment i among the neighbors not used by any segment above i. For i ==
     * 3 the candidates are the forward neighbors of previousIndex (0 when unset), whatever the
     * direction; otherwise they are the forward or backward neighbors of sequence[i+1]. Example,
     * forward: with previousIndex 2, segment 3 takes one of {0,5,6,7}, say 5; segment 2 then takes
     * one of {0,1,2}, the forward neighbors of 5.
     */
    void pickNext(int i) {
        if(previousIndex == -1)
            previousIndex = 0;
        ArrayList<Integer> t = (i == 3)  ?
                                (ArrayList<Integer>) forwardNeighbors.get(previousIndex).clone() :
                                (forward ? (ArrayList<Integer>) forwardNeighbors.get(sequence[i+1]).clone():
                                            (ArrayList<Integer>) backwardNeighbors.get(sequence[i+1]).clone());
        List<Integer> n = new ArrayList<>(t);
        for(int c = 3; c > i; c--) {
            for (int j = n.size() - 1; j >= 0; j--) {
                if (n.get(j) == sequence[c]) {
                    n.remove(j);
                }
            }
        }
        // With no candidate left, segment 3's color is reused, so pickNext(3) then keeps its old
        // value.
        int s = sequence[3];
        if(n.size() > 0)
            s = n.get((int)(n.size() * Math.random()));
        sequence[i] = s;
        // Segment 1 sets currentIndex, the color reported by getCurrentIndex and getBlendedColor.
        if(i == 1){
            previousIndex = currentIndex;
            currentIndex = sequence[i];
        }
    }

    /**
     * Every period seconds, moves the sequence on and paints each of the four segments with its
     * own palette color. Phases alternate between a fast phase of 0.15 s ticks lasting 8 to 12
     * seconds and a slow phase of 1 s ticks lasting 5 to 7 seconds, and each switch picks a random
     * direction. The exact comparison with 0.15f holds because period is only assigned the
     * literals 0.15f and 1 in this mode.
     */
    boolean updateTwinkle(float sec) {
        elapsed += sec;
        periodElapsed += sec;
        phaseElapsed += sec;
        if(periodElapsed > period){
            periodElapsed = 0;
            advanceSequence(period == 1f); // the slow phase picks all segment colors anew
            for(int ring = 0; ring < 4; ring++) {
                for (int vertex = segmentBounds[ring * 2]; vertex < segmentBounds[ring * 2+1]; vertex++) {
                    vertexData[vertex * componentCount + 0] = palette[(sequence[ring]*3 + 0) % 24] * scale;
                    vertexData[vertex * componentCount + 1] = palette[(sequence[ring]*3 + 1) % 24] * scale;
                    vertexData[vertex * componentCount + 2] = palette[(sequence[ring]*3 + 2) % 24] * scale;
                }
            }
            dataChanged = true;
        }
        if(phaseElapsed > phaseDuration){
            forward = Math.random()<0.5;
            if (period == 0.15f) {
                period = 1;
                phaseDuration = 5f + 2f * (float)Math.random();
            }else {
                period = 0.15f;
                phaseDuration = 8f + 4f * (float)Math.random();
            }
            phaseElapsed = 0;
        }

        // Ends after totalDuration; progress stays at 1, so getBlendedColor shows the current
        // color.
        if(elapsed > totalDuration) mode = 0;
        progress = 1f;
        return true;
    }

    /**
     * Makes n the active color and moves the old one to previousIndex. Only sequence[0] to
     * sequence[2] are set, and sequence[3] keeps its value.
     */
    void setCurrentIndex(int n) {
        previousIndex = currentIndex;
        currentIndex = n;
        for(int colorI = 0; colorI < 3; colorI++) {
            activeColor[colorI] = palette[(currentIndex * 3 + colorI)%24]*scale;
            activeColorAlt[colorI] = endColors[(currentIndex * 3 + colorI)%24]*scale;
        }
        for (int ring = 0; ring < 3 ; ring++) {
            sequence[ring] = currentIndex;
        }
    }

    /**
     * Every period seconds, steps currentIndex to a random forward neighbor and floods every
     * vertex with that color, leaving point scales unchanged. Phases switch between 0.3 s ticks
     * for 5 to 7 seconds and 1 s ticks for 8 to 12 seconds.
     */
    boolean updateRipple(float sec) {
        elapsed += sec;
        periodElapsed += sec;
        phaseElapsed += sec;
        if(periodElapsed > period){
            chooseNextIndex();
            for (int q = 0 ; q < vertexCount; q++) {
                float t0 = (float)(Math.random());
                float t1 = 1-t0;
                for(int k=0; k < 3; k++)
                    vertexData[q * componentCount + k] = activeColorComponent(k, t0, t1);
            }
            periodElapsed = 0;
            dataChanged = true;
        }
        if(phaseElapsed > phaseDuration){
            if (period == 0.3f) {
                period = 1;
                phaseDuration = 8f + 4f * (float)Math.random();
            }else {
                period = 0.3f;
                phaseDuration = 5f + 2f * (float)Math.random();
            }
            phaseElapsed = 0;
        }
        progress = 1f;
        if(elapsed > totalDuration) mode = 0;
        return true;
    }

    /**
     * Runs once and needs a current GL context, since it issues GLES20 calls. Creates the
     * native-order direct buffer used for every later upload, and allocates the color buffer at
     * its full size (22320 floats, 89280 bytes) with GL_DYNAMIC_DRAW, so draw can replace it in
     * place with glBufferSubData.
     */
    public void initGl(){
        if(!initialized) {
            initialized = true;
            uploadBuffers();

            vertexBuffer = ByteBuffer.allocateDirect(4 * vertexData.length).order(ByteOrder.nativeOrder()).asFloatBuffer();
            vertexBuffer.clear();
            vertexBuffer.put(vertexData, 0, vertexData.length);
            vertexBuffer.flip();
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, vertexBufferId2);
            GLES20.glBufferData(GLES20.GL_ARRAY_BUFFER, 4 * vertexData.length, vertexBuffer, GLES20.GL_DYNAMIC_DRAW);
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Every period seconds, turns a four-color pattern around the tree. Each vertex's angle is cut
     * into sectors of π/10 (twenty per turn), offset by the integer part of angle, and the sector
     * modulo 4 plus pulseCount picks one of four consecutive palette colors. Fast ticks add 1 to
     * angle; slow ticks add 3.5 and draw a new random pulseCount from 0 to 7.
     */
    boolean updateSpin(float sec) {
        elapsed += sec;
        periodElapsed += sec;
        phaseElapsed += sec;
        if(periodElapsed > period){
            if(period==1f) {
                angle += period * 3.5f;
                pulseCount = (int)(8*Math.random());
            }else {
                angle += 1f;
            }
            for (int v = 0; v < vertexCount; v++) {
                // the color depends on the vertex's angular sector, shifted by the rotation
                int sector = (int)(phases[v]/0.31415927f) + 8 + (int)angle;
                int branch = ((sector % 4) + pulseCount) % 8;
                // Called for each vertex to fill activeColor, so after the loop currentIndex and
                // previousIndex hold the colors of the last two vertices.
                setCurrentIndex(branch);
                vertexData[v * componentCount + 0] = activeColor[0];
                vertexData[v * componentCount + 1] = activeColor[1];
                vertexData[v * componentCount + 2] = activeColor[2];
            }
            periodElapsed = 0;
            dataChanged = true;
        }
        if(phaseElapsed > phaseDuration){
            // Each phase change also shifts the group of four colors one palette slot on.
            pulseCount++;
            if(period == 0.15f){
                period = 1;
                phaseDuration = 8f + 4f * (float)Math.random();
            }else {
                period = 0.15f;
                phaseDuration = 5f + 2f * (float)Math.random();
            }
            phaseElapsed = 0;
        }

        progress = 1f;
        if(elapsed > totalDuration) mode = 0;
        return true;
    }

    public int getCurrentIndex(){
        return currentIndex;
    }

    /**
     * Fills one segment at a time with its sequence color as the angle front runs from 2π to 0 at
     * 4.5 rad/s, about 1.4 s per segment, from segment 3 down to 0. Vertices within glowWidth of
     * the front get a point scale from 3 at the front down to 1; a gap of 0.1 gives (0.25 × 2 /
     * 0.35) + 1 ≈ 2.43.
     */
    boolean updateRise(float sec) {
        angle -= 4.5f * sec;
        if(stepIndex % 2 == 0){
            for(int vertex = segmentBounds[stepIndex*2]; vertex < segmentBounds[stepIndex*2+1]; vertex++) {
                if(phases[vertex] >= angle) {
                    vertexData[vertex * componentCount + 0] = palette[(sequence[stepIndex]*3 + 0) % 24] * scale;
                    vertexData[vertex * componentCount + 1] = palette[(sequence[stepIndex]*3 + 1) % 24] * scale;
                    vertexData[vertex * componentCount + 2] = palette[(sequence[stepIndex]*3 + 2) % 24] * scale;
                    float angleGap  = phases[vertex] - (angle);
                    if(angleGap < glowWidth){
                        vertexData[vertex * componentCount + 3] = ((glowWidth - angleGap) * 2f/ glowWidth)+1;
                    }
                    else{
                        vertexData[vertex * componentCount + 3] = 1;
                    }
                }else{
                    vertexData[vertex * componentCount + 3] = 1;
                }
            }
            dataChanged = true;
        }
        else {
            // odd segments sweep in the opposite direction, starting half a turn later
            for(int vertex = segmentBounds[stepIndex*2]; vertex < segmentBounds[stepIndex*2+1]; vertex++) {
                // Phases are shifted by π and wrapped to 0..2π, then compared with 2π - angle,
                // which grows from 0, so the filled part spreads from the shifted start in the
                // opposite direction.
                if((phases[vertex] + 3.1415927f) % 6.2831855f <= 6.2831855f - angle) {
                    vertexData[vertex * componentCount + 0] = palette[(sequence[stepIndex]*3 + 0) % 24] * scale;
                    vertexData[vertex * componentCount + 1] = palette[(sequence[stepIndex]*3 + 1) % 24] * scale;
                    vertexData[vertex * componentCount + 2] = palette[(sequence[stepIndex]*3 + 2) % 24] * scale;
                    float z = (phases[vertex] + 3.1415927f) % 6.2831855f;
                    float angleGap = 6.2831855f - (angle) - z;
                    if(angleGap < glowWidth){
                        vertexData[vertex * componentCount + 3] = ((glowWidth - angleGap) * 2f/ glowWidth)+1;
                    }
                    else{
                        vertexData[vertex * componentCount + 3] = 1;
                    }
                }else{
                    vertexData[vertex * componentCount + 3] = 1;  // inactive
                }
            }
            dataChanged = true;
        }
        // Only segment 1's pass reports progress, rising from 0 to 1 after pickNext(1) has changed
        // currentIndex; the other segments report 1.
        if(stepIndex == 1){
            progress = 6.2831855f - (angle);
            progress /= 6.2831855f;
        }else {
            progress = 1;
        }
        // When a segment finishes, the next lower one takes its color from pickNext. After segment
        // 0 the effect ends, all scales return to 1 and stepIndex is back at 3, and pickNext(3)
        // still runs.
        if(angle < 0){
            angle = 6.2831855f;
            stepIndex--;
            if(stepIndex < 0){
                stepIndex = 3;
                mode = 0;
                for(int vertex = 0; vertex < vertexCount; vertex++){
                    vertexData[vertex * componentCount + 3] = 1;
                }
                dataChanged = true;
            }
            pickNext(stepIndex);
            if(stepIndex == 1){
                progress = 0;
            }
        }
        return true;
    }

    /**
     * Restores palette from defaultColors and endColors from baseColors, all 27 floats each.
     */
    public void resetColors(){
        int n = defaultColors.length;
        for(int k = 0; k < n; k++) {
            palette[k] = defaultColors[k];
            endColors[k] = baseColors[k];
        }
    }

    /**
     * Lowers the height front at 0.4 units per second while an angle front spins at 10.5 rad/s, so
     * only vertices near both take the active color; the fall from 5.25 to -0.22 takes about 13.7
     * s. Vertices already passed keep their last color with scale 1.
     */
    boolean updateFall(float sec) {
        elapsed += 0.4f * sec * direction;
        angle += -sec * 10.5f;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            if(thresholds[vertex] >= elapsed) {
                float heightGap  = thresholds[vertex] - elapsed;
                float angleGap  = phases[vertex] - (angle);
                if(heightGap < glowWidth)
                {
                    // Adds the vertex's angle behind the spinning front, wrapped to 0..2π, as
                    // extra height. Java evaluates this left to right as wrapped × 0.07 / 2 × π,
                    // so a wrapped gap of 1.0 adds about 0.11, which turns the glow band into a
                    // spiral.
                    heightGap += (angleGap + 6.2831855f) % 6.2831855f * (0.2f * glowWidth) / 2f * 3.1415927f;
                }
                if(heightGap < glowWidth)
                {
                    // Scale rises to 4 at the front, above the 3 used by the other effects.
                    vertexData[vertex * componentCount + 3] = ((glowWidth - heightGap) * 3f/ glowWidth)+1;
                    vertexData[vertex * componentCount + 0] = activeColor[0];
                    vertexData[vertex * componentCount + 1] = activeColor[1];
                    vertexData[vertex * componentCount + 2] = activeColor[2];
                }
                else
                {
                    vertexData[vertex * componentCount + 3] = 1;
                }
            }
            else{
                vertexData[vertex * componentCount + 3] = 1;
            }
            dataChanged = true;
        }
        if(angle < 0){
            angle = 6.2831855f;
        }
        // The clamp makes progress end at (5.25 + 0.22) / 5.25 ≈ 1.04, which getBlendedColor
        // clamps to 1.
        if(elapsed < minHeight) {
            mode = 0;
            elapsed = minHeight;
        }
        progress = (maxHeight - elapsed) / (maxHeight);
        return true;
    }

    public int getMode(){
        return mode;
    }

    /**
     * Paints the active color onto vertices as the angle front turns from 2π to 0 at 1.5 rad/s,
     * about 4.2 s per turn, with a glow of up to scale 3 behind the front. progress = (2π - angle)
     * / 2π, so angle π gives 0.5.
     */
    boolean updateSweep(float sec) {
        angle += -sec * 1.5f;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            if(phases[vertex] >= angle) {
                vertexData[vertex * componentCount + 0] = activeColor[0];
                vertexData[vertex * componentCount + 1] = activeColor[1];
                vertexData[vertex * componentCount + 2] = activeColor[2];
                float angleGap  = phases[vertex] - (angle);
                if(angleGap < glowWidth){
                    vertexData[vertex * componentCount + 3] = ((glowWidth - angleGap) * 2f/ glowWidth)+1;
                }
                else{
                    vertexData[vertex * componentCount + 3] = 1;
                }
            }
            else {
                vertexData[vertex * componentCount + 3] = 1;
            }
            dataChanged = true;
        }
        // At the end of a turn the next sweep gets a new random color; after the last turn, scales
        // reset and angle 0 leaves progress at 1.
        if(angle < 0){
            angle = 6.2831855f;
            flashesLeft--;
            if(flashesLeft == 0) {
                mode = 0;
                angle = 0;
                for (int vertex = 0; vertex< vertexCount; vertex++) {
                    vertexData[vertex * componentCount + 3] = 1;
                }
            }else
                chooseRandomIndex();
            dataChanged = true;
        }

        progress = 6.2831855f - (angle);
        progress /= 6.2831855f;
        return true;
    }

    /**
     * Moves to a random forward neighbor of the current color, or to color 0 when none is set yet,
     * then sets both active colors and all four segments to it; the forward flag is not consulted.
     */
    void chooseNextIndex() {
        int i;
        if(currentIndex >= 0) {
            List<Integer> n = forwardNeighbors.get(currentIndex);
            i = n.get((int) (n.size() * Math.random()));
            previousIndex = currentIndex;
            currentIndex = i;
        }else {
            previousIndex = 0;
            currentIndex = 0;
        }
        for(int colorI = 0; colorI < 3; colorI++) {
            activeColor[colorI] = palette[(currentIndex * 3 + colorI)%24]*scale;
            activeColorAlt[colorI] = endColors[(currentIndex * 3 + colorI)%24]*scale;
        }
        for (int ring = 0; ring < 4 ; ring++) {
            sequence[ring] = currentIndex;
        }
    }

    /**
     * Runs the height front down from maxHeight at 1.5 units per second, painting vertices above
     * it; at minHeight it switches to a new random color and runs back up, painting vertices below
     * it. The direction flips before painting, so the frame that crosses the bottom already paints
     * upward.
     */
    boolean updateBounce(float sec) {
        elapsed += 1.5f * sec * direction;
        if( direction < 0 && elapsed < minHeight){
            direction = 1;
            chooseRandomIndex();
        }
        else if (direction > 0 && elapsed > maxHeight){
            elapsed = maxHeight;
            mode = 0;
        }
        if(direction < 0){
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                if(thresholds[vertex] >= elapsed) {
                    vertexData[vertex * componentCount + 0] = activeColor[0];
                    vertexData[vertex * componentCount + 1] = activeColor[1];
                    vertexData[vertex * componentCount + 2] = activeColor[2];
                    float heightGap  = thresholds[vertex] - elapsed;
                    if(heightGap < glowWidth){
                        vertexData[vertex * componentCount + 3] = ((glowWidth - heightGap) * 2f/ glowWidth)+1;
                    }
                    else{
                        vertexData[vertex * componentCount + 3] = 1;
                    }
                }
            }
            dataChanged = true;
        }else{
            for (int vertex = 0; vertex < vertexCount; vertex++) {
                if(thresholds[vertex] <= elapsed) {
                    vertexData[vertex * componentCount + 0] = activeColor[0];
                    vertexData[vertex * componentCount + 1] = activeColor[1];
                    vertexData[vertex * componentCount + 2] = activeColor[2];
                    float heightGap  = elapsed - thresholds[vertex];
                    if(heightGap < glowWidth){
                        vertexData[vertex * componentCount + 3] = ((glowWidth - heightGap) * 2f/ glowWidth)+1;
                    }
                    else{
                        vertexData[vertex * componentCount + 3] = 1;
                    }
                }
            }
            dataChanged = true;
        }
        // Progress restarts for each leg: down gives (5.25 - elapsed) / 5.25 and up gives elapsed
        // / 5.25, so getBlendedColor fades toward each new color in turn.
        if(direction < 0) {
            progress = (maxHeight) - (elapsed);
            progress /= (maxHeight);
        }else {
            progress = elapsed;
            progress /= (maxHeight);
        }
        return true;
    }

    /**
     * Picks a random color 0 to 7 other than the current one by stepping to the next slot on a
     * clash: with currentIndex 7, a draw of 7 becomes 8 % 8 = 0.
     */
    void chooseRandomIndex() {
        int i = (int)(8 * Math.random());
        if(i == currentIndex){
            i += 1;
            i = i % 8;
        }
        previousIndex = currentIndex;
        currentIndex = i;
        for(int colorI = 0; colorI < 3; colorI++) {
            activeColor[colorI] = palette[(currentIndex * 3 + colorI)%24]*scale;
            activeColorAlt[colorI] = endColors[(currentIndex * 3 + colorI)%24]*scale;
        }
        for (int ring = 0; ring < 4 ; ring++) {
            sequence[ring] = currentIndex;
        }
    }

    /**
     * Moves the height front down at 1.5 units per second, painting the active color with a glow
     * on vertices above it. It returns false where the other updates return true, and advance
     * ignores the result; elapsed is not clamped at the end.
     */
    boolean updateDrop(float sec) {
        direction = -1;
        elapsed += 1.5f * sec * direction;
        for (int vertex = 0; vertex < vertexCount; vertex++) {
            if(thresholds[vertex] >= elapsed) {
                float t0 = (float)(Math.random());
                float t1 = 1-t0;
                for(int k=0; k < 3; k++)
                    vertexData[vertex * componentCount + k] = activeColorComponent(k, t0, t1);
                float heightGap  = thresholds[vertex] - elapsed;
                if(heightGap < glowWidth){
                    vertexData[vertex * componentCount + 3] = ((glowWidth - heightGap) * 2f/ glowWidth)+1;
                }
                else{
                    vertexData[vertex * componentCount + 3] = 1;
                }
                dataChanged = true;
            }
        }
        {
            progress = (maxHeight - elapsed) / (maxHeight);
        }
        if(elapsed < minHeight) mode = 0;
        return false;
    }

    /**
     * Returns a new RGB triple at 0.6 of the palette color, without the scale factor, blended by
     * progress clamped to 0..1. It is black when no color is current, fades up from black when
     * there is no previous color, and otherwise mixes linearly. Example: previous component 1.0,
     * current 0.18 and progress 0.5 give (1 - 0.82 × 0.5) × 0.6 = 0.354.
     */
    public float[] getBlendedColor() {
        float c = progress;
        if(c < 0) c = 0;
        else if(c > 1) c = 1;
        float[] k = new float[]{1,1,1};
        for(int n = 0; n < 3; n++) {
            k[n] = currentIndex < 0 ? 0 : (previousIndex == -1 ?
                    palette[(currentIndex * 3 + n) % 24]*0.6f*c :
                    (palette[(previousIndex * 3 + n) % 24] -
                        (palette[(previousIndex * 3 + n) % 24] -
                            palette[(currentIndex * 3 + n) % 24]) * c)*0.6f
                    );
        }
        return k;
    }
}
