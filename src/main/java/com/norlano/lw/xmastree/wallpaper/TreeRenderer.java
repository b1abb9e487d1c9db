package com.norlano.lw.xmastree.wallpaper;

import android.content.Context;
import android.graphics.Point;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import com.norlano.engine.core.ResourceOpener;
import com.norlano.engine.core.platform.AssetOpener;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class TreeRenderer implements GLSurfaceView.Renderer {
	Object rotationLock;
	Object stateLock;
	final WS service;
	Handler handler;
	com.norlano.engine.core.platform.RendererState state;
	long lastFrameTime;
	com.norlano.engine.core.AudioOutput audio;
	XmasTreeScene scene;
	com.norlano.engine.core.platform.Screen screen;
	private com.norlano.engine.core.gl.Geometry geometry;
	ResourceOpener resourceOpener;

	long frameDurationNanos;
	float frameDuration;
	boolean active = true;
	Context context;
	double pitch;
	double yaw;
	GLEngine owner;
	
	boolean hologramEnabled;
	int mode3D;
	boolean autoMotion;
	boolean manualCamera;
	float cameraZ;
	float cameraY;
	int colorScheme;
	int snowMode;
	float brightness;
	
	public TreeRenderer(WS service, Context context, GLEngine owner) {
		this.service = service;
		stateLock = new Object();
		rotationLock = new Object();
		handler = new Handler();
		state = com.norlano.engine.core.platform.RendererState.Initialized;
		lastFrameTime = SystemClock.elapsedRealtime();
		active = true;
		this.context = context;
		this.owner = owner;

		int width = 0;
		int height = 0;
		DisplayMetrics dm = new DisplayMetrics();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			Point size = new Point();
			try {
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
				width = size.x;
				height = size.y;
			} catch (NoSuchMethodError  e) {
				Log.i("error", "it can't work");
				((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
				width = dm.widthPixels;
				height = dm.heightPixels;
			}

		}
		else {
			((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
			width = dm.widthPixels;
			height = dm.heightPixels;
		}
		
		screen = new com.norlano.engine.core.platform.Screen(width, height);
		resourceOpener = new AssetOpener(service.getAssets());
		audio = new com.norlano.engine.core.platform.AndroidAudioOutput(context, null, 1F, 1F);

		frameDurationNanos = (long) ((1f/30f) * 1000000000);
		frameDuration = (1f/30f);
	}
	
	public XmasTreeScene createScene() {
        return new XmasTreeScene(screen, resourceOpener, context);
    }
	
	public void release() {
		if (scene != null) {
			scene.release();
		}
	}
	
	@Override
    public void onDrawFrame(GL10 gl) {
		float deltaT = (SystemClock.elapsedRealtime() - lastFrameTime)/1000f;	
		
		float elapsed = deltaT;
		synchronized (rotationLock) {
	        scene.setTreeRotation((float)pitch, (float)yaw);
		}
		
		// advance by at least one frame duration
		float tmpelapsed = frameDuration;
		if (frameDuration < elapsed) {
			tmpelapsed = elapsed;
		}
		
		scene.update(tmpelapsed);
		
		// sleep off the rest of the frame budget
		long newTime = SystemClock.elapsedRealtime();
		float realElapsed = (newTime - lastFrameTime)/1000f;
		while (realElapsed < frameDuration) {
			try
		    {
				int sleeptime = (int)((frameDuration - realElapsed) * 850);
				
				if (sleeptime > 2) {
					Thread.sleep(sleeptime); 
				}
				else {
					break;
				}
		    }
		    catch (Exception ex) {
		    }
			newTime = SystemClock.elapsedRealtime();
			realElapsed = (newTime - lastFrameTime)/1000f;
		}
		lastFrameTime = newTime;
		
		if (tmpelapsed < 0) {
			tmpelapsed = frameDurationNanos/1000000000f;
		}
		scene.draw(tmpelapsed, 0);
    }


    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
    	screen.setSize(width, height);
    	scene.resize();
    
    }


    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
    	screen.setGL(gl);
    	geometry = new com.norlano.engine.core.gl.Geometry();
    	if (scene == null)
    	{
    		scene = createScene();
    		((SnowTreeEngine)owner).applyPreferences();
    	}
    	scene.initGraphics();
    	lastFrameTime = SystemClock.elapsedRealtime();
    }

}
