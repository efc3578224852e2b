/*
 * Shows the shared player's video on a full-screen surface. onCreate builds the surface and
 * registers this activity for its callbacks. surfaceCreated binds TVMainActivity.FPlayer to it and
 * starts playback if it is stopped, and the back key stops playback and closes the screen.
 */
package com.galvotec.products.feiyutv;

import android.app.Activity;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

public class FullScreenVideo extends Activity implements SurfaceHolder.Callback  {
	private SurfaceHolder FSurface = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);  
        setContentView(R.layout.fullscreenvideo); 
        SurfaceView videoview = findViewById(R.id.surfaceView);
        FSurface = videoview.getHolder();
        FSurface.addCallback(this); 
        FSurface.setFormat(PixelFormat.RGBA_8888);
        FSurface.setKeepScreenOn(true); 
        // Asks for a 1280x720 buffer at first; surfaceChanged later replaces it with the size the
        // surface reports.
        FSurface.setFixedSize(1280, 720);
	}
	
	 @Override
     public boolean onKeyDown(final int keyCode, final KeyEvent event) {
             switch (keyCode) {
             case KeyEvent.KEYCODE_BACK:
                     if (TVMainActivity.FPlayer.isPlaying()) {
                             TVMainActivity.FPlayer.stop();
                     }
                     this.finish();
                     break;

             default:
                     break;
             }
             return super.onKeyDown(keyCode, event);
	 }

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
    	// FPlayer is a static field of TVMainActivity, so it may still hold another surface; that
    	// one is released before this holder is attached.
    	TVMainActivity.FPlayer.releaseDisplay();
    	TVMainActivity.FPlayer.setDisplay(holder);
		if (!TVMainActivity.FPlayer.isPlaying())
			TVMainActivity.FPlayer.start();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		holder.setFormat(format);
    	holder.setFixedSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		
		
	}

}
