/*
 * Drives the camera state machine through a scene-like setup and checks its playback rules by
 * stepping update in 0.1 s frames. The constructor builds one machine for each test: a four-pose
 * overlay, four single-pose states and two five-keyframe flights, then runs initialize and sets a
 * two-entry sequence. Tests read the machine's fields directly (current, next, chaining, elapsed,
 * history). They use state to map a preset to its track through indexByOrdinal, because tracks sit
 * in the list in the order they were added, not in ordinal order.
 */
package com.norlano.lw.xmastree.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.norlano.lw.xmastree.wallpaper.ScenePreset;

import org.junit.Test;

/** The camera state machine, set up as the tree scene sets it up (a shorter cast of states). */
public class StateMachineTest {

    /**
     * Passed unchanged to every pose and span, so no test depends on varying it.
     */
    static final float[] VALUES = { 35, 1.5f };

    final StateMachine camera = new StateMachine();

    public StateMachineTest() {
        camera.setOverlay(ScenePreset.SCENE_MANUAL, 4, true);
        // The overlay's first and last poses share a position and differ only in yaw, 0 against
        // 360, so the overlay ends where it began after one full turn.
        camera.setOverlayPose(new float[] { 0, 2.5f, -16.5f }, new float[] { 0, 0, 0 }, VALUES, 1, 0);
        camera.setOverlayPose(new float[] { -6.7f, 3, 6.7f }, new float[] { 0, 135, 0 }, VALUES, 1, 0);
        camera.setOverlayPose(new float[] { 5.54f, 0.5f, 5.54f }, new float[] { 0, 225, 0 }, VALUES, 1, 0);
        camera.setOverlayPose(new float[] { 0, 2.5f, -16.5f }, new float[] { 0, 360, 0 }, VALUES, 1, 0);
        camera.playOverlay();
        still(camera, ScenePreset.SCENE_STATIC_FRONT_NEAR, 2.5f);
        still(camera, ScenePreset.SCENE_STATIC_STAR, 5.5f);
        still(camera, ScenePreset.SCENE_STATIC_TOP, 9);
        still(camera, ScenePreset.SCENE_STATIC_BOTTOM, 0.5f);
        flight(camera, ScenePreset.SCENE_FLY_NEAR_AROUND, 2);
        flight(camera, ScenePreset.SCENE_FLY_TOP, 2);
        // initialize runs only after all six states exist, and setSequence runs after it;
        // statesAddedOutOfOrdinalOrderPlayAsNamed repeats this order on its own machine.
        camera.initialize();
        camera.setSequence(new ScenePreset[] { ScenePreset.SCENE_STATIC_FRONT_NEAR, ScenePreset.SCENE_FLY_TOP });
    }

    /**
     * A still state holds one pose at time 0, at z = -10 and the given height, with no rotation.
     */
    static void still(StateMachine camera, ScenePreset scene, float height) {
        camera.addState(scene, 1, false);
        camera.setStatePoseSpan(scene, new float[] { 0, height, -10 }, new float[] { 0, 0, 0 }, VALUES, 0, 0, 0);
    }

    static void flight(StateMachine camera, ScenePreset scene, int mode) {
        camera.addState(scene, mode, true);
        // Five keyframes 6 s apart (0 to 24 s) walk a half circle of radius 10 in 45° steps while
        // rising one unit each; for i = 2, a = π/2 gives position (10, 6, about 0) and yaw -90°,
        // so the yaw follows the angle around the y axis.
        for (int i = 0; i < 5; i++) {
            double a = i * Math.PI / 4;
            camera.setStatePoseSpan(scene, new float[] { (float) (10 * Math.sin(a)), 4 + i, (float) (-10 * Math.cos(a)) },
                    new float[] { 10, (float) -Math.toDegrees(a), 0 }, VALUES, 6 * i, 0, 0);
        }
        camera.triggerState(scene);
    }

    KeyframeTrack state(ScenePreset scene) {
        // Maps the preset's ordinal to the track's position in states, which follows the order the
        // states were added.
        return camera.states.get(camera.indexByOrdinal.get(scene.ordinal()));
    }

    /** Advances in frames until the current state changes; returns the time taken. */
    float untilNextState() {
        KeyframeTrack before = camera.current;
        float t = 0;
        // The 100 s cap ends the loop even if the state never changes; summing 0.1 steps drifts in
        // float, hence the 0.15 tolerance where the result is compared.
        while (camera.current == before && t < 100) {
            camera.update(0.1f);
            t += 0.1f;
        }
        return t;
    }

    @Test
    public void aSequencePlaysInOrderThenFallsBackToWeightedChoice() {
        camera.setPlaying(true);
        assertSame(state(ScenePreset.SCENE_STATIC_FRONT_NEAR), camera.current);
        // The sequence's first entry lasts about 10 s, the duration that
        // changingTheDurationKeepsTheTimeLeft also relies on.
        assertEquals(10, untilNextState(), 0.15f);
        assertSame(state(ScenePreset.SCENE_FLY_TOP), camera.current);
        assertTrue(camera.chaining);
        // chaining is true while the sequence still has an entry to play and false once the second
        // entry ends, after which current and next must both be enabled states.
        untilNextState();
        assertFalse(camera.chaining);
        assertTrue(camera.current.enabled);
        assertTrue(camera.next.enabled);
    }

    @Test
    public void aDisabledStateIsSkipped() {
        camera.setStateEnabled(ScenePreset.SCENE_FLY_TOP, false);
        camera.setStateEnabled(ScenePreset.SCENE_STATIC_STAR, false);
        // initialize runs again after the flags change, before playback starts.
        camera.initialize();
        camera.setPlaying(true);
        // Forty transitions give the choice many draws among the four enabled states, and none of
        // them may be a disabled one.
        for (int i = 0; i < 40; i++) {
            untilNextState();
            assertNotSame(state(ScenePreset.SCENE_FLY_TOP), camera.current);
            assertNotSame(state(ScenePreset.SCENE_STATIC_STAR), camera.current);
        }
    }

    @Test
    public void theOnlyEnabledStateIsTheOneThatPlays() {
        for (ScenePreset scene : new ScenePreset[] { ScenePreset.SCENE_STATIC_FRONT_NEAR, ScenePreset.SCENE_STATIC_STAR,
                ScenePreset.SCENE_STATIC_TOP, ScenePreset.SCENE_STATIC_BOTTOM, ScenePreset.SCENE_FLY_NEAR_AROUND }) {
            camera.setStateEnabled(scene, false);
        }
        camera.initialize();
        camera.setPlaying(true);
        // FLY_TOP plays at once even though the sequence opens with FRONT_NEAR, which is now
        // disabled.
        assertSame(state(ScenePreset.SCENE_FLY_TOP), camera.current);
    }

    @Test
    public void statesAddedOutOfOrdinalOrderPlayAsNamed() {
        StateMachine machine = new StateMachine();
        // FLY_TOP is added first, so it takes list position 0 while the sequence names FRONT_NEAR
        // first; the stateId checks prove current follows the named preset both before and after
        // setPlaying.
        flight(machine, ScenePreset.SCENE_FLY_TOP, 2);
        still(machine, ScenePreset.SCENE_STATIC_FRONT_NEAR, 2.5f);
        still(machine, ScenePreset.SCENE_STATIC_STAR, 5.5f);
        machine.initialize();
        machine.setSequence(new ScenePreset[] { ScenePreset.SCENE_STATIC_FRONT_NEAR, ScenePreset.SCENE_FLY_TOP });
        assertEquals(ScenePreset.SCENE_STATIC_FRONT_NEAR.ordinal(), machine.current.stateId);
        machine.setPlaying(true);
        assertEquals(ScenePreset.SCENE_STATIC_FRONT_NEAR.ordinal(), machine.current.stateId);
    }

    @Test
    public void changingTheDurationKeepsTheTimeLeft() {
        camera.setPlaying(true);
        for (int i = 0; i < 70; i++) {
            camera.update(0.1f);
        }
        // Seventy 0.1 s frames put 7 s into a 10 s state, leaving 3 s; setDuration(5) keeps those
        // 3 s by setting elapsed to 5 - 3 = 2, so the change comes about 3 s later.
        camera.setDuration(5);
        assertEquals(2, camera.elapsed, 0.01f);
        assertEquals(3, untilNextState(), 0.15f);
    }

    @Test
    public void theOverlayPlaysOnlyWhileStopped() {
        // While stopped, the request sets overlayPending, and stepping frames must clear it within
        // the 100 s cap.
        camera.requestOverlay();
        assertTrue(camera.overlayPending);
        float t = 0;
        while (camera.overlayPending && t < 100) {
            camera.update(0.1f);
            t += 0.1f;
        }
        assertFalse(camera.overlayPending);

        camera.setPlaying(true);
        // While playing, the request leaves nothing pending, and it works again as soon as
        // playback stops.
        camera.requestOverlay();
        assertFalse(camera.overlayPending);
        camera.setPlaying(false);
        camera.requestOverlay();
        assertTrue(camera.overlayPending);
    }

    @Test
    public void theHistoryKeepsAtMostItsSize() {
        assertEquals(3, camera.historySize);
        camera.setPlaying(true);
        for (int i = 0; i < 30; i++) {
            untilNextState();
            assertTrue(camera.history.size() <= 3);
            // The newest entry sits at index 0 and matches the state just entered, while the list
            // never grows past historySize.
            assertEquals(camera.current.stateId, (int) camera.history.get(0));
        }
    }
}
