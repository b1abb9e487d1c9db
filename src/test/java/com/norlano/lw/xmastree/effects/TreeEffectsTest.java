package com.norlano.lw.xmastree.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The tree's light modes and colour sequence, and the loaders of the shipped scene data. */
@RunWith(RobolectricTestRunner.class)
public class TreeEffectsTest {

    final Context context = RuntimeEnvironment.getApplication();

    /** A tree whose data has loaded, ready to advance as the scene advances it. */
    TreeAnimation tree() throws InterruptedException {
        TreeAnimation tree = new TreeAnimation(context, 1, 2, 3, false);
        // The data loads off the test thread; wait up to 200 x 10 ms for it.
        for (int i = 0; i < 200 && !tree.visible; i++) {
            Thread.sleep(10);
        }
        assertTrue(tree.visible);
        // initGl's GL part needs the withheld shaders; the light modes need only its buffer.
        tree.initialized = true;
        tree.vertexBuffer = FloatBuffer.allocate(tree.vertexData.length);
        return tree;
    }

    @Test
    public void theLoadersReadTheShippedData() throws InterruptedException {
        TreeAnimation tree = tree();
        // Four segments of 120 vertices as start-end pairs, 480 in all, so 479 is the last vertex.
        assertEquals(Arrays.asList(0, 120, 120, 240, 240, 360, 360, 480),
                Arrays.asList(Arrays.stream(tree.segmentBounds).boxed().toArray()));
        assertEquals(5.0f, tree.thresholds[479], 0.001f);
        assertEquals(1, tree.vertices[479 * tree.stride + 5], 0);

        StarEffect star = new StarEffect(context, 1, 2);
        for (int i = 0; i < 200 && !star.loaded; i++) {
            Thread.sleep(10);
        }
        assertEquals(11, star.vertexCount);
        assertEquals(21, star.indexCount);
        assertEquals(6.35f, star.vertices[1 * star.stride + 1], 0.001f);
        assertEquals(0, star.indices[1]);
    }

    @Test
    public void aStepNeverPicksAColourStillInTheSequence() throws InterruptedException {
        TreeAnimation tree = tree();
        tree.setCurrentIndex(0);
        for (int i = 0; i < 300; i++) {
            // Every third step runs backward, drawing from backwardNeighbors.
            tree.forward = i % 3 != 0;
            int[] before = tree.sequence.clone();
            tree.advanceSequence(false);
            List<Integer> free = new ArrayList<Integer>((List<Integer>) (tree.forward
                    ? tree.forwardNeighbors : tree.backwardNeighbors).get(before[3]));
            free.removeAll(Arrays.asList(before[1], before[2], before[3]));
            // With no neighbour left free, the new last entry repeats the first.
            if (free.isEmpty()) {
                assertEquals(tree.sequence[0], tree.sequence[3]);
            } else {
                assertTrue(free.contains(tree.sequence[3]));
            }
            // The current index always follows sequence[1].
            assertEquals(tree.sequence[1], tree.getCurrentIndex());
        }
    }

    /** Advances in frames until the mode ends; returns the time taken. */
    float run(TreeAnimation tree, int mode, int colour) {
        tree.setMode(mode, colour);
        float t = 0;
        // Capped at 60 s so a mode that never ends still returns.
        while (tree.getMode() == mode && t < 60) {
            tree.advance(0.05f);
            t += 0.05f;
        }
        return t;
    }

    @Test
    public void sweepFallAndDropEndAndReturnToModeZero() throws InterruptedException {
        TreeAnimation tree = tree();
        // Two turns at 1.5 rad/s.
        assertEquals(2 * 2 * Math.PI / 1.5, run(tree, 2, 3), 0.1);
        assertEquals(0, tree.getMode());
        // Once the sweep ends, component 3 of every vertex is back at 1.
        for (int v = 0; v < tree.vertexCount; v++) {
            assertEquals(1, tree.vertexData[v * tree.componentCount + 3], 0);
        }
        // From the top (5.25) below the bottom (-0.22), at 0.4 and at 1.5 units a second.
        assertEquals(5.47 / 0.4, run(tree, 4, 1), 0.1);
        // 5.47 / 1.5 is about 3.6 s, against 13.7 s for the slower fall.
        assertEquals(5.47 / 1.5, run(tree, 1, 2), 0.1);
        assertEquals(0, tree.getMode());
    }

    @Test
    public void theLoadingQuadAndTheSparklesStayInTheirBounds() {
        // loadProgram builds the withheld shaders; the quad and the particle window need only the buffers.
        LoadingRenderer loading = new LoadingRenderer(context, 1) {
            @Override
            public void loadProgram() {
            }
        };
        loading.fitQuadToViewport(1920, 1080);
        // 30% of 1080 px is over the 196 px limit, so the quad shrinks by 196/324.
        assertEquals(0.3f * 1080 / 1920 * 196 / 324, loading.vertices[0], 0.0001f);

        Sparkles sparkles = new Sparkles(context, 1) {
            @Override
            public void loadProgram() {
            }
        };
        // After 12.2 s every sparkle vertex is in the visible window.
        sparkles.advance(12.2f);
        assertEquals(sparkles.vertexCount, sparkles.visibleCount);
    }
}
