/*
 * Checks under Robolectric how the wallpaper parts fit together: the manifest entry the system
 * picker queries, the preview intent from the welcome screen, the settings the engine reads and
 * rewrites at creation, the gyroscope listener's lifetime and a tap on the star. Tests seed
 * preferences through prefs before engine builds a fresh service, so whatever a test writes just
 * before decides what the engine sees at construction. The scene test swaps GL setup for no-ops
 * and works only with matrices and the tree's mode.
 */
package com.norlano.lw.xmastree.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.view.SurfaceHolder;

import com.norlano.engine.core.platform.Screen;
import com.norlano.lw.xmastree.Settings;
import com.norlano.lw.xmastree.WelcomeActivity;
import com.norlano.lw.xmastree.effects.TreeAnimation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSensor;

import java.lang.reflect.Proxy;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WallpaperTest {

    final Context app = RuntimeEnvironment.getApplication();

    /**
     * The package-named preferences file that tests seed before building an engine and read back
     * to see what the engine rewrote.
     */
    SharedPreferences prefs() {
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    SnowTreeEngine engine() {
        // Each call creates a new service and engine, so a test that changes preferences builds
        // another engine to see them; the cast throws if onCreateEngine returns another engine
        // type.
        WS service = Robolectric.buildService(WS.class).create().get();
        return (SnowTreeEngine) service.onCreateEngine();
    }

    Sensor addGyroscope() {
        // Robolectric's sensor manager lists only sensors added to its shadow, so the gyroscope is
        // added before any engine looks it up.
        Sensor gyroscope = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(gyroscope);
        return gyroscope;
    }

    @Test
    public void thePickerFindsTheServiceWithItsSettingsActivity() throws Exception {
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        assertEquals(1, services.size());
        ResolveInfo ws = services.get(0);
        assertEquals(WS.class.getName(), ws.serviceInfo.name);
        assertEquals(android.Manifest.permission.BIND_WALLPAPER, ws.serviceInfo.permission);
        WallpaperInfo info = new WallpaperInfo(app, ws);
        assertEquals(Settings.class.getName(), info.getSettingsActivity());
        // The settings activity is started from the name read out of the metadata rather than from
        // the class, so a wrong name there fails this test.
        Settings settings = Robolectric.buildActivity(Settings.class,
                new Intent().setClassName(app, info.getSettingsActivity())).setup().get();
        assertTrue(settings.findPreference("key_pref_automotion") != null);
    }

    @Test
    public void thePreviewOfTheWelcomeScreenResolvesToTheService() {
        prefs().edit().putBoolean("launchinstalldialog", false).commit();
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // actionOpen gets a null view and only the next started intent is inspected; its component
        // extra must resolve through the wallpaper interface to the same service.
        welcome.actionOpen(null);
        Intent preview = shadowOf(welcome).getNextStartedActivity();
        ComponentName component = preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT);
        assertEquals(WS.class.getName(),
                app.getPackageManager().resolveService(new Intent(WallpaperService.SERVICE_INTERFACE)
                        .setComponent(component), 0).serviceInfo.name);
    }

    @Test
    public void theEngineReadsTheSettingsAndFixesTheLiteOnes() {
        // Snow "0" and 32-bit colour are stored before the engine exists; at creation the engine
        // marks the preview as launched, rewrites snow to "2" and sets the colour scheme and the
        // fly-top scene, as the asserts below check.
        prefs().edit().putString("pref_key_snow", "0").putBoolean("key_pref_32bitcolor", true).commit();
        SnowTreeEngine engine = engine();
        assertTrue(prefs().getBoolean("pref_previewislaunched", false));
        assertTrue(engine.isLite);
        assertEquals(100, (int) WS.colorSchemes.get("key_pref_colors_multicolor"));
        assertEquals(8, (int) WS.colorSchemes.get("key_pref_colors_flame"));
        assertEquals("2", prefs().getString("pref_key_snow", null));
        assertEquals("key_pref_colors_multicolor", prefs().getString("pref_key_colors", null));
        assertTrue(prefs().getBoolean("key_pref_scene_fly_top", false));
        assertFalse(engine.renderer.hologramEnabled);
        // A one-slot array lets the lambda record the format, since a captured local must be
        // effectively final.
        final int[] format = { 0 };
        engine.onCreate((SurfaceHolder) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { SurfaceHolder.class }, (proxy, method, args) -> {
                    if (method.getName().equals("setFormat")) {
                        format[0] = (Integer) args[0];
                    }
                    return null;
                }));
        // With 32-bit colour stored, the surface format must be RGBA_8888.
        assertEquals(PixelFormat.RGBA_8888, format[0]);
    }

    @Test
    public void theGyroscopeListensOnlyWithHologramAndWhileVisible() {
        SensorManager sensors = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        addGyroscope();
        SnowTreeEngine engine = engine();
        // Without the hologram preference the engine does not register itself, even with a
        // gyroscope present.
        assertFalse(shadowOf(sensors).hasListener(engine));

        prefs().edit().putBoolean("key_pref_hologram", true).commit();
        // A new engine is needed to read the changed preference; with hologram on it is registered
        // as listener already at construction, before onCreate.
        engine = engine();
        assertTrue(engine.renderer.hologramEnabled);
        assertTrue(shadowOf(sensors).hasListener(engine));
        engine.onCreate(engine.getSurfaceHolder());
        // Hiding unregisters and showing registers again, so the sensor is listened to only while
        // the wallpaper is visible.
        engine.onVisibilityChanged(false);
        assertFalse(shadowOf(sensors).hasListener(engine));
        engine.onVisibilityChanged(true);
        assertTrue(shadowOf(sensors).hasListener(engine));
    }

    @Test
    public void aTapOnTheStarSwitchesTheTree() {
        // The scene as the renderer creates it, less its GL objects and textures (the shaders are withheld).
        XmasTreeScene scene = new XmasTreeScene(new Screen(1080, 1920), null, app) {
            @Override
            public void createGlResources() {
            }

            @Override
            public void loadTextures() {
            }
        };
        // A real TreeAnimation is set because the tap's effect is checked through its mode.
        scene.treeRenderer = new TreeAnimation(app, 1, 2, 3, false);
        scene.treeState = 0;
        // The first manual camera, raised by one unit: it looks 8.5 ahead at the star 4 units above it.
        scene.setCameraMode(true, 0);
        scene.setOffsetY(1);
        scene.updateMatrices(0);
        // The formula takes a 30° half field: a point 4 above the axis at distance 8.5 sits 4 /
        // 8.5 / 0.577 ≈ 0.815 of the half height above centre, so on the 1920 px screen (half 960)
        // the star is at y ≈ 960 × 0.185 ≈ 178 px, at centre x 540.
        float starY = (float) (4 / 8.5 / Math.tan(Math.toRadians(30)));
        assertEquals(-1, scene.pickTree(540, 960 * (1 - starY)));
        // The tap on the star moves treeState from 0 to 2 and sets the tree to mode 1.
        assertEquals(2, scene.treeState);
        assertEquals(1, scene.treeRenderer.getMode());
    }
}
