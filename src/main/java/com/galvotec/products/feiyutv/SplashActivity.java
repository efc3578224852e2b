/*
 * Shows a splash screen until Vitamio is initialized and loading is reported ready. FIsReady is
 * set either by a "loadstatus" broadcast whose status is "complete" or by a 6-second fallback
 * timer. TryToCloseSplash runs after each of these events, so whichever finishes last closes the
 * screen. Other broadcasts drive the progress bar.
 */
package com.galvotec.products.feiyutv;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.vov.vitamio.Vitamio;
import io.vov.vitamio.utils.Log;

public class SplashActivity extends Activity {

	private TextView status = null;
	private boolean FIsReady = false;
	private ProgressBar FProgress = null; 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.splash);
		status = findViewById(R.id.Label_Status);
		status.setText("初始化...");
		FProgress = findViewById(R.id.loadingprogress);
		RegisterBroadcastReceiver();
		Handler handler = new Handler(); 
		// The 50 ms delay lets the splash layout be drawn before Vitamio.initialize, which runs on
		// the main thread here, holds that thread up.
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				status.setText("初始化...");
				Vitamio.initialize(SplashActivity.this);
				status.setText("加载中...");
				TryToCloseSplash();
			}
         }, 50); 

	}
	
   private void TryToCloseSplash() {
	   // Called after init, on the timer and on each complete broadcast; it does nothing until
	   // both conditions hold.
	   if (FIsReady && Vitamio.isInitialized(SplashActivity.this)) {
		   setResult(1);
		   finish();
		   overridePendingTransition(R.anim.in_from_right,R.anim.out_to_left);
	   }
	}
	
	public void RegisterBroadcastReceiver() {
    	IntentFilter intentFilter = new IntentFilter("loadstatus");
    	this.registerReceiver(FBroadReceiver, intentFilter);
    	Handler handler = new Handler(); 
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				FIsReady = true;
				TryToCloseSplash();
			}
         }, 6000); 
    }
	
	@Override
	protected void onStop() {
		// unregisterReceiver throws if the receiver is no longer registered; the empty catch lets
		// onStop still reach super.onStop.
		try {
			this.unregisterReceiver(FBroadReceiver);
		}
		catch (Exception ex) {
			
		}
		super.onStop();
	}
    
    private BroadcastReceiver FBroadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getStringExtra("status").equals("complete"))  {
            	Log.d("load completed.");
            	FIsReady = true;
            	status.setText("加载完成.");
            	TryToCloseSplash();
            }
            else {
            	 int progress = intent.getIntExtra("progress", 0);
            	 // Only values 1 to 100 show the bar; 0, a missing extra (which defaults to 0) or
            	 // any out-of-range value hides it.
            	 if (progress > 0 && progress <=100) {
            		 FProgress.setVisibility(View.VISIBLE);
            		 FProgress.setProgress(progress); 
            	 }
            	 else 
            		 FProgress.setVisibility(View.GONE);
            }
        }
    };
    
    
    
}
