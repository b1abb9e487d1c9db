/*
 * Runs an animated OpenGL ES 2.0 scene of a tree with a star on top, with snow, sparkles, rain and
 * glow effects layered over it. The constructor builds camera paths into a StateMachine, creates
 * the GL buffers and an offscreen texture, and loads textures into the effect renderers. On each
 * frame, update clamps the time step and waits until the tree and star renderers report ready. It
 * then advances the camera, the matrices, the effects, the tree spin and an automatic light
 * sequence. Draw renders the star glow offscreen, upscales it to the screen, and blends the
 * remaining effects over it. Shared fields such as worldMatrix, cameraPosition, crawlPos,
 * scaleFactor, spinAngle and currentColor carry results from update to draw, so update must run
 * before draw within a frame.
 */
package com.norlano.lw.xmastree.wallpaper;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.opengl.ETC1Util;
import android.opengl.GLES20;
import android.opengl.Matrix;

import com.norlano.engine.gl.BaseScene;
import com.norlano.engine.gl.SceneSettings;
import com.norlano.engine.gl.util.ColorState;
import com.norlano.engine.gl.view.Viewport;
import com.norlano.lw.xmastree.animation.StateMachine;
import com.norlano.lw.xmastree.animation.TextureLoader;
import com.norlano.lw.xmastree.effects.FadeRenderer;
import com.norlano.lw.xmastree.effects.LoadingRenderer;
import com.norlano.lw.xmastree.effects.RainRenderer;
import com.norlano.lw.xmastree.effects.SnowEffect;
import com.norlano.lw.xmastree.effects.SnowFloor;
import com.norlano.lw.xmastree.effects.SparkleRenderer;
import com.norlano.lw.xmastree.effects.Sparkles;
import com.norlano.lw.xmastree.effects.StarEffect;
import com.norlano.lw.xmastree.effects.StarIlluminationRenderer;
import com.norlano.lw.xmastree.effects.StarLight;
import com.norlano.lw.xmastree.effects.TreeAnimation;
import com.norlano.lw.xmastree.effects.Upscaler;

import java.nio.IntBuffer;

/**
 * The constructor reaches GL calls through setupScenes and loadTextures, so the scene must be
 * built on a thread with a current GL context, like every other method here that touches GLES20.
 */
public class XmasTreeScene extends BaseScene {
    /**
     * Set to 1 in draw when stage moves to 2 while dropSeq is 1. resetState sets it back to 0.
     */
    int flashFlag;
    int phase;
    /**
     * Holds the negated value passed to setOffsetY. It shifts the view down only in the manual
     * camera modes.
     */
    float offsetY;
    /**
     * Holds -2.5 times the value passed to setOffsetZ. It moves the view along z in the manual
     * modes, and mode 1 applies it three times over.
     */
    float offsetZ;
    private SoundPool soundPool;
    /**
     * Stream id returned by the last tap sound played in pickTree. A value of 0 means no stream
     * has been started, so the stop call is skipped.
     */
    int soundStreamId;
    float glow;
    float tiltB;
    float tiltA;
    /**
     * A copy of worldMatrix, rotated about Y by -90 degrees minus spinAngle, so that the star
     * turns with the tree switch animation.
     */
    private float[] starMatrix;
    /**
     * Vertical offset shared by the star, starlight, glow and flakes. During the intro (stage 0)
     * it falls from 2.5 at 0.5 units per second.
     */
    float crawlPos;
    float zoomTarget;
    /**
     * Copied from cameraParams[1] on every frame. Draw uses it to scale the flake and illumination
     * intensity.
     */
    float zoomScale;
    float yawDeg;
    float camOffsetX;
    float camOffsetY;
    /**
     * A value of 0 means the StateMachine drives the view. A value of 1 or 2 (index + 1 from
     * setCameraMode) selects a manual view built from rotX and rotY.
     */
    int cameraMode;
    float tiltC;
    /**
     * The value 100 means no tree is pinned, and then the automatic light sequence runs. Any other
     * value is a tree index chosen by the user.
     */
    int pinnedTree;
    int colorIndex;
    /**
     * A value of 1 means the initial slow full turn, 2 means a switch to nextTree is animating,
     * and 0 means idle.
     */
    int treeState;
    int screenWidth;
    /**
     * Row index into palette, from 0 to treeCount - 1. It takes the value of nextTree when a
     * switch animation ends.
     */
    int currentTree;
    float spinTime;
    int dropSeq;
    float brightness;
    StateMachine camera;
    int[] framebufferIds;
    /**
     * The framebuffer that was bound when createGlResources ran. Draw binds it again after the
     * offscreen pass so that the final image goes to the surface.
     */
    int[] prevFramebuffer;
    int nextTree;
    private float[] worldMatrix;
    private float[] treeMatrix;
    /**
     * Angle in radians. During a switch it runs from 0 to 10π, and the fraction spinAngle / 10π
     * drives the color blend.
     */
    float spinAngle;
    int swooshSound;
    /**
     * Stage 0 is the intro crawl. Stage 1 starts when the crawl reaches its target, and stage 2
     * starts once elapsedTime passes 20 seconds.
     */
    int stage;
    int screenHeight;
    /**
     * A single shadowSize x shadowSize RGBA texture. The glow is rendered into it and then
     * stretched to the screen.
     */
    int sceneTexture[];
    ColorState colorState;
    boolean needsResize;
    Context context;
    /**
     * The color on screen when a switch starts, with the 2.06 boost divided back out. It is stored
     * in the same units as palette.
     */
    float[] prevColor;
    /**
     * Nine RGB triplets, one per tree, read at index tree * 3 + channel. Its 27 entries divided by
     * 3 must equal treeCount.
     */
    float[] palette;
    int treeCount;
    int[] depthBufferIds;
    int[] renderBufferIds;
    /**
     * The palette color, blended during a switch and then multiplied by 2.06. It is passed to the
     * glow, rain and flake renderers.
     */
    float[] currentColor;
    float[] currentBright;
    SceneSettings settings;
    float[] glowColor;
    float[] glowColorAlt;
    /**
     * World-space camera position recovered from viewMatrix. Its fourth entry always stays 0.
     */
    float[] cameraPosition;
    float[] viewDirection;
    /**
     * Scratch matrix. Only its upper-left 3x3 block is ever written, so the other entries keep
     * their zero initial value.
     */
    private float[] tmp;
    /**
     * Two values: [0] is the field of view in degrees and [1] is a zoom factor. Both are filled by
     * the camera or by the manual mode.
     */
    float[] cameraParams;
    boolean loaded;
    /**
     * Becomes true once the tree renderer is visible and the star renderer is loaded. Until then
     * update returns early and draw shows only the loading screen.
     */
    boolean sceneReady;
    boolean loading;
    float timer;
    float elapsedTime;
    Viewport viewport;
    private float[] modelMatrix;
    private float[] viewMatrix;
    private float[] perspectiveMatrix;
    private float[] projectionMatrix;
    /**
     * Orthographic matrix built by updateProjection. It is used for the full-screen quads: the
     * upscaler, the fade and the loading screen.
     */
    private float[] screenMatrix;
    SnowFloor snowLayer;
    SnowEffect flakeRenderer;
    StarIlluminationRenderer illuminationRenderer;
    Sparkles sparkleRenderer;
    StarEffect starRenderer;
    StarLight starlightRenderer;
    TreeAnimation treeRenderer;
    Upscaler upscaler;
    FadeRenderer fadeRenderer;
    LoadingRenderer loadingRenderer;
    RainRenderer rainRenderer;
    SparkleRenderer floorSparksRenderer;
    int loadingTexture;
    /**
     * Twelve vertex buffer slots, each handed to a renderer by position in createGlResources. Slot
     * 8 is shared.
     */
    int[] vboIds;
    int[] indexBufferIds;
    /**
     * Star scale. In update it oscillates between 1.0 and 1.5, and during the intro and switches
     * it is overridden to approach or hold 1.5.
     */
    float scaleFactor;
    float fieldOfView;
    float lastFov;
    boolean liteEdition;
    boolean soundEnabled;
    /**
     * When it is 0 and a hold runs out, the automatic sequence is forced to step 6.
     */
    int spinFlag;
    /**
     * Number of idle passes left before steps 1, 2 and 4 move on to a new step. It is set to a
     * value from 2 to 4.
     */
    int holdCounter;
    int lastStep;
    int sequenceStep;
    int lastSequence;
    /**
     * Edge length, in pixels, of the offscreen glow texture and of the viewport used to render
     * into it.
     */
    int shadowSize;
    /**
     * Tree rotation in degrees, set by setTreeRotation. The manual camera modes read it.
     */
    float rotX;
    float rotY;
    float rotZ;
    float touchTime;
    int touchCount;
    boolean firstFrame;

    /**
     * Sets the defaults first, because setupScenes and loadTextures read several of them.
     * setupScenes creates the renderers that loadTextures then fills, so the two calls must stay
     * in this order.
     */
    public XmasTreeScene(Viewport viewport, SceneSettings settings, Context context) {
        super(viewport);
        loaded = false;
        soundStreamId = 0;
        screenWidth = 768;
        screenHeight = 1280;
        modelMatrix = new float[16];
        viewMatrix = new float[16];
        projectionMatrix = new float[16];
        perspectiveMatrix = new float[16];
        starMatrix = new float[16];
        worldMatrix = new float[16];
        screenMatrix = new float[16];
        treeMatrix = new float[16];
        // Both start at 8, the last palette row, so the first switch after the intro goes from
        // tree 8 to tree 8 unless selectTree changes nextTree first.
        currentTree = 8;
        // Starts in the slow full-turn state, which update ends after 8 seconds.
        treeState = 1;
        nextTree = 8;
        spinAngle = 0.0f;
        spinTime = 0.0f;
        viewDirection = new float[3];
        shadowSize = 256;
        prevColor = new float[3];
        palette = new float[]{1.0f, 0.51f, 0.37f, 1.0f, 0.8f, 0.2f, 0.47f, 1.0f, 0.27f, 0.21f, 0.85f, 1.0f, 0.21f, 0.41f, 1.0f, 0.67f, 0.21f, 1.0f, 1.0f, 0.45f, 0.45f, 1.0f, 0.3f, 0.3f, 1.0f, 0.36f, 0.21f};
        treeCount = 9;
        currentColor = new float[3];
        currentBright = new float[3];
        glowColor = new float[3];
        glowColorAlt = new float[3];
        cameraPosition = new float[4];
        tmp = new float[16];
        // fieldOfView and lastFov start equal, so updateView rebuilds the perspective only once
        // the camera asks for a different angle. Until then perspectiveMatrix comes from
        // onSurfaceChanged.
        fieldOfView = 35.0f;
        cameraParams = new float[2];
        lastFov = 35.0f;
        liteEdition = true;
        soundEnabled = true;
        rotX = 0.0f;
        rotY = 0.0f;
        rotZ = 0.0f;
        touchTime = -1.0f;
        sceneReady = false;
        touchCount = 0;
        firstFrame = true;
        // Starts in the loading branch of draw. loadTextures clears this flag if the loading
        // texture fails to load.
        loading = true;
        timer = 0.0f;
        this.context = context;
        this.settings = settings;
        this.viewport = viewport;
        setupScenes();
        loadTextures();
    }

    /**
     * Fills a column-major OpenGL perspective matrix at matrix[offset..offset+15], with fovy as
     * the vertical angle in degrees. For example, fovy 35 gives focal = 1/tan(17.5°) ≈ 3.17. With
     * zNear 0.1 and zFar 100, rangeInv ≈ -0.01001, so entry 10 ≈ -1.002 and entry 14 ≈ -0.2002. An
     * aspect of 0 or equal near and far planes produce infinite entries.
     */
    public static void setPerspectiveM(float[] matrix, int offset, float fovy, float aspect, float zNear, float zFar) {
        // 0.008726646 is PI / 360, i.e. half the field of view in radians
        float focal = 1.0F / (float) Math.tan(fovy * 0.008726646259971648);
        // Negative whenever zNear < zFar. Both depth terms below use it.
        float rangeInv = 1.0F / (zNear - zFar);
        matrix[(offset + 0)] = (focal / aspect);
        matrix[(offset + 1)] = 0.0F;
        matrix[(offset + 2)] = 0.0F;
        matrix[(offset + 3)] = 0.0F;
        matrix[(offset + 4)] = 0.0F;
        matrix[(offset + 5)] = focal;
        matrix[(offset + 6)] = 0.0F;
        matrix[(offset + 7)] = 0.0F;
        matrix[(offset + 8)] = 0.0F;
        matrix[(offset + 9)] = 0.0F;
        matrix[(offset + 10)] = ((zFar + zNear) * rangeInv);
        // Copies -z into w, so the later divide by w gives the perspective foreshortening.
        matrix[(offset + 11)] = -1.0F;
        matrix[(offset + 12)] = 0.0F;
        matrix[(offset + 13)] = 0.0F;
        matrix[(offset + 14)] = (rangeInv * (2.0F * zFar * zNear));
        matrix[(offset + 15)] = 0.0F;
    }

    /**
     * Detects the lite edition from the package name and flattens the palette for it. It then
     * loads every camera path into the StateMachine, sets up the sound, resets the view fields,
     * and creates the GL resources that loadTextures needs.
     */
    public void setupScenes() {
        String str = context.getPackageName();
        // Keeps the last segment of the package name together with its dot. For example,
        // "a.b.lite" gives ".lite", which the next line tests.
        str = str.substring(str.lastIndexOf("."));
        liteEdition = str.contains(".lite");
        if (liteEdition) {
            // The lite edition uses the same color for every tree
            float[] liteColor = {1.0F, 0.36F, 0.21F};
            // palette.length / 3 is 9 rows. All nine are overwritten with one triplet, so every
            // tree gets the same color.
            for (int i = 0; i < palette.length / 3; i++) {
                for (int j = 0; j < 3; j++) {
                    palette[i * 3 + j] = liteColor[j];
                }
            }
        }
        camera = new StateMachine();

        ScenePreset sceneType;
        // The overlay path has seven poses. The first and last share the position (0, 2.5, -16.5)
        // and differ only in the middle angle, 0 versus 360, so the path ends where it began.
        camera.setOverlay(ScenePreset.SCENE_MANUAL, 4, true);
        camera.setOverlayPose(new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 1.0f, 0.0f);
        // x = -25·sin(a) and z = -25·cos(a) place this pose on a circle of radius 25 at height
        // 9.6, the same ring used by SCENE_FLY_FAR_ARROUND.
        camera.setOverlayPose(new float[]{(float) (-25.0 * Math.sin(1.090830782496456)), 9.6f, (float) (-25.0 * Math.cos(1.090830782496456))}, new float[]{15.0f, 62.5f, 0.0f}, new float[]{35.0f, 1.5f}, 1.0f, 0.0f);
        camera.setOverlayPose(new float[]{-6.7f, 3.0f, 6.7f}, new float[]{0.0f, 135.0f, 0.0f}, new float[]{60.0f, 1.5f}, 1.0f, 0.0f);
        camera.setOverlayPose(new float[]{0.0f, 5.5f, 2.5f}, new float[]{0.0f, 180.0f, 0.0f}, new float[]{60.0f, 0.7f}, 1.0f, 0.0f);
        camera.setOverlayPose(new float[]{5.54f, 0.5f, 5.54f}, new float[]{-14.61f, 225.0f, 0.0f}, new float[]{60.0f, 1.5f}, 1.0f, 0.0f);
        camera.setOverlayPose(new float[]{4.61f, 14.5f, -4.61f}, new float[]{60.0f, 315.0f, 0.0f}, new float[]{35.0f, 1.5f}, 1.0f, 0.0f);
        camera.setOverlayPose(new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 360.0f, 0.0f}, new float[]{35.0f, 1.5f}, 1.0f, 0.0f);
        // The overlay starts playing before any state is added. rewindCamera asks for it again
        // later through requestOverlay.
        camera.playOverlay();
        sceneType = ScenePreset.SCENE_STATIC_FRONT_NEAR;
        camera.addState(sceneType, 1, false);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        sceneType = ScenePreset.SCENE_STATIC_STAR;
        camera.addState(sceneType, 1, false);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 5.5f, -2.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{60.0f, 0.7f}, 0.0f, 0.0f, 0.0f);
        sceneType = ScenePreset.SCENE_STATIC_TOP;
        camera.addState(sceneType, 1, false);
        // The top view has two poses: it starts at height 9 with a 75° field of view and ends at
        // height 16.5 with 35°.
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 9.0f, 0.0f}, new float[]{90.0f, 0.0f, 0.0f}, new float[]{75.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 16.5f, 0.0f}, new float[]{90.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        sceneType = ScenePreset.SCENE_STATIC_BOTTOM;
        camera.addState(sceneType, 1, false);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 0.5f, -7.84f}, new float[]{-14.61f, 0.0f, 0.0f}, new float[]{60.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        // Each path passes a scalar that rises from pose to pose (here 0, 6, 12, 18, 23, 28, 30).
        // The last two poses are identical, so the camera holds still for the final span.
        sceneType = ScenePreset.SCENE_FLY_NEAR_AROUND;
        camera.addState(sceneType, 2, true);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{2.4f, 4.87f, -15.7f}, new float[]{7.72f, -9.58f, 0.0f}, new float[]{35.0f, 1.5f}, 6.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{6.55f, 7.23f, -11.88f}, new float[]{15.44f, -29.65f, 0.0f}, new float[]{35.0f, 1.5f}, 12.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{13.98f, 9.37f, -3.42f}, new float[]{21.9f, -76.8f, 0.0f}, new float[]{35.0f, 1.5f}, 18.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{12.7f, 8.7f, 3.01f}, new float[]{19.9f, -104.2f, 0.0f}, new float[]{35.0f, 1.5f}, 23.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{9.09f, 7.37f, 8.9f}, new float[]{16.6f, -135.4f, 0.0f}, new float[]{35.0f, 1.5f}, 28.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{9.09f, 7.37f, 8.9f}, new float[]{16.6f, -135.4f, 0.0f}, new float[]{35.0f, 1.5f}, 30.0f, 0.0f, 0.0f);
        camera.triggerState(sceneType);
        sceneType = ScenePreset.SCENE_FLY_TOP;
        camera.addState(sceneType, 2, true);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        camera.setStatePose(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 2.0f);
        camera.setStatePose(sceneType, new float[]{0.0f, 2.5f, -9.0f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{60.0f, 1.5f}, 6.0f);
        // From this pose on, the scalar is written as base + 9, so it continues rising after the
        // earlier poses at 2 and 6 (14, 19, 24, ...).
        camera.setStatePoseSpan(sceneType, new float[]{-3.96f, 8.24f, -11.18f}, new float[]{26.1f, 18.8f, 0.0f}, new float[]{40.0f, 1.5f}, 5.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-4.02f, 12.9f, -7.43f}, new float[]{51.0f, 28.9f, 0.0f}, new float[]{35.0f, 1.5f}, 10.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-3.45f, 16.0f, -3.1f}, new float[]{71.0f, 48.1f, 0.0f}, new float[]{35.0f, 1.25f}, 15.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 17.58f, 0.0f}, new float[]{90.0f, 70.1f, 0.0f}, new float[]{35.0f, 1.25f}, 20.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePose(sceneType, new float[]{0.0f, 17.58f, 0.0f}, new float[]{90.0f, 70.1f, 0.0f}, new float[]{35.0f, 1.25f}, 21.0f + 9.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 11.08f, 0.0f}, new float[]{90.0f, 70.1f, 0.0f}, new float[]{60.0f, 1.25f}, 24.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 11.08f, 0.0f}, new float[]{90.0f, 70.1f, 0.0f}, new float[]{60.0f, 1.25f}, 26.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 10.6f, -2.3f}, new float[]{74.0f, 4.2f, 0.0f}, new float[]{60.0f, 1.5f}, 33.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 9.95f, -3.88f}, new float[]{60.0f, 0.0f, 0.0f}, new float[]{60.0f, 1.5f}, 40.0f + 9.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 9.95f, -3.88f}, new float[]{60.0f, 0.0f, 0.0f}, new float[]{60.0f, 1.5f}, 45.0f + 9.0f, 0.0f, 0.0f);
        camera.triggerState(sceneType);
        // Seventeen poses, 5 units apart from 0 to 80, on a circle of radius about 25 at height
        // 9.6. The middle angle steps by 22.5°, and the last pose repeats the first with 360.
        sceneType = ScenePreset.SCENE_FLY_FAR_ARROUND;
        camera.addState(sceneType, 0, true);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 9.6f, -25.0f}, new float[]{15.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-9.56f, 9.6f, -23.0f}, new float[]{15.0f, 22.5f, 0.0f}, new float[]{35.0f, 1.5f}, 5.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-17.6f, 9.6f, -17.6f}, new float[]{15.0f, 45.0f, 0.0f}, new float[]{35.0f, 1.5f}, 10.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-23.0f, 9.6f, -9.56f}, new float[]{15.0f, 67.5f, 0.0f}, new float[]{35.0f, 1.5f}, 15.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-25.0f, 9.6f, 0.0f}, new float[]{15.0f, 90.0f, 0.0f}, new float[]{35.0f, 1.5f}, 20.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-23.0f, 9.6f, 9.56f}, new float[]{15.0f, 112.5f, 0.0f}, new float[]{35.0f, 1.5f}, 25.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-17.6f, 9.6f, 17.6f}, new float[]{15.0f, 135.0f, 0.0f}, new float[]{35.0f, 1.5f}, 30.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-9.56f, 9.6f, 23.0f}, new float[]{15.0f, 157.5f, 0.0f}, new float[]{35.0f, 1.5f}, 35.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 9.6f, 25.0f}, new float[]{15.0f, 180.0f, 0.0f}, new float[]{35.0f, 1.5f}, 40.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{9.56f, 9.6f, 23.0f}, new float[]{15.0f, 202.5f, 0.0f}, new float[]{35.0f, 1.5f}, 45.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{17.6f, 9.6f, 17.6f}, new float[]{15.0f, 225.0f, 0.0f}, new float[]{35.0f, 1.5f}, 50.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{23.0f, 9.6f, 9.56f}, new float[]{15.0f, 247.5f, 0.0f}, new float[]{35.0f, 1.5f}, 55.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{25.0f, 9.6f, 0.0f}, new float[]{15.0f, 270.0f, 0.0f}, new float[]{35.0f, 1.5f}, 60.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{23.0f, 9.6f, -9.56f}, new float[]{15.0f, 292.5f, 0.0f}, new float[]{35.0f, 1.5f}, 65.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{17.6f, 9.6f, -17.6f}, new float[]{15.0f, 315.0f, 0.0f}, new float[]{35.0f, 1.5f}, 70.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{9.56f, 9.6f, -23.0f}, new float[]{15.0f, 337.5f, 0.0f}, new float[]{35.0f, 1.5f}, 75.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 9.6f, -25.0f}, new float[]{15.0f, 360.0f, 0.0f}, new float[]{35.0f, 1.5f}, 80.0f, 0.0f, 0.0f);
        camera.triggerState(sceneType);
        // This is a separate constant from SCENE_FLY_NEAR_AROUND. It follows the same 17-pose ring
        // as the far orbit, but at radius 16.5 and height 2.5.
        sceneType = ScenePreset.SCENE_FLY_NEAR_ARROUND;
        camera.addState(sceneType, 0, true);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-6.31f, 2.5f, -15.24f}, new float[]{0.0f, 22.5f, 0.0f}, new float[]{35.0f, 1.5f}, 5.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-11.66f, 2.5f, -11.66f}, new float[]{0.0f, 45.0f, 0.0f}, new float[]{35.0f, 1.5f}, 10.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-15.24f, 2.5f, -6.31f}, new float[]{0.0f, 67.5f, 0.0f}, new float[]{35.0f, 1.5f}, 15.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-16.5f, 2.5f, 0.0f}, new float[]{0.0f, 90.0f, 0.0f}, new float[]{35.0f, 1.5f}, 20.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-15.24f, 2.5f, 6.31f}, new float[]{0.0f, 112.5f, 0.0f}, new float[]{35.0f, 1.5f}, 25.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-11.66f, 2.5f, 11.66f}, new float[]{0.0f, 135.0f, 0.0f}, new float[]{35.0f, 1.5f}, 30.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-6.31f, 2.5f, 15.24f}, new float[]{0.0f, 157.5f, 0.0f}, new float[]{35.0f, 1.5f}, 35.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, 16.5f}, new float[]{0.0f, 180.0f, 0.0f}, new float[]{35.0f, 1.5f}, 40.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{6.31f, 2.5f, 15.24f}, new float[]{0.0f, 202.5f, 0.0f}, new float[]{35.0f, 1.5f}, 45.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{11.66f, 2.5f, 11.66f}, new float[]{0.0f, 225.0f, 0.0f}, new float[]{35.0f, 1.5f}, 50.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{15.24f, 2.5f, 6.31f}, new float[]{0.0f, 247.5f, 0.0f}, new float[]{35.0f, 1.5f}, 55.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{16.5f, 2.5f, 0.0f}, new float[]{0.0f, 270.0f, 0.0f}, new float[]{35.0f, 1.5f}, 60.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{15.24f, 2.5f, -6.31f}, new float[]{0.0f, 292.5f, 0.0f}, new float[]{35.0f, 1.5f}, 65.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{11.66f, 2.5f, -11.66f}, new float[]{0.0f, 315.0f, 0.0f}, new float[]{35.0f, 1.5f}, 70.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{6.31f, 2.5f, -15.24f}, new float[]{0.0f, 337.5f, 0.0f}, new float[]{35.0f, 1.5f}, 75.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 360.0f, 0.0f}, new float[]{35.0f, 1.5f}, 80.0f, 0.0f, 0.0f);
        camera.triggerState(sceneType);
        // Identical poses in pairs (at 0 and 2, 12 and 15, 25 and 30, 40 and 45) give pauses
        // between the moves.
        sceneType = ScenePreset.SCENE_FLY_FAR;
        camera.addState(sceneType, 2, true);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 0.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 2.5f, -16.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{35.0f, 1.5f}, 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{6.4f, 1.6f, -8.55f}, new float[]{-10.65f, -36.36f, 0.0f}, new float[]{35.0f, 1.5f}, 12.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{6.4f, 1.6f, -8.55f}, new float[]{-10.65f, -36.36f, 0.0f}, new float[]{35.0f, 1.5f}, 15.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{9.1f, 2.5f, 1.2f}, new float[]{1.0f, -97.49f, 0.0f}, new float[]{35.0f, 1.5f}, 25.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{9.1f, 2.5f, 1.2f}, new float[]{1.0f, -97.49f, 0.0f}, new float[]{35.0f, 1.5f}, 30.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{1.5f, 13.7f, 12.2f}, new float[]{38.8f, -172.8f, 0.0f}, new float[]{35.0f, 1.5f}, 40.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{1.5f, 13.7f, 12.2f}, new float[]{38.8f, -172.8f, 0.0f}, new float[]{35.0f, 1.5f}, 45.0f, 0.0f, 0.0f);
        camera.triggerState(sceneType);
        // The path ends with two identical poses at 52 and 62, a hold of 10 units at the top.
        sceneType = ScenePreset.SCENE_FLY_BOTTOM_TOP;
        camera.addState(sceneType, 2, true);
        camera.setStatePose(sceneType, new float[]{0.0f, 3.0f, -22.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{30.0f, 1.5f}, 0.0f);
        camera.setStatePose(sceneType, new float[]{0.0f, 3.0f, -9.5f}, new float[]{0.0f, 0.0f, 0.0f}, new float[]{60.0f, 1.5f}, 4.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 1.0f, -8.0f}, new float[]{-13.0f, 0.0f, 0.0f}, new float[]{60.0f, 1.5f}, 8.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 0.14f, -6.3f}, new float[]{-26.8f, 0.0f, 0.0f}, new float[]{60.0f, 1.5f}, 10.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-3.22f, 0.14f, -3.22f}, new float[]{-31.1f, 45.0f, 0.0f}, new float[]{60.0f, 1.5f}, 15.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{-4.6f, 0.14f, 0.0f}, new float[]{-34.1f, 90.0f, 0.0f}, new float[]{60.0f, 1.5f}, 20.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 1.9f, 5.8f}, new float[]{-20.01f, 180.0f, 0.0f}, new float[]{60.0f, 1.5f}, 30.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{5.26f, 3.38f, 4.38f}, new float[]{-0.83f, 230.0f, 0.0f}, new float[]{60.0f, 1.5f}, 35.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{5.8f, 5.8f, 0.0f}, new float[]{20.94f, 270.0f, 0.0f}, new float[]{60.0f, 1.5f}, 40.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{2.81f, 7.57f, -3.01f}, new float[]{45.11f, 314.9f, 0.0f}, new float[]{60.0f, 1.5f}, 45.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 11.3f, -1.44f}, new float[]{70.5f, 360.0f, 0.0f}, new float[]{60.0f, 1.5f}, 50.0f + 2.0f, 0.0f, 0.0f);
        camera.setStatePoseSpan(sceneType, new float[]{0.0f, 11.3f, -1.44f}, new float[]{70.5f, 360.0f, 0.0f}, new float[]{60.0f, 1.5f}, 60.0f + 2.0f, 0.0f, 0.0f);
        camera.triggerState(sceneType);
        // Runs after every state is added. setSceneFlags calls it again after it enables or
        // disables states.
        camera.initialize();
        camera.setSequence(new ScenePreset[]{ScenePreset.SCENE_STATIC_FRONT_NEAR, ScenePreset.SCENE_FLY_TOP});
        // A pool of up to 20 streams on the music stream. SoundPool.load works asynchronously, so
        // a play call issued before the sample is ready may produce no sound.
        soundPool = new SoundPool(20, AudioManager.STREAM_MUSIC, 0);
        swooshSound = soundPool.load(context, com.norlano.lw.xmastree.lite.R.raw.pulsacion_estrella, 1);
        colorState = new ColorState();
        // Starts unpinned, so the automatic light sequence may run once the intro has set
        // sequenceStep.
        pinnedTree = 100;
        colorIndex = 0;
        cameraMode = 0;
        elapsedTime = 0.0f;
        camOffsetY = 0.0f;
        camOffsetX = 0.0f;
        zoomScale = 1.5f;
        zoomTarget = 1.5f;
        yawDeg = 0.0f;
        phase = 1;
        brightness = 1.0f;
        float unit = viewport.getWidth() / 80.0f;
        Math.round(viewport.getHeight() / unit * 80.0f);
        // The array sizes must be set before createGlResources, which generates exactly as many GL
        // names as each array holds.
        vboIds = new int[12];
        indexBufferIds = new int[2];
        framebufferIds = new int[1];
        prevFramebuffer = new int[1];
        depthBufferIds = new int[1];
        renderBufferIds = new int[1];
        sceneTexture = new int[1];
        createGlResources();
    }

    /**
     * Builds viewMatrix and cameraParams from the camera or from the manual mode. It then recovers
     * the camera's world position and rebuilds the perspective only when the field of view has
     * changed.
     */
    void updateView(float delta) {
        viewDirection[0] = 0.0F;
        viewDirection[1] = 0.0F;
        viewDirection[2] = -1.0F;
        // A look-at from the origin toward -Z with Y up is the identity matrix. It is the base
        // that the manual branch translates and rotates.
        Matrix.setLookAtM(viewMatrix, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F);
        if (cameraMode == 0) {
            camera.applyPose(viewMatrix, cameraParams);
        } else {
            Matrix.setLookAtM(viewMatrix, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -1.0F, 0.0F, 1.0F, 0.0F);
            // The manual modes fix a 60° field of view and a zoom of 1.5, no matter what the
            // camera last supplied.
            cameraParams[0] = 60.0F;
            cameraParams[1] = 1.5F;
            if (cameraMode == 2) {
                // Mode 2 orbits at radius 4.5 using half of rotY. At rotY 0 the translation is (0,
                // -2.5 - offsetY, -9 + offsetZ), which pushes the scene 9 units away and 2.5 units
                // down.
                Matrix.translateM(viewMatrix, 0, -4.5F * (float) Math.sin(-Math.toRadians(rotY) * 0.5), -2.5F - offsetY, -4.5F * (float) Math.cos(-Math.toRadians(rotY) * 0.5) + 4.5F - 9.0F + offsetZ);
            } else {
                // Mode 1 uses a radius of 0.5 and adds the camOffset fields. At rotY 0 and with
                // zero offsets, z = 0.5 - 9 = -8.5.
                Matrix.translateM(viewMatrix, 0, 0.5F * (float) Math.sin(-Math.toRadians(rotY) * 0.5), -2.5F - camOffsetY - offsetY, 0.5F * (float) Math.cos(-Math.toRadians(rotY) * 0.5) - 9.0F + camOffsetX + offsetZ * 3.0F);
            }
            if (cameraMode != 0) {
                yawDeg = (-rotY);
            }
            // The rotations come after the translation, so the scene turns about its own origin at
            // the translated spot.
            Matrix.rotateM(viewMatrix, 0, rotX, 1.0F, 0.0F, 0.0F);
            Matrix.rotateM(viewMatrix, 0, yawDeg, 0.0F, 1.0F, 0.0F);
        }
        // Negated transpose of the view rotation, used to recover the camera position
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                this.tmp[col * 4 + row] = (-viewMatrix[row * 4 + col]);
            }
        }
        // With w = 0, only the 3x3 block of tmp is applied to the translation column. For example,
        // an identity rotation with translation (0, -2.5, -9) gives the camera position (0, 2.5,
        // 9).
        Matrix.multiplyMV(cameraPosition, 0, this.tmp, 0, new float[]{viewMatrix[12], viewMatrix[13], viewMatrix[14], 0.0F}, 0);
        if (lastFov != cameraParams[0]) {
            lastFov = this.cameraParams[0];
            fieldOfView = lastFov;
            // Uses the same near and far planes as onSurfaceChanged, so both build the same
            // projection for a given angle.
            float aspect = (float) viewport.getWidth() / viewport.getHeight();
            this.setPerspectiveM(this.perspectiveMatrix, 0, this.fieldOfView, aspect, 0.1F, 100.0F);
        }
        zoomScale = cameraParams[1];
    }

    /**
     * Converts radians to degrees and scales by 0.7. For example, 1 rad becomes 57.3°, which
     * becomes 40.1°.
     */
    void setTreeRotation(float radX, float radY) {
        rotX = ((float) (Math.toDegrees(radX) * 0.7));
        rotY = ((float) (Math.toDegrees(radY) * 0.7));
    }

    /**
     * Pins a tree, or unpins with 100. Before the renderers exist, nothing changes, not even
     * pinnedTree. Pinning during the intro swaps the tree at once. Otherwise it starts the same
     * switch animation that a tap does, and update then blends toward the new color over a spin of
     * 10π.
     */
    public void selectTree(int treeIndex) {
        if (treeRenderer != null) {
            pinnedTree = treeIndex;
            if (this.pinnedTree != 100) {
                treeRenderer.onSelected(pinnedTree);
                // During stage 0 the tree is swapped directly. The end of the intro in draw starts
                // its own switch on currentTree.
                if (stage == 0) {
                    nextTree = pinnedTree;
                    currentTree = pinnedTree;
                } else {
                    nextTree = pinnedTree;
                    spinAngle = 0.0F;
                    spinTime = 0.0F;
                    // Must run before treeState becomes 2, so that the blend in update starts from
                    // the color now on screen.
                    saveCurrentColor();
                    treeState = 2;
                    sequenceStep = 1;
                    treeRenderer.setMode(sequenceStep, nextTree);
                }
            } else {
                // Unpinning lets the automatic sequence in update run again, since it checks
                // pinnedTree == 100.
                treeRenderer.resetColors();
            }
        }
    }

    public void setSoundEnabled(boolean enabled) {
        soundEnabled = enabled;
    }

    /**
     * Manual modes are numbered index + 1 and reset the manual view fields. Switching back to mode
     * 0 leaves those fields unchanged.
     */
    public void setCameraMode(boolean mode, int index) {
        if (mode) {
            cameraMode = index + 1;
            resetState();
        } else {
            cameraMode = 0;
        }
    }

    /**
     * The flags are read in ScenePreset.values() order, one per constant. The array must hold at
     * least as many entries as there are constants, or the loop throws
     * ArrayIndexOutOfBoundsException. i and k always hold the same value.
     */
    public void setSceneFlags(boolean[] flags) {
        ScenePreset[] values = ScenePreset.values();
        int length = values.length;

        int i = 0;
        int k;

        for (k = 0; k < length; k++) {
            ScenePreset id = values[k];
            camera.setStateEnabled(id, flags[i]);

            i++;
        }

        camera.initialize();
    }

    /**
     * Records the current framebuffer binding, creates the offscreen framebuffer and its texture,
     * then hands each generated buffer id to a renderer by slot. The texture is attached in draw
     * on every frame, not here.
     */
    public void createGlResources() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, prevFramebuffer, 0);
        GLES20.glGenFramebuffers(framebufferIds.length, framebufferIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferIds[0]);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glGenTextures(sceneTexture.length, sceneTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sceneTexture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        // A null data pointer reserves storage only. The contents stay undefined until draw clears
        // and renders into the texture.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, shadowSize, shadowSize, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        // Binds the saved framebuffer again, so later drawing outside the offscreen pass reaches
        // the surface.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFramebuffer[0]);
        GLES20.glGenBuffers(vboIds.length, vboIds, 0);
        GLES20.glGenBuffers(indexBufferIds.length, indexBufferIds, 0);
        snowLayer = new SnowFloor(context, vboIds[0]);
        flakeRenderer = new SnowEffect(context, vboIds[1]);
        illuminationRenderer = new StarIlluminationRenderer(context, vboIds[2]);
        sparkleRenderer = new Sparkles(context, vboIds[3]);
        starRenderer = new StarEffect(context, vboIds[4], indexBufferIds[0]);
        starlightRenderer = new StarLight(context, vboIds[5]);
        treeRenderer = new TreeAnimation(context, vboIds[6], indexBufferIds[1], vboIds[7], liteEdition);
        upscaler = new Upscaler(context, vboIds[8]);
        // upscaler and fadeRenderer are both given the same buffer id.
        fadeRenderer = new FadeRenderer(context, vboIds[8]);
        int width = viewport.getWidth();
        int height = viewport.getHeight();
        // Both quads are sized from the viewport at construction time. onSurfaceChanged updates
        // only the upscaler afterwards.
        upscaler.setAspectRatio(width, height);
        loadingRenderer = new LoadingRenderer(context, vboIds[9]);
        loadingRenderer.fitQuadToViewport(width, height);
        rainRenderer = new RainRenderer(context, vboIds[10]);
        floorSparksRenderer = new SparkleRenderer(context, vboIds[11]);
        // Unbinds the array buffer, so that the renderer constructors leave no buffer bound for
        // later GL calls.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    /**
     * worldMatrix = perspective × view, and the renderers share it. The star and tree get rotated
     * copies, so worldMatrix itself stays unrotated.
     */
    public void updateMatrices(float delta) {
        Matrix.setIdentityM(this.modelMatrix, 0);
        updateView(delta);
        Matrix.multiplyMM(worldMatrix, 0, perspectiveMatrix, 0, viewMatrix, 0);
        for (int i = 0; i < 16; i++) {
            starMatrix[i] = worldMatrix[i];
            treeMatrix[i] = worldMatrix[i];
        }
        // With spinAngle = π the star turns -270°. With 0 it turns -90°.
        Matrix.rotateM(this.starMatrix, 0, -90.0F - (float) Math.toDegrees(spinAngle), 0.0F, 1.0F, 0.0F);
        Matrix.rotateM(treeMatrix, 0, -45.0F, 0.0F, 1.0F, 0.0F);
    }

    /**
     * Draws the scene only when it is ready and the loading screen has finished, and otherwise
     * draws the loading screen. It uses matrices and colors that update computed for this frame.
     */
    @Override
    public void draw(float delta, float time) {
        if ((this.sceneReady) && (!this.loading)) {
            // The default follows scaleFactor. Its range of 1.0 to 1.5 maps to a crawlPos from
            // -0.125 to 0.125.
            this.crawlPos = ((this.scaleFactor - 1.25F) * 0.5F);
            if (stage == 0) {
                // The intro crawl ends when it reaches the default position. With scaleFactor at
                // 1.25, the target is 0, which is reached at elapsedTime = 5 s.
                this.crawlPos = (2.5F - 0.5F * elapsedTime);
                if (this.crawlPos <= (this.scaleFactor - 1.25F) * 0.5F) {
                    // The color is saved before the switch starts, so the blend begins from the
                    // current color. nextTree still holds its last value here.
                    this.saveCurrentColor();
                    stage = 1;
                    sequenceStep = 1;
                    if (treeRenderer != null) {
                        treeRenderer.setMode(sequenceStep, currentTree);
                    }
                    if (soundEnabled) {
                        soundPool.play(swooshSound, 1.0F, 1.0F, 1, 0, 1.0F);
                    }
                    treeState = 2;
                    spinAngle = 0.0F;
                    spinTime = 0.0F;
                }
                // The scale is 1.5 while crawlPos is above 0.125, and 1.25 + 2·crawlPos below
                // that. For example, 0.1 gives 1.45, and at 0.125 both rules give 1.5. This
                // overrides the value that update set.
                if (crawlPos > 0.125F) {
                    scaleFactor = 1.5F;
                } else {
                    scaleFactor = (1.25F + crawlPos / 0.5F);
                }
            }
            // elapsedTime advances only after loading ends, so the 20 seconds count from the
            // moment the scene first appears.
            if ((stage == 1) && (elapsedTime > 20.0F)) {
                if (dropSeq == 1) {
                    flashFlag = 1;
                }
                this.stage = 2;
            }
            // Render the star glow into the offscreen texture
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebufferIds[0]);
            // The glow pass uses a square shadowSize viewport, additive blending and no depth
            // test, so overlapping glow accumulates.
            GLES20.glViewport(0, 0, this.shadowSize, this.shadowSize);
            GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.sceneTexture[0], 0);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
            GLES20.glDisable(GLES20.GL_TEXTURE);
            GLES20.glDisable(GLES20.GL_CULL_FACE);
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_DITHER);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            if (illuminationRenderer != null) {
                illuminationRenderer.draw(cameraPosition, worldMatrix, rotX, crawlPos, currentColor, zoomScale * 2.0F * brightness);
            }
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFramebuffer[0]);
            // Returns to the full surface and clears color and depth. The upscaler then stretches
            // the glow texture with blending off, so it replaces the clear color.
            GLES20.glViewport(0, 0, viewport.getWidth(), viewport.getHeight());
            GLES20.glDisable(GLES20.GL_BLEND);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, sceneTexture[0]);
            upscaler.draw(screenMatrix);
            GLES20.glEnable(GLES20.GL_TEXTURE);
            GLES20.glEnable(GLES20.GL_BLEND);
            // This blend adds the source to the destination, with the destination scaled by one
            // minus the source alpha. Only the snow floor uses it.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            // The floor is hidden while crawlPos ≥ 1.8. In the intro, 2.5 - 0.5t < 1.8 holds only
            // after t = 1.4 s.
            if ((crawlPos < 1.8F) && (treeRenderer != null)) {
                float[] blendedColor = treeRenderer.getBlendedColor();
                if (snowLayer != null) {
                    snowLayer.draw(worldMatrix, blendedColor);
                }
            }
            // The star draws opaque with depth testing on. Its offset of crawlPos - 0.4 matches
            // the star height that pickTree tests.
            GLES20.glEnable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_TEXTURE);
            GLES20.glDisable(GLES20.GL_BLEND);
            if (starRenderer != null) {
                starRenderer.draw(this.starMatrix, this.scaleFactor, this.crawlPos - 0.4F, this.glowColorAlt);
            }
            // Depth testing is off for the additive effects that follow, so none of them hides
            // another. The starlight gets twice spinAngle.
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            if (starlightRenderer != null) {
                starlightRenderer.draw(worldMatrix, 2.0F * spinAngle, scaleFactor, crawlPos - 0.4F, glowColor, cameraPosition);
            }
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            if (sparkleRenderer != null) {
                sparkleRenderer.draw(worldMatrix);
            }
            if (rainRenderer != null) {
                rainRenderer.draw(worldMatrix, cameraPosition, currentColor);
            }
            if (floorSparksRenderer != null) {
                floorSparksRenderer.draw(worldMatrix);
            }
            // The tree lights add straight into the image with no alpha weighting.
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            if (treeRenderer != null) {
                treeRenderer.draw(treeMatrix);
            }
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            if (flakeRenderer != null) {
                flakeRenderer.draw(worldMatrix, cameraPosition, crawlPos, currentColor, zoomScale * 2.0F * brightness);
            }
            // The fade quad appears only under camera control and only while a transition runs.
            // Its opacity follows getBlendCurve. The blend is set back to additive afterwards.
            if ((cameraMode == 0) && (camera.isTransitioning())) {
                GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
                fadeRenderer.draw(screenMatrix, camera.getBlendCurve());
                GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE);
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        } else if (loading) {
            // Loading screen, faded out once the scene is ready
            int width = viewport.getWidth();
            int height = viewport.getHeight();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, prevFramebuffer[0]);
            // Enlarges the viewport by 20% and shifts it by -10% on each axis, so the loading quad
            // overscans the edges. For example, 1080x1920 gives an origin of (-108, -192) and a
            // size of 1296x2304.
            GLES20.glViewport((int) (-0.1F * width), (int) (-0.1F * height), (int) (width * 1.2F), (int) (height * 1.2F));
            GLES20.glDisable(GLES20.GL_DEPTH_TEST);
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, loadingTexture);
            loadingRenderer.draw(screenMatrix);
            // The timer advances only in this branch, so it measures time spent on the loading
            // screen.
            timer += delta;
            // The loading screen stays at least 1.5 s. After that, once the scene is ready, it
            // fades at 2 alpha per second (0.5 s from full alpha). Clearing loading at alpha 0 is
            // what hands drawing over to the scene branch.
            if ((timer >= 1.5F) && (sceneReady)) {
                loadingRenderer.alpha -= 2.0F * delta;
                if (loadingRenderer.alpha <= 0.0F) {
                    loadingRenderer.alpha = 0.0F;
                    loading = false;
                }
            }
            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
        }
    }

    /**
     * Stores the index and passes it on as the flake renderer's mode.
     */
    public void setColorIndex(int index) {
        colorIndex = index;
        if (flakeRenderer != null) {
            flakeRenderer.setMode(index);
        }
    }

    public void setCameraPaused(boolean paused) {
        camera.setPlaying(!paused);
    }

    /**
     * Tests whether a tap at pixel (x, y) hits the projected star. On a hit it picks a random tree
     * and starts a switch. It returns the new index only when a tree is pinned, and returns -1
     * otherwise, including after a switch that did start.
     */
    public int pickTree(float x, float y) {
        float h = viewport.getHeight();
        float w = viewport.getWidth();
        float normX = x / w;
        // Screen y grows downward, so the test below maps it as 1 - 2y. For example, a tap 30%
        // down the screen gives 0.4.
        y /= h;
        // The star's top sits at height 5.9 + crawlPos - 0.4 above the origin, in the same space
        // as worldMatrix.
        float[] obj = {0.0F, 5.9F + crawlPos - 0.4F, 0.0F, 1.0F};
        float[] clip = new float[4];
        Matrix.multiplyMV(clip, 0, worldMatrix, 0, obj, 0);
        float clipY = clip[1] / clip[3];
        float clipX = clip[0] / clip[3];
        float treeSize = 0.15F;
        // The hit test compares the touch point, in normalized device coordinates, with the
        // projected star position. w/w is 1, so the x term is 2*normX-1. Taps count only while
        // the tree is idle or already switching (treeState 0 or 2).
        if (Math.abs(-(w / w - 2.0F * normX) - clipX) < treeSize && Math.abs(1.0F - 2.0F * y - clipY) < treeSize && (treeState == 0 || treeState == 2)) {
            saveCurrentColor();
            // A random tree from 0 to treeCount - 1. If it equals the current tree, it steps
            // forward one with wraparound. For example, 8 becomes (8 + 1) % 9 = 0.
            int tree = (int) ((float) treeCount * Math.random());
            if (tree == currentTree) {
                ++tree;
                tree %= treeCount;
            }
            // While a switch is running, the pending target is also avoided, so a tap always
            // changes nextTree.
            if (treeState == 2 && nextTree == tree) {
                ++tree;
                tree %= treeCount;
            }
            nextTree = tree;
            if (soundEnabled) {
                // Stops the previous tap sound, so that rapid taps do not stack overlapping
                // sounds.
                if (soundStreamId != 0) {
                    soundPool.stop(soundStreamId);
                }
                soundStreamId = soundPool.play(swooshSound, 1.0F, 1.0F, 1, 0, 1.0F);
            }
            spinAngle = 0.0F;
            spinTime = 0.0F;
            treeState = 2;
            sequenceStep = 1;
            treeRenderer.setMode(sequenceStep, nextTree);
            if (pinnedTree != 100) {
                pinnedTree = nextTree;
                return nextTree;
            }
        }
        return -1;
    }

    /**
     * Loads every texture into the renderers created by createGlResources, so it must run after
     * them. A loading texture id of 0 skips the loading screen entirely.
     */
    public void loadTextures() {
        ETC1Util.isETC1Supported();

        int texId = TextureLoader.loadBitmapTexture(context.getAssets(), "texturanieve.png");
        snowLayer.setTextureId(texId);
        // Four flake texture sets, each loaded with 8 frames, are stored in slots 0 to 3 of the
        // flake renderer.
        for (int i = 0; i < 4; i++) {
            int skip = 0;
            int frames = 8;
            int textures = TextureLoader.loadEtc1Frames(context, "snowflake_black" + i + "_mip_0.pkm", skip, frames);
            flakeRenderer.setTexture(textures, i);
        }

        int skip = 0;
        int frames = 7;
        int sparkle = TextureLoader.loadEtc1Frames(context, "sparkle_mip_0.pkm", skip, frames);
        sparkleRenderer.setTextureId(sparkle);
        // One sparkle texture is shared by three renderers, and one light texture by the floor
        // sparks and the tree.
        flakeRenderer.setTextureId(sparkle);
        rainRenderer.setTextureId(sparkle);

        skip = 0;
        frames = 8;
        int glitter16x = TextureLoader.loadEtc1Frames(context, "light11_mip_0.pkm", skip, frames);
        floorSparksRenderer.setTextureId(glitter16x);
        treeRenderer.setTextureId(glitter16x);

        skip = 0;
        frames = 8;
        int star2 = TextureLoader.loadEtc1Frames(context, "star2_mip_0.pkm", skip, frames);
        starRenderer.setTextureId(star2);

        skip = 0;
        frames = 8;
        int starLight5 = TextureLoader.loadEtc1Frames(context, "starlight5_mip_0.pkm", skip, frames);
        starlightRenderer.setTextureId(starLight5);

        loadingTexture = TextureLoader.loadBitmapTexture(context.getAssets(), "loading.png");
        // With loading false, draw goes straight to the scene branch once sceneReady is true.
        // Until then it draws nothing.
        if (loadingTexture == 0) {
            loading = false;
        }
    }

    @Override
    public void update(float delta) {
        // Caps the step at 0.1 s. For example, after a 2 s stall the spin and the camera advance
        // only 0.1 s, instead of jumping.
        if (delta > 0.1F) {
            delta = 0.1F;
        }
        // Checks readiness on every call until both flags are true. initGl and enable are called
        // each time their flag is set, so either may run several times before the scene starts.
        if (!this.sceneReady) {
            this.sceneReady = ((this.treeRenderer.visible) && (this.starRenderer.loaded));
            if (this.treeRenderer.visible) {
                this.treeRenderer.initGl();
            }
            if (this.starRenderer.loaded) {
                this.starRenderer.enable();
            }
            if ((!this.sceneReady)) {
                return;
            }
        }
        // Resizes are applied here, on the update thread, and only after the scene is ready.
        if (this.needsResize) {
            onSurfaceChanged();
        }
        // While loading, nothing below runs, so the camera, elapsedTime and effects hold still
        // behind the loading screen.
        if (!this.loading) {
            if (this.cameraMode == 0) {
                this.camera.update(delta);
            }
            this.elapsedTime += delta;
            updateMatrices(delta);

            // Distance to the near plane in pixels: height / (2·tan(fov/2)). For example, 1920 px
            // at 35° gives 1920 / 0.6306 ≈ 3045. It reads the viewport that draw last set, which
            // has its origin at 0 after the scene pass.
            float halfFov = (float) (0.5 * Math.toRadians(this.fieldOfView));
            IntBuffer glViewport = IntBuffer.allocate(4);
            GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, glViewport);
            float viewportHeight = Math.abs(glViewport.get(3) - glViewport.get(1));
            float nearPlane = (float) (viewportHeight / (2.0 * Math.tan(halfFov)));

            if (this.flakeRenderer != null) {
                this.flakeRenderer.setHeightOfNearPlane(nearPlane);
                this.flakeRenderer.advance(delta);
            }
            if (this.illuminationRenderer != null) {
                this.illuminationRenderer.advance(delta);
            }
            if (this.sparkleRenderer != null) {
                this.sparkleRenderer.setHeightOfNearPlane(nearPlane);
                this.sparkleRenderer.advance(delta);
            }
            if (this.starlightRenderer != null) {
                this.starlightRenderer.advance(delta);
            }
            if (this.rainRenderer != null) {
                this.rainRenderer.setHeightOfNearPlane(nearPlane);
                this.rainRenderer.advance(delta);
            }
            if (this.floorSparksRenderer != null) {
                this.floorSparksRenderer.setHeightOfNearPlane(nearPlane);
                this.floorSparksRenderer.advance(delta);
            }
            if (this.treeRenderer != null) {
                this.treeRenderer.setHeightOfNearPlane(nearPlane);
                this.treeRenderer.advance(delta);
            }

            // The product of cos and sin stays within [-1, 1], so the scale stays between 1.0 and
            // 1.5. For example, at t = 1: cos(1.9)·sin(0.475) ≈ -0.148, which gives ≈ 1.213.
            this.scaleFactor = ((float) (1.25 + 0.25 * Math.cos(elapsedTime * 2.0F * 0.95F) * Math.sin(elapsedTime * 0.5F * 0.95F)));

            if (this.treeState == 1) {
                this.spinTime += delta;
                // π/4 radians per second, so a full turn of 2π takes 8 seconds before the tree
                // goes idle.
                this.spinAngle = (this.spinTime * 3.1415927F * 0.25F);
                if (this.spinAngle >= 6.2831854820251465) {
                    this.spinAngle = 0.0F;
                    this.treeState = 0;
                    this.spinTime = 0.0F;
                }
            } else if (this.treeState == 2) {
                this.spinTime += delta;
                // The rate is 8π - 0.78·angle rad/s, which slows as the angle grows: 25.13 at 0
                // and about 0.63 at 10π. It stays positive up to about 32.2, so the 10π target is
                // always reached.
                this.spinAngle += (25.132742f - 0.78F * this.spinAngle) * delta;
                if (this.spinAngle >= 31.415927410125732) {
                    this.spinAngle = 0.0F;
                    this.treeState = 0;
                    this.spinTime = 0.0F;
                    // The switch finishes here: the target becomes the current tree.
                    this.currentTree = this.nextTree;
                }
            }

            int tree;
            if (this.treeRenderer != null) {
                tree = this.currentTree;
                int c = 0;
                int i;
                for (i = 0; i < 3; i++) {
                    // Row tree * 3 + i of the palette. currentBright takes the renderer's own
                    // value for the same tree and channel.
                    c = i + tree * 3;
                    this.currentColor[i] = this.palette[c];
                    this.currentBright[i] = this.treeRenderer.colorAt(tree, i);
                }

                // While switching trees, blend from the previous color to the next tree's color
                if (this.treeState == 2) {
                    // Progress through the switch, from 0 to 1. Both colors blend linearly from
                    // prevColor and the current tree's brightness toward the values for nextTree.
                    float f = this.spinAngle / 31.415928F;
                    for (i = 0; i < 3; i++) {
                        this.currentColor[i] = (this.prevColor[i] - (this.prevColor[i] - this.palette[(this.nextTree * 3 + i)]) * f);
                        this.currentBright[i] = (this.treeRenderer.colorAt(tree, i) - (this.treeRenderer.colorAt(tree, i) - this.treeRenderer.colorAt(this.nextTree, i)) * f);
                    }

                    // In the first 20% the scale moves part of the way to 1.5 (halfway at f =
                    // 0.1). It holds 1.5 until 80%, then returns to the oscillating value, which
                    // is fully reached at f = 1.
                    if (f < 0.2F) {
                        this.scaleFactor += (1.5F - this.scaleFactor) * 5.0F * f;
                    } else if (f < 0.8F) {
                        this.scaleFactor = 1.5F;
                    } else {
                        this.scaleFactor = (1.5F + (this.scaleFactor - 1.5F) * 5.0F * (f - 0.8F));
                    }
                }

                for (i = 0; i < 3; i++) {
                    // Boosts the color by 2.06. saveCurrentColor divides this back out, so
                    // prevColor stays in palette units.
                    this.currentColor[i] *= 2.06F;
                    this.glowColor[i] = this.currentColor[i];
                    this.glowColorAlt[i] = this.currentColor[i];
                }

                // Automatic light sequence, only when no tree is pinned by the user
                if ((this.pinnedTree == 100) && (this.treeRenderer.getMode() == 0) && (this.treeState == 0) && (this.sequenceStep != 0)) {
                    if (this.sequenceStep == 5) {
                        this.sequenceStep = 7;
                    } else if (this.sequenceStep >= 7) {
                        this.sequenceStep = (1 + (int) (4.0F * (float) Math.random()));
                        if (this.lastStep == this.sequenceStep) {
                            this.sequenceStep += 1;
                            // A repeat steps up with a wrap that skips 0. For example, 4 goes to 5
                            // % 5 = 0, which then becomes 1.
                            this.sequenceStep %= 5;
                            if (this.sequenceStep == 0) {
                                this.sequenceStep += 1;
                            }
                        }
                        this.lastStep = this.sequenceStep;
                        this.holdCounter = (2 + (int) (3.0F * (float) Math.random()));
                    } else if (this.sequenceStep == 6) {
                        if ((float) Math.random() < 0.5F) {
                            this.sequenceStep = 5;
                        } else {
                            this.sequenceStep = 8;
                        }
                        if (this.lastSequence == this.sequenceStep) {
                            if (this.sequenceStep == 5) {
                                this.sequenceStep = 8;
                            } else {
                                this.sequenceStep = 5;
                            }
                        }
                        this.lastSequence = this.sequenceStep;
                    } else if (this.sequenceStep == 3) {
                        this.currentTree = this.treeRenderer.getCurrentIndex();
                        i = (int) (3.0F * (float) Math.random());
                        if (i == 0) {
                            this.sequenceStep = 5;
                        }
                        if (i == 1) {
                            this.sequenceStep = 6;
                        }
                        if (i == 2) {
                            this.sequenceStep = 8;
                        }
                        if (this.lastSequence == this.sequenceStep) {
                            i++;
                            i %= 3;
                            if (i == 0) {
                                this.sequenceStep = 5;
                            }
                            if (i == 1) {
                                this.sequenceStep = 6;
                            }
                            if (i == 2) {
                                this.sequenceStep = 8;
                            }
                        }
                        this.lastSequence = this.sequenceStep;
                    } else {
                        this.holdCounter -= 1;
                        if (this.holdCounter <= 0) {
                            i = (int) (3.0F * (float) Math.random());
                            if (i == 0) {
                                this.sequenceStep = 5;
                            }
                            if (i == 1) {
                                this.sequenceStep = 6;
                            }
                            if (i == 2) {
                                this.sequenceStep = 8;
                            }
                            if (this.lastSequence == this.sequenceStep) {
                                i++;
                                i %= 3;
                                if (i == 0) {
                                    this.sequenceStep = 5;
                                }
                                if (i == 1) {
                                    this.sequenceStep = 6;
                                }
                                if (i == 2) {
                                    this.sequenceStep = 8;
                                }
                            }
                            if (this.spinFlag == 0) {
                                this.sequenceStep = 6;
                            }
                            this.lastSequence = this.sequenceStep;
                        }
                    }
                    // Only steps 1 to 4 start a tree switch, choosing the target with the same
                    // avoidance rules as pickTree. Steps 5 to 8 change only the renderer's mode.
                    if (this.sequenceStep <= 4) {
                        saveCurrentColor();
                        i = (int) ((float) this.treeCount * (float) Math.random());
                        if (i == this.currentTree) {
                            i++;
                            i %= this.treeCount;
                        }
                        if ((this.treeState == 2) && (this.nextTree == i)) {
                            i++;
                            i %= this.treeCount;
                        }
                        this.nextTree = i;
                        this.spinAngle = 0.0F;
                        this.spinTime = 0.0F;
                        this.treeState = 2;
                    }
                    // Sends the step and the target tree to the renderer on every pass through
                    // this branch, including when the step did not change.
                    this.treeRenderer.setMode(this.sequenceStep, this.nextTree);
                }
            }
        }
    }

    /**
     * Builds screenMatrix for the full-screen quads. It covers -aspect to aspect across and -1 to
     * 1 vertically. For example, 1080x1920 gives a horizontal span of ±0.5625. The look-at toward
     * -Z with Y up is the identity.
     */
    void updateProjection() {
        float aspect = (float) viewport.getWidth() / viewport.getHeight();
        float[] projection = new float[16];
        float[] view = new float[16];
        float[] model = new float[16];

        Matrix.orthoM(projection, 0, -aspect, aspect, -1.0F, 1.0F, -1.0F, 2.0F);
        Matrix.setLookAtM(view, 0, 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, -5.0F, 0.0F, 1.0F, 0.0F);
        Matrix.setIdentityM(model, 0);
        Matrix.multiplyMM(screenMatrix, 0, view, 0, model, 0);
        Matrix.multiplyMM(screenMatrix, 0, projection, 0, screenMatrix, 0);
    }

    public void setCameraSpeed(float s) {
        camera.setDuration(s);
    }

    @Override
    public void onPause() {
    }

    /**
     * For example, z = 0.4 stores -1.0. Only the manual camera modes read it.
     */
    public void setOffsetZ(float z) {
        offsetZ = (-z * 2.5F);
    }

    /**
     * Defers the resize to the next update that runs after the scene is ready.
     */
    public void requestResize() {
        needsResize = true;
    }

    public void setOffsetY(float y) {
        offsetY = (-y);
    }

    /**
     * Rebuilds the perspective with the current field of view and the new aspect. updateView
     * rebuilds it only when the angle changes, so with the default 35° this is where
     * perspectiveMatrix first gets its values. It also refits the upscaler and the screen matrix.
     */
    @Override
    public void onSurfaceChanged() {
        needsResize = false;
        int width = viewport.getWidth();
        int height = viewport.getHeight();
        screenWidth = width;
        screenHeight = height;
        GLES20.glClearColor(0.0F, 0.0F, 0.0F, 1.0F);
        float aspect = (float) width / height;
        setPerspectiveM(perspectiveMatrix, 0, fieldOfView, aspect, 0.1F, 100.0F);
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glEnable(GLES20.GL_DITHER);
        if (upscaler != null) {
            upscaler.setAspectRatio(width, height);
        }
        updateProjection();
    }

    public void setBrightness(float brightness) {
        // Adds an offset of 0.5, so a setting of 0.5 gives a multiplier of 1.0 on the glow and
        // flake intensity in draw.
        this.brightness = (0.5f + brightness);
    }

    @Override
    public void onResume() {
    }

    /**
     * Frees the SoundPool. The swoosh sample and its streams are no longer usable after this call.
     */
    public void release() {
        soundPool.release();
    }

    public void rewindCamera() {
        camera.requestOverlay();
    }

    /**
     * Undoes the 2.06 boost that update applies. For example, a shown value of 2.06 becomes 1.0,
     * the same units as palette.
     */
    void saveCurrentColor() {
        for (int i = 0; i < 3; i++) {
            prevColor[i] = (currentColor[i] / 2.06F);
        }
    }

    /**
     * Called when a manual camera mode is entered. It sets the manual view fields back to their
     * starting values, with zoom at 1.5, and sets phase to 0 where setupScenes had set it to 1.
     */
    void resetState() {
        glow = 0.0F;
        flashFlag = 0;
        tiltB = 0.0F;
        tiltA = 0.0F;
        zoomTarget = 1.5F;
        zoomScale = 1.5F;
        yawDeg = 0.0F;
        phase = 0;
        camOffsetY = 0.0F;
        camOffsetX = 0.0F;
        tiltC = 0.0F;
    }
}
