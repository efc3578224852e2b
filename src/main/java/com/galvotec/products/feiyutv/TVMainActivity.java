/*
 * Hosts a web-based channel guide in a WebView above a SurfaceView video player driven by the
 * Vitamio MediaPlayer, with the page controlling playback through the "fyjs" bridge. A Play call
 * from the page looks up or creates a TVStation2 through TVStationMgr, and PlayStation resets the
 * player and asks the station for a URL. The station answers through OnGetPlayUrl, and
 * TryPlayStationUrl then calls prepareAsync and arms a timeout that moves to the station's next
 * URL unless the URL has been marked CanPlay. onPrepared, onInfo and onError update each URL's
 * PlayStatus, the native labels and the page through javascript: calls, while FCanPlay, the
 * surface callbacks and the screen state decide whether PlayStart may start playback. The player
 * itself only exists after the splash activity returns and onActivityResult creates it.
 */
package com.galvotec.products.feiyutv;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import io.vov.vitamio.MediaPlayer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

public class TVMainActivity extends Activity implements 
	SurfaceHolder.Callback, 
	MediaPlayer.OnPreparedListener,
	MediaPlayer.OnBufferingUpdateListener,
	MediaPlayer.OnErrorListener,
	MediaPlayer.OnVideoSizeChangedListener,
	MediaPlayer.OnInfoListener,	
	ScaleGestureDetector.OnScaleGestureListener,
	TVStation2.IStationPlayEvent {	
	
	/**
	 * Shared player: null until onActivityResult builds it, and released and nulled again by
	 * onCreate, QuitApp and onDestroy, so every use checks for null first.
	 */
	public static MediaPlayer FPlayer = null;
	/**
	 * Set in onCreate and cleared in onDestroy, so GetInstance returns null outside that window.
	 */
	private static TVMainActivity FInstance = null;
	private SurfaceHolder FSurface = null;	
	private TextView FLabel_Loading = null;
	private ProgressBar FCircleProgress = null;
	private TextView FLabel_Title = null;
	private enum VideoZoomType { Original, FitWidth, FitHeight, Scale };
	private long LastBackTime = 0;
	 	
	private enum AdjustType { Volume,Bright };	
	
	private ProgressBar FProgress = null;	
	private float FLastScale = 0;	
	/**
	 * Replaced in onCreate by the telephony id or an ANDROID_ID fallback, always upper-cased, and
	 * then sent in the user agent and in every RecUA report.
	 */
	private String FDeviceId = "FFFFFFFFFFFF";
	private TVStation2 FCurrStation = null;	
	/**
	 * Holds at most one pending timeout for the URL currently being prepared; it is cancelled on
	 * prepare, on a new attempt, on error and in onDestroy.
	 */
	private Timer FPlayTimer = null;
	private WebView FWeb = null;
	/**
	 * Set by the page through SetStatus, and set to 3 by Play; when it is 3, SetLoading sends
	 * status text to the page instead of the native loading label.
	 */
	private int FCurrStatus = 1;
	/**
	 * Last status text shown, kept so that SetStatus can replay it to whichever target the new
	 * status selects.
	 */
	private String FCurrLoading = "";	
	/**
	 * True only between onResume and the next onPause, onStop or surfaceDestroyed; PlayStart
	 * refuses to start the player while it is false.
	 */
	private boolean FCanPlay = false;
	private LinearLayout FVolumeBox = null;
	/**
	 * Makes QuitApp run its teardown and exit animation only once, even when both the menu and the
	 * page request an exit.
	 */
	private boolean FIsFinishing = false;
	private TVStationMgr FStationMgr = null;
	private String FFeiYuName = "FeiYuTV";
	/**
	 * Starts at Scale, and onDoubleTap cycles from the value held here; it changes only when
	 * SetVideoZoomType actually applies a size.
	 */
	private VideoZoomType FCurrZoomType = VideoZoomType.Scale;
	private TextView FLabel_Status2 = null;
	/**
	 * Captured after onCreate installs the custom agent, so ChangeUserAgent always appends its
	 * marker to this base instead of stacking markers on repeated calls.
	 */
	private String FDefaultUserAgent = "";
			
	public static TVMainActivity GetInstance() {
		return FInstance;
	}	
	
	/**
	 * Stops and releases the player, hides the video, then plays the switch-off animation on the
	 * root view, and finishes the activity only when that animation ends.
	 */
	private void QuitApp() {
		if (!FIsFinishing) {
			FIsFinishing = true;
			if (FPlayer != null) {
				ReInitPlayer();
				ShowAdBox(true);
				
				SurfaceView videoview = findViewById(R.id.VideoPlayer);				
				videoview.setVisibility(View.GONE);
				FPlayer.release();
				FPlayer = null;
			}
			
			Animation animation = new TVOffAnimation();
			animation.setAnimationListener(new AnimationListener() {				
				@Override
				public void onAnimationStart(Animation animation) {
				}				
				@Override
				public void onAnimationRepeat(Animation animation) {
				}				
				@Override
				public void onAnimationEnd(Animation animation) {
					// Runs from the animation callback so the WebView keeps its content until the
					// closing animation has finished.
					FWeb.removeAllViews();
					finish();
				}
			});
			findViewById(R.id.winroot).startAnimation(animation);			
		}
	}
	
	@Override
	protected void onStop() {		
		// Pauses without resetting, so the prepared source survives; onResume restarts it through
		// PlayStart when the station still reports playing.
		FCanPlay = false;
		if (FPlayer != null) {
			if (FPlayer.isPlaying()) {
				FPlayer.pause(); 
			}
		}		
		super.onStop();
	}
	
	@Override
	protected void onPause() {		
		FCanPlay = false;		
		super.onPause();
	}

	@Override
	protected void onResume() {		
		// Must be set before PlayStart below, because PlayStart does nothing while FCanPlay is
		// false.
		FCanPlay =  true;
		super.onResume();
		if (FPlayer != null) {
			if (FCurrStation != null) {
				if (FCurrStation.IsPlaying()) {
					PlayStart();
				}				
			}
		}	
	}
	
	/**
	 * Returning false in landscape keeps the options menu from opening over full-screen video.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		Configuration cfg = getResources().getConfiguration();
		if (cfg.orientation == Configuration.ORIENTATION_PORTRAIT) {
		    return super.onPrepareOptionsMenu(menu);
		}else{
		    return false;
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {			
		menu.clear();
		menu.add(Menu.NONE, Menu.FIRST, 0, "设置").setIcon(R.drawable.settingsicon);
        menu.add(Menu.NONE, Menu.FIRST + 1, 0, "关于").setIcon(R.drawable.abouticon);		
        menu.add(Menu.NONE, Menu.FIRST + 2, 0, "退出").setIcon(R.drawable.exiticon);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The ids must match the items added in onCreateOptionsMenu: FIRST opens settings, FIRST+1
        // opens about and FIRST+2 quits.
        switch (item.getItemId()) {
        case Menu.FIRST:
        	Intent settings = new Intent(TVMainActivity.this,FormSettings.class);
        	startActivity(settings);
        	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        	break;
        case Menu.FIRST+1:
        	Intent about = new Intent(TVMainActivity.this,FormAbout.class);
        	startActivity(about);
        	overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
        	break;
        case Menu.FIRST+2:
        	QuitApp();
        	break;
        default:
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
	
	/**
	 * Rebuilds the agent from FDefaultUserAgent every time, so passing true appends the ad-status
	 * marker once and passing false removes it.
	 */
	private void ChangeUserAgent(WebView web,boolean ads) {
		String ua = FDefaultUserAgent;
		if (ads) {
			ua += ";(fyadstatus=1)";
		}
		web.getSettings().setUserAgentString(ua);
	}
	
	/**
	 * Showing the box also decides whether the ad itself is shown: a click time stored by
	 * onAdOpened hides the ad and its remove label for a week, and a missing time reads as 0,
	 * which always counts as more than a week ago.
	 */
	private void ShowAdBox(boolean show) {						
		LinearLayout adbox = findViewById(R.id.AdBox);
		if (show) {			
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			long adclicktime = sp.getLong("adclicktime", 0);
			long sp2 = System.currentTimeMillis() - adclicktime;						
			Log.d("tommtv", "last ad time=" + adclicktime + ", sp=" + sp2);
			
			//距上次点击广告超过7天,重新显示广告位
			if (System.currentTimeMillis() - adclicktime > DateUtils.WEEK_IN_MILLIS) {				
				findViewById(R.id.Ad1).setVisibility(View.VISIBLE);
				findViewById(R.id.label_removead).setVisibility(View.VISIBLE);
				AppSettings.IsAdClicked = false;
				ChangeUserAgent(FWeb,false);								
			} else {
				findViewById(R.id.Ad1).setVisibility(View.GONE);
				findViewById(R.id.label_removead).setVisibility(View.GONE);
				//小于7天
				AppSettings.IsAdClicked = true;
				ChangeUserAgent(FWeb, true);
			}			
			adbox.setVisibility(View.VISIBLE);			
		} else {
			// Hiding is unconditional and leaves AppSettings.IsAdClicked and the user agent as
			// they are.
			adbox.setVisibility(View.GONE);
		}
	}
	
	private void ShowTitle(String title) {
		FLabel_Title.setText(title);
	}
	
	private void SetLoading(String str) {
		SetLoading(str, false);
	}
	
	/**
	 * A null text is ignored and leaves FCurrLoading unchanged.
	 */
	private void SetLoading(String str,boolean show) {		
		if (str != null) {			
			FCurrLoading = str;									
		    if ((FCurrStatus == 3) && (FWeb != null)) {
		    	// Backslashes are escaped before quotes; in the reverse order the backslash added
		    	// for each quote would be doubled again, so a'b would become a\\'b and end the
		    	// JavaScript string early.
		    	FWeb.loadUrl(String.format("javascript:ShowPlayStatus('%s');", str.replace("\\", "\\\\").replace("'", "\\'")));		    	
		    	// The overlay label is only shown over landscape video when the caller asks for
		    	// it, as the buffering and lagging messages do.
		    	if (show && (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
		    		FLabel_Status2.setVisibility(View.VISIBLE);
		    		FLabel_Status2.setText(FCurrLoading);
		    	} else {
		    		FLabel_Status2.setVisibility(View.GONE);
		    	}
		    	FLabel_Loading.setVisibility(View.GONE);
		    } else {
		    	FLabel_Loading.setVisibility(View.VISIBLE);		
		    	FLabel_Loading.setText(str);
		    }			    	
		}		
	}
	
	private void ShowCircleProgress(boolean show) {		
		if (show) {
			FCircleProgress.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the spinner's layout space, so the surrounding
			// views do not shift when it toggles.
			FCircleProgress.setVisibility(View.INVISIBLE);
		}
	}
	
	private void SetBufferingProgress(int per) {
		FProgress.setProgress(per);		
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {				 	
		super.onConfigurationChanged(newConfig);		
		LinearLayout Panel = findViewById(R.id.Panel);
		LinearLayout Panel_Title = findViewById(R.id.Panel_Title);
		
		// Landscape hides the title bar and channel panel so the video can take the whole screen,
		// and portrait brings them back and drops the landscape-only status overlay.
		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			Panel_Title.setVisibility(View.GONE);
			Panel.setVisibility(View.GONE);			
		} else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
			Panel_Title.setVisibility(View.VISIBLE);
			Panel.setVisibility(View.VISIBLE);	
			FLabel_Status2.setVisibility(View.GONE);
		}			
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {		
		boolean processed = true;
		
		// Back never closes the activity directly: in landscape it only returns to portrait, and
		// in portrait the page's GoBack runs, falling back to fyjs.GoBack, which asks for a second
		// press within two seconds before quitting.
		if (keyCode == KeyEvent.KEYCODE_BACK) {			
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			} else {
				FWeb.loadUrl("javascript:try{GoBack();}catch(e){fyjs.GoBack();}");					
			}
		} else {
			processed = super.onKeyDown(keyCode, event);
		}	
		return processed;
	}
	
	/**
	 * Leaves the player idle with no display attached, which lets setDataSource be called again
	 * for a new URL.
	 */
	private void ReInitPlayer() {
		if (FPlayer != null) {
			if (FPlayer.isPlaying()) {
				FPlayer.stop();
			}
			FPlayer.releaseDisplay();	
			FPlayer.reset();						
		}	
	}	
	
	/**
	 * The listener is registered before Play so the station's URL callback can reach OnGetPlayUrl,
	 * and Reset comes first so the station starts again from its first source.
	 */
	public void PlayStation(TVStation2 station) {				
		ReInitPlayer();
		
		FCurrStation = station;
		ShowOpeningStation();			
		
		station.SetShouldPlayEvent(this);
		station.Reset();
		station.Play();				
	}	
	
	@Override
	public void OnGetPlayUrl(final TVStation2 station,final TVStationUrl url) {
		// The station may call back from a worker thread, so the work is posted to the main-thread
		// handler; a null URL means the station has no more sources and ends in the play-error
		// state.
		FEventHandler.post(new Runnable(){
			@Override
			public void run() {
				if (url != null) {			
					TryPlayStationUrl(station,url);
				} else {
					ShowStationPlayError();					
				}
			}						
		});
	}
	
	
	/**
	 * Created while the activity is constructed on the main thread, so everything posted here from
	 * player callbacks, timers and the JavaScript bridge runs on the UI thread.
	 */
	public Handler FEventHandler = new Handler();
		
	@Override
    public void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        // A player left in the static field by an earlier instance is released before this
        // instance builds its own in onActivityResult.
        if (FPlayer != null) {        	
        	FPlayer.release();
        	FPlayer = null;
        }        
               
        FInstance = this;		
		setContentView(R.layout.main);		
		final SurfaceView videoview = findViewById(R.id.VideoPlayer);		

		FSurface = videoview.getHolder();
		FStationMgr = new TVStationMgr();
		
		FSurface.addCallback(this);
		FSurface.setFormat(PixelFormat.RGBA_8888);
					
		final ScaleGestureDetector ScaleGd = new ScaleGestureDetector(this,this);				
		final GestureDetector gd = new GestureDetector(this, new VideoGestureListener());
		
		int w = getResources().getDisplayMetrics().widthPixels;
		int h = getResources().getDisplayMetrics().heightPixels;
		
		final LinearLayout Panel = findViewById(R.id.Panel);
		LinearLayout Title = findViewById(R.id.Panel_Title);				
		Title.measure(0, 0);
		int titleh = Title.getMeasuredHeight();
		
		// 面板高度 = 屏幕高度 - 4:3视频区高度 - 标题栏高度
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(w,(h - (int)(w * 1.0 * 0.75) - titleh - 10));
		Panel.setLayoutParams(lp);
				        
        // Consumes every touch so the detectors receive whole gestures: two or more pointers go to
        // pinch detection and one pointer goes to taps and scrolls.
        videoview.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int act = event.getAction();
				Log.d("CCCCCC", String.format("cc=%d",act));
				// Each finger lift schedules the volume and brightness box to hide one second
				// later.
				if (act == MotionEvent.ACTION_UP) {					
					new Handler().postDelayed(new Runnable() {						
						@Override
						public void run() {
							FVolumeBox.setVisibility(View.GONE);							
						}
					}, 1000);					
				}
				if (event.getPointerCount() > 1) {
					ScaleGd.onTouchEvent(event);
				} else {
					gd.onTouchEvent(event);
				}				
				return true;
			}        	
        });
        
        AdView adview = findViewById(R.id.Ad1);
        adview.setAdListener(new AdListener(){
        	@Override
        	public void onAdLoaded() {
        		// The remove-ad label only reappears when the ad itself is visible, that is,
        		// outside the week after a click.
        		if (findViewById(R.id.Ad1).getVisibility() == View.VISIBLE) {
        			findViewById(R.id.label_removead).setVisibility(View.VISIBLE);  
        		}
        	}
        	@Override
        	public void onAdLeftApplication() {
        		super.onAdLeftApplication();
        	}
        	@Override
        	public void onAdOpened() {
        		super.onAdOpened();
        		// Opening an ad hides the box and stores the click time that ShowAdBox compares
        		// against a week.
        		ShowAdBox(false);
        		SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
        		sp.edit().putLong("adclicktime", System.currentTimeMillis()).commit();        		
        	}
        });
        
        AdRequest adq = new AdRequest.Builder().build();
        adview.loadAd(adq);
        
        FLabel_Title = findViewById(R.id.Label_Title);
        FProgress = findViewById(R.id.progressBar);
        FLabel_Loading = findViewById(R.id.Label_Loading);
        FLabel_Status2 = findViewById(R.id.Label_Status2);
        FCircleProgress = findViewById(R.id.progressBarCircle);
        FVolumeBox = findViewById(R.id.Volumebox);
        
        TelephonyManager tm = (TelephonyManager)this.getSystemService(TELEPHONY_SERVICE);
    	FDeviceId = tm.getDeviceId();
        // An id that is null, empty or shorter than five characters is replaced by ANDROID_ID with
        // a "$$" prefix.
        if (FDeviceId == null || FDeviceId.equalsIgnoreCase("") || (FDeviceId.length() < 5)) {
        	FDeviceId = "$$" + Settings.Secure.getString(getContentResolver(),Settings.Secure.ANDROID_ID);
        }

        if (FDeviceId == null || FDeviceId.equalsIgnoreCase("") || 
        	FDeviceId.equalsIgnoreCase("9774d56d682e549c")) {
        	// 9774d56d682e549c 是多台设备共用的 ANDROID_ID,不能作为设备标识
        	FDeviceId = "F00000000000000F";
        }    
        
        FDeviceId = FDeviceId.toUpperCase();        
                
        FWeb = findViewById(R.id.Web1);   
        FWeb.clearCache(true);  
        // Bridge methods are called on a WebView background thread, which is why most
        // FyJsInterface methods post their UI work to FEventHandler.
        FWeb.addJavascriptInterface(new FyJsInterface(), "fyjs");    
                
        FWeb.setWebChromeClient(new WebChromeClient(){
        	@Override
        	//Notify the host application of a change in the progress level of a page load.
        	public void onProgressChanged (WebView view, int newProgress) {
        		String url = view.getUrl();       		
        		if (url != null) {
        			// Load progress is broadcast as a "loadstatus" intent only for the home page,
        			// not for the bundled pages.
        			if (url.contains("http://tv.example:20121/home.aspx")) {
        				Intent intent = new Intent("loadstatus");
        				intent.putExtra("status", "loading");
        				intent.putExtra("progress",newProgress);        				
        				sendBroadcast(intent);
        			}
        		}
        		super.onProgressChanged(view, newProgress);
        	}        	
        	
        	@Override
    		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        		if (consoleMessage.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
        			Log.e("[feiyutv]", String.format("WebView Javascript Error:" + 
            			   "Source %s,第%d行, %s", 
            			  consoleMessage.sourceId(),   
            			  consoleMessage.lineNumber(),   
            			  consoleMessage.message()));      
        		} else {
        			Log.d("[feiyutv]", String.format("WebView Javascript Message:" + 
             			   "Source %s,第%d行, %s", 
             			  consoleMessage.sourceId(),   
             			  consoleMessage.lineNumber(),   
             			  consoleMessage.message()));        			
        		}        		   
               return super.onConsoleMessage(consoleMessage);  
         }
        });
        
        FWeb.setWebViewClient(new WebViewClient(){
        	@Override
        	public void onPageFinished(WebView view, String url) {        		
        		// Completion is reported with progress -1 so that a receiver can tell it apart
        		// from a progress value.
        		if (url.contains("http://tv.example:20121/home.aspx")) {
	        		Intent intent = new Intent("loadstatus");
					intent.putExtra("status", "complete");
					intent.putExtra("progress",-1);					
					sendBroadcast(intent);
        		}
        		super.onPageFinished(view, url);
        	}
        	
        	@Override
        	//拦截部分CSS、JS和图片请求,改为直接从assets读取
        	public WebResourceResponse  shouldInterceptRequest(WebView view, String url) {
        		WebResourceResponse webresp = null;      
        		Uri uri = Uri.parse(url);        		
        		String file = uri.getPath();        		
        		if (url.contains("metro-bootstrap.css") ||
        			url.contains("jquery-2.0.3.js") ||
        			url.contains("jquery.tmpl.js") ||
        			url.contains("jquery.touchSwipe.js") ||
        			url.contains("iscroll.js") ||
        			url.contains("buttonset.js") ||
        			url.contains("bkg-win8.jpg")) {
        			String resurl = file;        			
        			if (resurl.startsWith("/")) {
        				resurl = resurl.substring(1);
        			}
        			String mimetype = "text/html";
        			if (resurl.contains(".css")) {
        				mimetype = "text/css";
        			} else if (resurl.contains(".js")) {
        				mimetype = "application/x-javascript";
        			} else if (resurl.contains(".png")) {
        				mimetype = "image/png";
        			} else if (resurl.contains(".gif")) {
        				mimetype = "image/gif";
        			} else if (resurl.contains(".jpg")) {
        				mimetype = "image/jpg";
        			}
        			try{        				        				
        				InputStream inputs = getAssets().open(resurl);        				
        				webresp = new WebResourceResponse(mimetype, "utf-8", inputs);        				
        				Log.d("[feiyutv]","Loaded source " + resurl + " from assets.");
        			}catch(Exception e) {
        				Log.e("[feiyutv]",String.format("Can not open resource file:%s",resurl));	    			
        			}  
        		}	        		
        		return webresp;
        	}
			
        	@Override
        	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        		view.loadUrl("file:///android_asset/error.html");	
        		Intent intent = new Intent("loadstatus");
				intent.putExtra("status", "complete");
				intent.putExtra("progress",-1);
				sendBroadcast(intent);
        	}
        	
        	//Give the host application a chance to take over the control when a new url is about to be loaded in the current WebView.
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (url.startsWith("file:///android_asset/") == false) {           		
                    if (url.startsWith("http://tv.example:20121/home.aspx")) {                    	
                    	view.loadUrl(url);
                    } else {
                    	Uri uri = Uri.parse(url);                    	 
                    	// 其他链接交给系统浏览器打开
                    	Intent intent = new Intent(Intent.ACTION_VIEW, uri); 
                    	startActivity(intent);            		
                    }
            	} else {
            		view.loadUrl(url);
            	}             	            
                return true;
            }
        });
        
        WebSettings settings = FWeb.getSettings(); 
        settings.setJavaScriptEnabled(true);       
        settings.setBuiltInZoomControls(false);     
	    settings.setCacheMode(WebSettings.LOAD_DEFAULT);
	    // The whole agent string is replaced by one carrying the app version and device id, and
	    // that string becomes the base used by ChangeUserAgent.
	    settings.setUserAgentString(String.format("FeiyuTV(ver=%s,dev=%s)", 
	    		TvPackageInfo.GetVersion(this), FDeviceId));
	    FDefaultUserAgent = settings.getUserAgentString();
	    
	    FWeb.loadUrl("file:///android_asset/home.html");	 
	    
	    // Completed downloads are matched against the task id stored in preferences before any
	    // install is started.
	    registerReceiver(new DownloadCompleteReceiver(), new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	    
        Intent SplashIntent = new Intent();
        SplashIntent.setClass(this, SplashActivity.class);
        // The player is created only when the splash activity returns, in onActivityResult, so
        // playback is unavailable until then.
        startActivityForResult(SplashIntent, 0);
         
        ShowCircleProgress(false);
        ShowAdBox(true);
    }    
	
    @Override    
    protected void onActivityResult(int requestCode, int resultCode,    
            Intent data) {
    	if (FPlayer != null) {
    		FPlayer.release();
    	}
    	
    	if (AppSettings.IsUseHwDecode(this)) {
    		FPlayer = new MediaPlayer(this,true);
    	} else {
    		FPlayer = new MediaPlayer(this);
    	}    	  	
    	
		// The buffer is 4 MB (4*1024*1024 bytes), and the activity itself is registered for the
		// prepare, buffering, error, size and info callbacks.
		FPlayer.setBufferSize(4*1024*1024);
        FPlayer.setOnPreparedListener(this);  
        FPlayer.setOnBufferingUpdateListener(this);   
        FPlayer.setOnErrorListener(this);    
        FPlayer.setOnVideoSizeChangedListener(this);
        FPlayer.setOnInfoListener(this);        
        FPlayer.setScreenOnWhilePlaying(true);            
    }
    
    @Override    
	public void onDestroy() {    	
        FInstance = null;
        FCanPlay = false;
        // Cancelling the timer stops a pending timeout from posting PlayNextUrl after the activity
        // is gone.
        if (FPlayTimer != null) {
        	FPlayTimer.cancel();
        	FPlayTimer = null;
        }
        if (FPlayer != null) {
        	FPlayer.release();
        	FPlayer = null;
        }
		super.onDestroy();
	}
    
	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		boolean b = true;				
		float scale = detector.getScaleFactor();		
		if ((scale > (1 + 0.1))) {
			if (FPlayer != null) {				
				if (FPlayer.isPlaying()) {
					if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {						
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				}
			}		
			b = false;
		} else if ((scale < (1 - 0.2)) && 
				(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);			
		} else {
			b = false;
		} 	
		
		return b;
	}
	
	@Override
	public boolean onScaleBegin(ScaleGestureDetector detector) {
		return true;
	}
	
	@Override
	public void onScaleEnd(ScaleGestureDetector detector) {
	}
	
	private void hideStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		// Toggling FLAG_FULLSCREEN on the window attributes hides the status bar; showStatusBar
		// below clears the same flag.
		attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
		getWindow().setAttributes(attrs);
	}
	
	private void showStatusBar() {
		WindowManager.LayoutParams attrs = getWindow().getAttributes();
		attrs.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().setAttributes(attrs);
	}
	
	private class DownloadCompleteReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			long taskid = sp.getLong("TaskId", -1);
			long gotid = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
			if (taskid == gotid) {
				DownloadManager.Query query=new DownloadManager.Query();  
		        query.setFilterById(taskid);  
		          
		        DownloadManager mgr=(DownloadManager)getSystemService(Activity.DOWNLOAD_SERVICE);  
		        Cursor c=mgr.query(query); 
		        // Only the first row is read, since the query filters by a single download id.
		        if (c.moveToFirst()) {
		        	String file = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME));
		        	InstallAPK(file);
		        }
			}    		        					
		}		
	}
	
    private void InstallAPK(String file) {        
        Intent intent = new Intent(Intent.ACTION_VIEW);  
        intent.setDataAndType(Uri.fromFile(new File(file)), "application/vnd.android.package-archive");  
        startActivity(intent);  
    }
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		FSurface = holder;
		
		if (FPlayer != null) {			
			FPlayer.setDisplay(holder);
			if (FPlayer.isPlaying() == false) {
				if (FPlayer.getVideoWidth() > 0) {
					PlayStart();
				}				
			}			
		}
	}
	
	/**
	 * Applies nothing unless the player is playing, and FCurrZoomType changes only in that case;
	 * for example, a 640x360 video in a 1280x960 view gives 1280x720 for FitWidth and 1280x960 for
	 * FitHeight, because the width of 1706 is clamped to the view width.
	 */
	public void SetVideoZoomType(VideoZoomType type) {
		if (FPlayer != null) {
			if (FPlayer.isPlaying()) {
				SurfaceView videoview = findViewById(R.id.VideoPlayer);
				int w = FPlayer.getVideoWidth();
				int h = FPlayer.getVideoHeight();
				int vw = videoview.getMeasuredWidth();
				int vh = videoview.getMeasuredHeight();
				int neww = w;
				int newh = h;
				switch (type) {
					case Original:
						break;
					case FitWidth:
						neww = vw;
						newh = (int)(h * 1.0 * vw / w);
						if (newh > vh) {
							newh = vh;
						}
						break;
					case FitHeight:
						newh = vh;
						neww = (int)(w * 1.0 * vh / h);
						if (neww > vw) {
							neww = vw;
						}
						break;
					case Scale:
						neww = vw;
						newh = vh;
						break;
				}
				FSurface.setFixedSize(neww, newh);
				FCurrZoomType = type;
			}
		}		
	}
	
	/**
	 * Volume icons change at 0, 25, 50 and 75 percent, and brightness uses twelve bands of roughly
	 * 8 percent each; the box stays visible until the touch listener hides it after a finger lift.
	 */
	private void ShowVolumeBrightToast(AdjustType type,int value) {
		TextView text = findViewById(R.id.AdjustValue);
		ImageView img = findViewById(R.id.Image_Volume);
		if (type == AdjustType.Volume) {
			text.setText(String.format("音量:%d%%",value));
			if (value == 0) {
				img.setImageResource(R.drawable.mute);
			} else if ((value > 0) && (value < 25)) {
				img.setImageResource(R.drawable.volume0);
			} else if ((value >= 25) && (value < 50)) {
				img.setImageResource(R.drawable.volume1);
			} else if ((value >= 50) && (value < 75)) {
				img.setImageResource(R.drawable.volume2);
			} else {
				img.setImageResource(R.drawable.volume3);
			}
		} else {
			text.setText(String.format("亮度:%d%%",value));
			if (value <= 8) {
				img.setImageResource(R.drawable.bright01);
			} else if ((value > 8) && (value <= 16)){
				img.setImageResource(R.drawable.bright02);
			} else if ((value > 16) && (value <= 24)){
				img.setImageResource(R.drawable.bright03);
			} else if ((value > 24) && (value <= 33)){
				img.setImageResource(R.drawable.bright04);
			} else if ((value > 33) && (value <= 41)){
				img.setImageResource(R.drawable.bright05);
			} else if ((value > 41) && (value <= 50)){
				img.setImageResource(R.drawable.bright06);
			}else if ((value > 50) && (value <= 59)) {
				img.setImageResource(R.drawable.bright07);
			} else if ((value > 59) && (value <= 67)) {
				img.setImageResource(R.drawable.bright08);
			} else if ((value > 67) && (value <= 75)) {
				img.setImageResource(R.drawable.bright09);
			} else if ((value > 75) && (value <= 84)) {
				img.setImageResource(R.drawable.bright10);
			} else if ((value > 84) && (value <= 92)) {
				img.setImageResource(R.drawable.bright11);
			} else {
				img.setImageResource(R.drawable.bright12);
			}
		}		
		FVolumeBox.setVisibility(View.VISIBLE);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		holder.setFormat(format);
		holder.setFixedSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Playback is blocked and the player reset, so the prepared source is discarded with the
		// surface.
		FCanPlay = false;
		if (FPlayer != null) {
			FPlayer.setDisplay(null);
			ReInitPlayer();	
		}
	}
	
	private void PlayPause(){
		if (FPlayer != null){
			if (FPlayer.isPlaying()){
				FPlayer.pause();			
				// Assumes a current station whenever the player is playing, which holds because
				// playback only starts through PlayStation.
				SetLoading(String.format("已暂停播放%s.",FCurrStation.GetName()));
			}
		}
	}

	/**
	 * Starts the player only if the screen is on, FCanPlay is true and both the player and the
	 * surface exist; the holder is fetched again from the view so a recreated surface is used.
	 */
	private void PlayStart(){
		final PowerManager pm = (PowerManager)this.getSystemService(Context.POWER_SERVICE);		
		if (pm.isScreenOn()) {
			if (FCanPlay) {
				SurfaceView videoview = findViewById(R.id.VideoPlayer);
				FSurface = videoview.getHolder();
				if (FPlayer != null) {
					if (FSurface != null) {
						FPlayer.setDisplay(FSurface);	
						FPlayer.start();	
						Log.d("[feiyutv]",String.format("PlayStart... IsPlaying=%s",Boolean.toString(FPlayer.isPlaying())));
						ShowAdBox(false);
						ShowCircleProgress(false);	
						
						if (FCurrStation != null) {
							ShowPlayingStation();
							TVStationUrl currurl = FCurrStation.GetCurrUrl();
							if (currurl != null) {
								// Marking the URL CanPlay makes a pending timeout return early,
								// and it makes a later unknown error retry this URL instead of
								// skipping it.
								currurl.PlayStatus = TVStationUrl.TVUrlPlayStatus.CanPlay;					
							}
							if (FCurrStation.FIsPictureTaken == false) {
								// A preview frame is captured two seconds after playback starts,
								// at most once per station object.
								FEventHandler.postDelayed(TakeTvPicture, 2000);
							}
						}
					}
				}
			}
		}					
	}
	
	/**
	 * Scales to exactly the target size without keeping the aspect ratio: a 400x300 bitmap sent to
	 * 200x200 uses factors of 0.5 and about 0.67.
	 */
	public static Bitmap ImageScale(Bitmap bitmap, int dst_w, int dst_h) {
		int src_w = bitmap.getWidth();
    	int src_h = bitmap.getHeight();
    	float scale_w = ((float) dst_w) / src_w;
    	float scale_h = ((float) dst_h) / src_h;
    	Matrix matrix = new Matrix();
    	matrix.postScale(scale_w, scale_h);
    	Bitmap dstbmp = Bitmap.createBitmap(bitmap, 0, 0, src_w, src_h, matrix, true);
    	return dstbmp;
    }
	
	private Runnable TakeTvPicture = new Runnable() {
		@Override
		public void run() {
			// Every condition is checked again because two seconds have passed since this was
			// scheduled.
			if (FCurrStation != null) {
				if (FPlayer != null) {
					if (FPlayer.isPlaying()) {		
						if (FCurrStation.FIsPictureTaken == false) {
							// The flag is set before capturing, so a failed capture is not retried
							// for this station.
							FCurrStation.FIsPictureTaken = true;
							final int tvid = FCurrStation.GetID();
							try {															
								Bitmap bmp = FPlayer.getCurrentFrame();	
								if (bmp != null) {	
									UploadTvPreviews(tvid,bmp);									
								}
							}catch(Exception e) {			
							}
						}						
					}
				}				
			}			
		}		
	};
	
	private void UploadTvPreviews(final int tvid,Bitmap bmp) {
		// The frame is reduced to a 200x200 JPEG at quality 80 on the calling thread, and only the
		// network upload runs on a new thread.
		final Bitmap thumb = Bitmap.createScaledBitmap(bmp, 200, 200, true);				
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		thumb.compress(Bitmap.CompressFormat.JPEG, 80, baos);
		final byte[] data = baos.toByteArray();
		Thread thread = new Thread(new Runnable() {			
			@Override
			public void run() {
				String end = "\r\n";  
				String twoHyphens = "--";  
				HttpURLConnection con = null;
				try {
					String boundary = "*****";
					URL url = new URL("http://tv.example:20121/tvapi.ashx?m=tvpic&id=" + tvid);					
					
					con = (HttpURLConnection) url.openConnection(); 					
					con.setDoInput(true); 
					con.setDoOutput(true); 
					con.setUseCaches(false);        
					con.setRequestMethod("POST");   
					con.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary); 
					  				
					//发送
					DataOutputStream ds = new DataOutputStream(con.getOutputStream());
					// Multipart body: an opening boundary line, a part named tvimg with filename
					// <id>.jpg (for example 12.jpg), a blank line, the JPEG bytes, a line break,
					// and the closing boundary with trailing hyphens.
					ds.writeBytes(twoHyphens + boundary + end);  					 
					ds.writeBytes("Content-Disposition: form-data; name=\"tvimg\";filename=\""+ tvid +".jpg"+"\"" + end);					
					
					ds.writeBytes(end);  
					ds.write(data, 0, data.length);   
					
					ds.writeBytes(end);  
					ds.writeBytes(twoHyphens + boundary + twoHyphens + end);  					    					
					ds.flush();  
					// The response is read to the end and discarded.
					InputStream is = con.getInputStream();
					while (true) {
						int ch = is.read();
						if (ch == -1) {
							break;
						}
					}
					
					ds.close();
				}catch(Exception e) {
				} finally {
					if (con != null) {
						con.disconnect();
					}
				}									
			}
		});
		thread.start();		
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {
		// The timeout is cancelled first so that it cannot skip a URL that has now prepared
		// successfully.
		if (FPlayTimer != null) {
			FPlayTimer.cancel();
			FPlayTimer.purge();
			FPlayTimer = null;
		}
		if (FCurrStation != null) {
			TVStationUrl currurl = FCurrStation.GetCurrUrl();
			if (currurl != null) {
				// Reports the working URL to the page together with the device id before marking
				// it CanPlay.
				RecordUserStation(FDeviceId,currurl.ID,true);
				currurl.PlayStatus = TVStationUrl.TVUrlPlayStatus.CanPlay;
				ShowPlayingStation();	
			}
		}
		
		int height = mp.getVideoHeight();
		int width = mp.getVideoWidth();	
		Log.d("AAAA", "w=" + width + ", h=" + height);		
		if (mp.isPlaying() == false) {
			PlayStart();
		}		
	}

	@Override
	public void onBufferingUpdate(final MediaPlayer mp,final int percent) {		
		Log.d("[info]", "buffering update " + percent);
		if (FCurrStation != null) {
			// Buffering callbacks are posted to the UI thread; the percentage becomes status text
			// only while the player is not yet playing.
			FEventHandler.post(new Runnable() {					
				@Override
				public void run() {
					SetBufferingProgress(percent);
					try {
						if (FPlayer != null){
							if (FPlayer.isPlaying() == false) {				
								SetLoading(String.format("正在缓冲,已完成%d%%....", percent), true);
							}
						}									
					}catch(Exception e) {
						
					}											
				}
			});			
		}
	}
	
	private void ShowOpeningStation() {
		// One is added to the station's source index for display: index 0 shows source 1, and any
		// index of -1 or lower shows the fetching-source text instead.
		int sourceindex = FCurrStation.GetSourceIndex() + 1;
		SetLoading(String.format("正在打开%s(%s)....",		
			FCurrStation.GetName(),
			(sourceindex > 0) ? String.format("源%d", sourceindex) : "获取源"));
		
		ShowTitle(String.format("%s", FCurrStation.GetName()));		
		// The ad box and spinner remain visible until PlayStart hides them.
		ShowAdBox(true);
		ShowCircleProgress(true);
		SetBufferingProgress(0);	
	}
	
	private void ShowPlayingStation() {		
		SurfaceView videoview = findViewById(R.id.VideoPlayer);	
		videoview.invalidate();	
		
		if (FCurrStation != null) {			
			if (FCurrStation.GetCurrUrl() != null) {
				ShowTitle(String.format("%s%s", 
						FCurrStation.GetName(), 
						(FCurrStation.GetCurrUrl().IsHD) ? "(高清)" : ""));	
			} else {
				ShowTitle(String.format("%s", FCurrStation.GetName()));
			}						
		}		
		if (FWeb != null){
			if (FCurrStation.GetCurrUrl() != null){
				// Tells the page which URL id is now playing.
				FWeb.loadUrl("javascript:OnPlayingUrl(" + FCurrStation.GetCurrUrl().ID + ");");
			}
		}		
	}
	
	/**
	 * Resets the player and stops the station before the page is told through PlayError, so
	 * nothing keeps playing behind the error state.
	 */
	private void ShowStationPlayError() {		
		ReInitPlayer();
		if (FCurrStation != null) {
			FCurrStation.Stop();
			SetLoading(String.format("无法播放%s.",FCurrStation.GetName()));
			ShowCircleProgress(false);
			SetBufferingProgress(0);
			ShowAdBox(true);
			if (FWeb != null) {
				FWeb.loadUrl("javascript:PlayError();");				
			}
		}
	}
	
	private void TryPlayStationUrl(final TVStation2 station,final TVStationUrl url) {
		if (FPlayer != null) {
			if (FPlayTimer != null) {
				FPlayTimer.cancel();
				FPlayTimer.purge();
				FPlayTimer = null;
			}							
			
			try {
				ReInitPlayer();
				
				// 打开新地址前先在画面上绘制台标
				Canvas c = FSurface.lockCanvas();
				if (c != null) {
					try {
						c.drawColor(Color.BLACK,PorterDuff.Mode.CLEAR);
						Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.logopic);
						c.drawBitmap(bmp, null,FSurface.getSurfaceFrame(), null);	
						FSurface.unlockCanvasAndPost(c);
						
					}catch(Exception e) {
						
					}
				}				
				 FPlayer.reset();
				if (url != null)  {															
					ShowOpeningStation();
					FPlayer.setDataSource(this, Uri.parse(url.Url));														
					FPlayer.prepareAsync();									
					// A URL whose earlier attempt timed out is given the longer 40-second limit.
					int interval = 20 * 1000;	//首次尝试20秒超时
					if (url.PlayStatus == TVStationUrl.TVUrlPlayStatus.TimeOut){
						interval = 40 * 1000; //曾经超时的地址放宽到40秒
					}
					FPlayTimer = new Timer();
					FPlayTimer.schedule(new TimerTask(){
						@Override
						public void run() {
							// The timer fires on its own thread, so the decision is posted to the
							// UI thread. An UnKnown URL becomes TimeOut, which gives its next
							// attempt 40 seconds; a CanPlay URL ends the check without changing
							// URLs; any other status goes straight to the next URL.
							FEventHandler.post(new Runnable() {
								@Override
								public void run() {
									if (FPlayTimer != null) {
										FPlayTimer.cancel();
										FPlayTimer.purge();
										FPlayTimer = null;
									}
									if (url != null){
										if (url.PlayStatus == TVStationUrl.TVUrlPlayStatus.UnKnown){
											url.PlayStatus = TVStationUrl.TVUrlPlayStatus.TimeOut;
										} else if (url.PlayStatus == TVStationUrl.TVUrlPlayStatus.CanPlay) {
											return;
										}									
									}	
									station.PlayNextUrl();
								}
							});
						}										
					}, interval);						
				} else {
					ShowStationPlayError();
				}
			}catch(Exception err) {
				err.printStackTrace();
				// A failure while setting the source, such as an unparsable URL, is handled as an
				// unknown player error, so that URL is reported as failing and the next one is
				// tried.
				onError(FPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
			} 
		}		
	}
	
	private void RecordUserStation(String deviceid,int id,boolean canplay){
		if (FWeb != null) {
			// The page's RecUA receives the device id, the URL id, whether it played, and the app
			// version.
			String url = String.format("javascript:RecUA('%s',%d,%s,'%s');", deviceid, id, Boolean.toString(canplay),
					TvPackageInfo.GetVersion(this));
			FWeb.loadUrl(url);
		}				
	}
	
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if (FPlayTimer != null) {
			FPlayTimer.cancel();
			FPlayTimer.purge();
		}
		
		// Only unknown errors are handled: a URL that has already played is retried, one that has
		// not is reported, marked CanNotPlay and skipped, and a station without a current URL is
		// stopped.
		switch (what) {
			case MediaPlayer.MEDIA_ERROR_UNKNOWN:		
				if (FCurrStation != null) {
					TVStationUrl thisurl = FCurrStation.GetCurrUrl();
					if (thisurl != null) {
						if (thisurl.PlayStatus == TVStationUrl.TVUrlPlayStatus.CanPlay) {							
							FCurrStation.RetryCurrUrl();
						} else {
							RecordUserStation(FDeviceId,thisurl.ID,false);
							thisurl.PlayStatus = TVStationUrl.TVUrlPlayStatus.CanNotPlay;	
							FCurrStation.PlayNextUrl();							
						}
					} else {						
						FCurrStation.Stop();				
						ShowStationPlayError();
					}	
				}								
				break;
		}
		
		// Returning false tells the player that the error was not consumed.
		return false;
	}
	
	public class VideoGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}
		
		@Override
		public void onShowPress(MotionEvent e) {
		}
		
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// A tap in landscape shows the status bar for 1.5 seconds and then hides it again.
			if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				showStatusBar();
				FEventHandler.postDelayed(new Runnable() {			
			    	@Override
			    	public void run() {
			    		hideStatusBar();
			    	}
			    }, 1500);
			}		
			return false;
		}
		
		@Override
		public void onLongPress(MotionEvent e) {
		}
		
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}
		
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// The side is taken from where the gesture started, and distanceY is the previous
			// position minus the current one, so moving up gives a positive value.
			float x = e1.getX();			
			// 只处理纵向滑动:左半屏调亮度,右半屏调音量
			if ((Math.abs(distanceX) > 10) || (Math.abs(distanceY) < 1)) {
				return false;
			}
			SurfaceView sv = findViewById(R.id.VideoPlayer);
			AudioManager amg = (AudioManager)getSystemService(AUDIO_SERVICE);			
			int sizex = sv.getMeasuredWidth();			
			// Left half: each event changes brightness by 2/255, upward to brighten and downward
			// to darken, if the setting allows sliding for brightness.
			if ((x <= (sizex / 2)) && AppSettings.SlideForBrightness(TVMainActivity.this)) {
				if (distanceY <= -1) {
					setBrightness(-2.0f);
				} else if (distanceY >= 1){
					setBrightness(2.0f);
				}
			} else if ((x > (sizex / 2)) && AppSettings.SlideForVolume(TVMainActivity.this)) {
				{
					// Volume moves one step per event and only when the event moved at least 8
					// pixels; for example, volume 7 of 15 shows 46 percent, which uses the volume1
					// icon.
					int vol = amg.getStreamVolume(AudioManager.STREAM_MUSIC);
					int max = amg.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
					if (distanceY <= -8) {
						vol--;
						if (vol < 0) {
							vol = 0;
						}
						amg.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
						ShowVolumeBrightToast(AdjustType.Volume,vol * 100 / max);
					}
					if (distanceY >= 8) {
						vol++;
						if (vol > max) {
							vol = max;
						}
						amg.setStreamVolume(AudioManager.STREAM_MUSIC, vol, 0);
						ShowVolumeBrightToast(AdjustType.Volume,vol * 100 / max);
					}
				}
			}
			return true;
		}		

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// Double tap cycles Original, FitWidth, FitHeight, Scale and back to Original.
			VideoZoomType vzt = FCurrZoomType;
			switch (FCurrZoomType) {
				case Original:
					vzt = VideoZoomType.FitWidth;
					break;
				case FitWidth:
					vzt = VideoZoomType.FitHeight;
					break;
				case FitHeight:
					vzt = VideoZoomType.Scale;
					break;
				case Scale:
					vzt = VideoZoomType.Original;
					break;
			}
			SetVideoZoomType(vzt);
			return true;
		}
	}
	
	public void setBrightness(float brightness) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		// A negative window brightness means the window follows the system setting, so the system
		// value from 0 to 255 (128 if unreadable) becomes the starting point.
		if (lp.screenBrightness < 0) {
			// 未设置窗口亮度时,从系统亮度开始调节
			lp.screenBrightness = Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 128) / 255.0f;
		}
		// Example: a system level of 128 gives 0.502, one upward step gives 0.510 and the box
		// shows 51 percent; the result is kept between 0.01 and 1.
		lp.screenBrightness += brightness / 255.0f;
		if (lp.screenBrightness > 1) {
			lp.screenBrightness = 1;
		} else if (lp.screenBrightness < 0.01) {
			lp.screenBrightness = 0.01f;
		}
		int bright = (int)(lp.screenBrightness * 100);
		ShowVolumeBrightToast(AdjustType.Bright,bright);
		getWindow().setAttributes(lp);
	}
	
	/**
	 * The speed comes from the player's download-rate info; the overlay updates only while
	 * playing, but the page is always told.
	 */
	private void OnDownloadSpeedChanged(int speed){
		if (FPlayer != null){
			if (FPlayer.isPlaying()) {
				if (FCurrStation != null){
					SetLoading(String.format("正在播放,速度%d KB/s.",speed));				
				}
			}
		}		
		if (FWeb != null){
			FWeb.loadUrl(String.format("javascript:OnSpeed('速度%d KB/s');",speed));			
		}
	}
	
	public void OnPlayingInfo(int code){
		if (FWeb != null){
			// Every info code is forwarded to the page, including those the native side ignores.
			FWeb.loadUrl("javascript:OnPlayingInfo(" + code + ");");			
		}		
	}


	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		// Setting the surface buffer to the video size replaces the size chosen by
		// SetVideoZoomType.
		FSurface.setFixedSize(width, height);
	}

	@Override
	public boolean onInfo(MediaPlayer mp, final int what, final int extra) {
		Log.d("[Info]",String.format("%s",what));
		FEventHandler.post(new Runnable() {			
			@Override
			public void run() {
				OnPlayingInfo(what);				
			}
		});		  	
		// Each case posts its UI work, since info callbacks may arrive off the UI thread;
		// returning true marks the info as handled.
		switch (what) {
			case MediaPlayer.MEDIA_INFO_BUFFERING_START:				
				Log.d("[info]","buffering start. ");
				if (FCurrStation != null){
					FEventHandler.post(new Runnable() {					
						@Override
						public void run() {
							SetLoading(String.format("正在缓冲数据...."));	
						}
					});
				}												
				break;
			case MediaPlayer.MEDIA_INFO_BUFFERING_END:
				FEventHandler.post(new Runnable() {							
					@Override
					public void run() {
						// After buffering ends, playback is restarted through PlayStart, so the
						// lifecycle and screen checks apply again.
						PlayStart();
					}
				});								
				break;
			case MediaPlayer.MEDIA_INFO_DOWNLOAD_RATE_CHANGED:
				Log.d("[info]","download speed changed " + extra);
				FEventHandler.post(new Runnable() {					
					@Override
					public void run() {
						OnDownloadSpeedChanged(extra);					
					}
				});
				break;
			case MediaPlayer.MEDIA_INFO_VIDEO_TRACK_LAGGING:
				if (FPlayer != null){
					if (FPlayer.isPlaying()) {		
						FEventHandler.post(new Runnable() {							
							@Override
							public void run() {
								SetLoading("当前播放速度缓慢,缓冲中....", true);																					
								int progress = FPlayer.getBufferProgress();
								// 缓冲不足时暂停,按缺少的缓冲量延迟恢复播放
								if (progress < 10){
									FPlayer.pause();
									final int last = 10 - progress;										
									FEventHandler.postDelayed(new Runnable(){
										@Override
										public void run() {
											PlayStart();											
										}
									},(last + 2)* 1000);
								}
							}
						});						
					}
				}				
				break;
		}								
		return true;
	}	
	
	/**
	 * Methods exposed to the page as "fyjs". Favorites and history are JSON arrays of objects with
	 * ID, Name and Icon, stored as strings in the shared preferences file named by FFeiYuName.
	 */
	public class FyJsInterface {    
		@JavascriptInterface
		public String GetVersion(){
			return TvPackageInfo.GetVersion(TVMainActivity.this);
		}
		
		@JavascriptInterface
		public void CallBack(String callback){
			
		}
			
		@JavascriptInterface
		public void NewVersionFound(){
			
		}
		
		@JavascriptInterface
		public void FullScreen() {
			if (FPlayer != null) {
				if (FPlayer.isPlaying()){
					if (getResources().getConfiguration().orientation == 
						Configuration.ORIENTATION_PORTRAIT){
						setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
					}
				}
			}
		}
		
		@JavascriptInterface
		public boolean IsFavorited(int id){
			// Empty or unparsable stored data counts as not favorited.
			boolean b = false;
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			String favs = sp.getString("Favorites","");
			try{
				JSONArray favlist = new JSONArray(favs);
				for (int i = 0; i < favlist.length(); i++){
					JSONObject tv = favlist.getJSONObject(i);
					if (tv.getInt("ID") == id){
						b = true;
						break;
					}
				}
			}catch(Exception e){}
			return b;
		}
		
		@JavascriptInterface		
		public String GetFavList() {
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			// Returns the raw JSON text, or an empty string when nothing has been saved yet.
			return sp.getString("Favorites","");
		}		
		
		@JavascriptInterface
		public String GetHistory() {	
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			return sp.getString("History", "");
		}
		
		@JavascriptInterface		
		public void RemoveFromFav(final int id) {			
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			String favs = sp.getString("Favorites","");
			try{
				JSONArray newfavlist = new JSONArray();
				JSONArray favlist = new JSONArray(favs);
				for (int i = 0; i < favlist.length(); i++){
					JSONObject tv = favlist.getJSONObject(i);
					if (tv.getInt("ID") != id){
						newfavlist.put(tv);
					}
				}	
				favs = newfavlist.toString();
				Editor edit = sp.edit();
				edit.putString("Favorites", favs);
				edit.commit();																															
			}catch(Exception e){}
		}
		
		@JavascriptInterface		
		public void AddToFav(final int id,final String name,final String icon) {			
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			String favs = sp.getString("Favorites","");
			// Unparsable stored data is replaced by a new array, and an id that is already present
			// is not added again; new entries go at the end.
			JSONArray favlist;																						
			try {
				favlist = new JSONArray(favs);
			}catch(Exception e){
				favlist = new JSONArray();
			}
			boolean canadd = true;
			for (int i = 0; i < favlist.length(); i++){
				try{
				JSONObject tv = favlist.getJSONObject(i);
				if (tv.getInt("ID") == id){												
					canadd = false;
					break;
				}
				}catch(Exception e){}
			}
			if (canadd){
				try{										
					JSONObject jsonObject = new JSONObject();  
					jsonObject.put("ID", id);
					jsonObject.put("Name", name);
					jsonObject.put("Icon", icon);
					favlist.put(jsonObject);
					favs = favlist.toString();
					Editor edit = sp.edit();
					edit.putString("Favorites", favs);
					edit.commit();
				}catch(Exception e){}										
			}				
		}
		
		@JavascriptInterface		
		public void RemoveFromHistory(final int id) {			
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			String his = sp.getString("History","");
			try{
				JSONArray hislist = new JSONArray(his);																										
				JSONArray newhislist = new JSONArray();
				for (int i = 0; i < hislist.length(); i++){
					JSONObject tv = hislist.getJSONObject(i);
					if (tv.getInt("ID") != id){
						newhislist.put(tv);
					}
				}	
				his = newhislist.toString();
				Editor edit = sp.edit();
				edit.putString("History", his);
				edit.commit();																															
			}catch(Exception e){}
		}
		
		@JavascriptInterface		
		public void AddToHistory(final int id,final String name,final String icon) {			
			SharedPreferences sp = getSharedPreferences(FFeiYuName,MODE_PRIVATE);
			String his = sp.getString("History","");
			JSONArray hislist;																						
			try {
				hislist = new JSONArray(his);
			}catch(Exception e){
				hislist = new JSONArray();
			}
			// The new entry goes first and any older entry with the same id is dropped. Only the
			// first 50 old entries are examined, so the list holds at most 51 entries: with 60
			// stored, entries 50 to 59 are lost.
			try{										
				JSONArray newhislist = new JSONArray();
				JSONObject jsonObject = new JSONObject();  
				jsonObject.put("ID", id);
				jsonObject.put("Name", name);
				jsonObject.put("Icon", icon);
				newhislist.put(jsonObject);
				for (int i = 0; i < hislist.length(); i++){
					
					if (i >= 50){
						break;
					}
					
					JSONObject tv = hislist.getJSONObject(i);
					if (tv.getInt("ID") != id){
						newhislist.put(tv);
					}
				}	
				his = newhislist.toString();
				Editor edit = sp.edit();
				edit.putString("History", his);
				edit.commit();
			}catch(Exception e){}				
		}	
		
		@JavascriptInterface
		public void SetStatus(int status) {
			// The last status text is replayed so that it moves to the target the new status
			// selects.
			FCurrStatus = status;
			if (FCurrLoading.equalsIgnoreCase("") == false) {
				FEventHandler.post(new Runnable() {
					@Override
					public void run() {
						SetLoading(FCurrLoading);	
					}
					
				});								
			}
		}
	   
	    @JavascriptInterface
	    public void GoBack(){
	    	FEventHandler.post(new Runnable() {
				
				@Override
				public void run() {
			    	long curtime = System.currentTimeMillis();
			    	// A second press within 2000 ms of the first quits; otherwise the time is
			    	// recorded and a hint is shown.
			    	if (curtime - LastBackTime < 2000) {
			    		QuitApp();
			    	} else {
				    	LastBackTime = System.currentTimeMillis();
				    	Toast.makeText(TVMainActivity.this, "再按一次返回键退出！", Toast.LENGTH_SHORT).show();
			    	}
			    	
				}
			});	    	
	    }
	   
	    @JavascriptInterface
	    public void Pause(){
	    	FEventHandler.post(new Runnable() {
				
				@Override
				public void run() {
	    			PlayPause();
				}
			});
	    }
	    
	    @JavascriptInterface
	    public void Resume(){
	    	FEventHandler.post(new Runnable() {				
				@Override
				public void run() {
	    			PlayStart();
				}
			});
	    }
	    
	    @JavascriptInterface
	    public void Play(String tv){     
	    	// Status 3 makes later loading text go to the page, and clearing the last text keeps
	    	// SetStatus from replaying the previous channel's message.
	    	FCurrLoading = "";
			FCurrStatus = 3;
	    	try {
	    		JSONObject tvobj = new JSONObject(tv);
	    		int id = tvobj.getInt("ID");																											
				// Stations are reused by id, so the per-station preview flag and URL statuses
				// persist across plays; input that fails to parse is silently ignored.
				TVStation2 station = FStationMgr.GetStation(id);
				if (station == null) {				
					station = FStationMgr.CreateStation(id, tvobj.getString("Name"), tvobj.getString("Icon"));
				}		
				FCurrStation = station;
		        FEventHandler.post(new Runnable(){
		            public void run(){		    
		            	PlayStation(FCurrStation);
		            }
		        });
	    	}catch(Exception e){}
	    }
	    
		@JavascriptInterface
		public void TryNextUrl(){
			// Requires a current station, which only exists after Play has run.
			FCurrStation.PlayNextUrl();
		}
		
		@JavascriptInterface
		public void TryCurrUrl(){
			FCurrStation.RetryCurrUrl();
		}
	    
	    @JavascriptInterface
	    public void LoadComplete(){
	    }	 
	    
	    @JavascriptInterface
	    public void ExitApp(){
	    	// Posted so that QuitApp's view and animation work runs on the UI thread.
	    	FEventHandler.post(new Runnable(){
	            public void run(){
	            	QuitApp();
	            }
	        });	    	
	    }
	}  
}
