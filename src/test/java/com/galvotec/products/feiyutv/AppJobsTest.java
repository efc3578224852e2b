/*
 * Drives each job of the app through Robolectric. Every test opens the main activity, either up to
 * setup only or through the full splash handshake that creates the player. It then acts as the
 * page would, through the object registered as "fyjs", or through touches, keys, menu items and
 * broadcasts. It checks views, preferences and the page calls that PageCalls records. Playback and
 * uploads run off the main thread, so some tests wait in real time.
 */
package com.galvotec.products.feiyutv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.TwoStatePreference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** Each job of the app, run from its start with the TV server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PageCalls.class)
public class AppJobsTest {
	private ActivityController<TVMainActivity> FController;
	private TVMainActivity FMain;
	/**
	 * The bridge object the page reaches as "fyjs"; tests call its methods directly, as the page's
	 * scripts would.
	 */
	private TVMainActivity.FyJsInterface FJs;

	@Before
	public void SetUp() {
		// Urls is static, so without this clear, calls from an earlier test would satisfy Called.
		PageCalls.Urls.clear();
		StartApp.StartServer();
	}

	@After
	public void TearDown() {
		// The player is static and outlives the activity, so it is released here to keep one
		// test's playback out of the next.
		if (TVMainActivity.FPlayer != null)
			TVMainActivity.FPlayer.release();
	}

	private void Open(boolean launch) {
		// With launch false, the splash is only requested and no player exists, so tests that play
		// must pass true.
		FController = launch ? StartApp.Launch() : Robolectric.buildActivity(TVMainActivity.class).setup();
		FMain = FController.get();
		FJs = (TVMainActivity.FyJsInterface) shadowOf(Web()).getJavascriptInterface("fyjs");
	}

	private WebView Web() {
		return FMain.findViewById(R.id.Web1);
	}

	private String Text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private int Shown(int id) {
		return FMain.findViewById(id).getVisibility();
	}

	private static void Idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/**
	 * Polls up to 1500 times with a 20 ms real sleep each, about 30 s in total, running the main
	 * looper between polls so callbacks posted from worker threads are delivered. The final assert
	 * fails the test if the condition never became true.
	 */
	private static void WaitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1500 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private void Play(int id, String name) throws InterruptedException {
		// Builds the same JSON object the page passes when the user picks a station.
		FJs.Play(String.format("{\"ID\":%d,\"Name\":\"%s\",\"Icon\":\"tv.png\"}", id, name));
		WaitFor(() -> TVMainActivity.FPlayer.isPlaying());
	}

	private boolean Called(String call) {
		// Calls into the page arrive as loadUrl("javascript:..."), so an exact match on the
		// recorded URL is enough.
		return PageCalls.Urls.contains("javascript:" + call);
	}

	private void Touch(View view, long time, int action, float x, float y) {
		// Builds a one-pointer event whose down time and event time are equal, with no meta keys.
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
	}

	@Test
	public void LaunchShowsMainScreenLoadsHomeAndStartsSplash() throws Exception {
		Open(false);
		// Setup alone leaves the splash request pending, so it can be read here without consuming
		// a result.
		assertEquals(SplashActivity.class.getName(), shadowOf(FMain).getNextStartedActivityForResult().intent.getComponent().getClassName());
		assertEquals("file:///android_asset/home.html", shadowOf(Web()).getLastLoadedUrl());
		// Checks that the bundled home asset refers to the server's home page.
		assertTrue(new String(FMain.getAssets().open("home.html").readAllBytes()).contains("http://tv.example:20121/home.aspx"));
		assertEquals(View.VISIBLE, Shown(R.id.AdBox));
		assertEquals(View.VISIBLE, Shown(R.id.Panel));
	}

	@Test
	public void SplashFollowsProgressAndClosesWithResultOne() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals("初始化...", Text(splash, R.id.Label_Status));
		// After 50 ms of looper time, the splash has moved from its initial status text to the
		// loading text.
		Idle(50);
		assertEquals("加载中...", Text(splash, R.id.Label_Status));
		ProgressBar bar = splash.findViewById(R.id.loadingprogress);
		// Each pair is a progress value and the expected bar visibility: 30 and 100 show the bar,
		// while 0 and 101 hide it. The cases run in this order against one bar.
		int[][] cases = { { 30, View.VISIBLE }, { 100, View.VISIBLE }, { 0, View.GONE }, { 101, View.GONE } };
		for (int[] c : cases) {
			splash.sendBroadcast(new Intent("loadstatus").putExtra("status", "loading").putExtra("progress", c[0]));
			Idle(0);
			assertEquals(c[1], bar.getVisibility());
		}
		assertEquals(100, bar.getProgress());
		assertFalse(splash.isFinishing());
		// Only the complete status finishes the splash. Result code 1 is the value the main
		// activity waits for.
		splash.sendBroadcast(new Intent("loadstatus").putExtra("status", "complete"));
		Idle(0);
		assertTrue(splash.isFinishing());
		assertEquals(1, shadowOf(splash).getResultCode());
	}

	private static boolean HardwareDecoding() throws Exception {
		// The decoding flag is read through reflection from the player's private FHWDecode field.
		Field field = MediaPlayer.class.getDeclaredField("FHWDecode");
		field.setAccessible(true);
		return field.getBoolean(TVMainActivity.FPlayer);
	}

	@Test
	public void PlayerCreatedAfterSplashDecodesInHardwareOnlyWhenSet() throws Exception {
		Open(true);
		assertNotNull(TVMainActivity.FPlayer);
		assertFalse(HardwareDecoding());
		// commit writes synchronously, so the setting is in place before the second splash result
		// below is handled.
		PreferenceManager.getDefaultSharedPreferences(FMain).edit().putBoolean("UseHWDecode", true).commit();
		// A second result of 1 makes the activity set up the player again, this time with the
		// stored setting.
		shadowOf(FMain).receiveResult(new Intent(FMain, SplashActivity.class), 1, null);
		assertTrue(HardwareDecoding());
	}

	@Test
	public void PlayOpensFirstSourceAndShowsStation() throws Exception {
		Open(true);
		Play(2, "体育台");
		// 640 is the frame width of the stream the server delivers for station 2.
		assertEquals(640, TVMainActivity.FPlayer.getVideoWidth());
		assertEquals("体育台(高清)", Text(FMain, R.id.Label_Title));
		assertEquals(View.GONE, Shown(R.id.AdBox));
		assertTrue(Called("ShowPlayStatus('正在打开体育台(源1)....');"));
		// A RecUA call reports on one source: its ID, whether it played and the version, here
		// source 21 with true.
		assertTrue(PageCalls.Urls.stream().anyMatch(u -> u.startsWith("javascript:RecUA(") && u.endsWith(",21,true,'1.0');")));
		assertTrue(Called("OnPlayingUrl(21);"));
	}

	@Test
	public void DeadSourceIsSkippedAndNoneLeftShowsError() throws Exception {
		Open(true);
		Play(1, "新闻台");
		// Source 11 is reported as failed, and playback moves on to source 12.
		assertTrue(PageCalls.Urls.stream().anyMatch(u -> u.startsWith("javascript:RecUA(") && u.endsWith(",11,false,'1.0');")));
		assertTrue(Called("OnPlayingUrl(12);"));
		assertEquals("新闻台", Text(FMain, R.id.Label_Title));
		// Station 1 has no source after 12, so the page gets PlayError, the player stops and the
		// ad box returns.
		FJs.TryNextUrl();
		WaitFor(() -> Called("PlayError();"));
		assertFalse(TVMainActivity.FPlayer.isPlaying());
		assertTrue(Called("ShowPlayStatus('无法播放新闻台.');"));
		assertEquals(View.VISIBLE, Shown(R.id.AdBox));
		// TryCurrUrl replays the last source tried, and that source plays again.
		FJs.TryCurrUrl();
		WaitFor(() -> TVMainActivity.FPlayer.isPlaying());
		// a station the server has no sources for
		FJs.Play("{\"ID\":9,\"Name\":\"无源台\",\"Icon\":\"tv.png\"}");
		// The page's status shows the same failure text as for a station whose sources all failed.
		WaitFor(() -> Called("ShowPlayStatus('无法播放无源台.');"));
	}

	@Test
	public void SourceNotPreparedInTwentySecondsIsSkipped() throws Exception {
		Open(true);
		long start = System.currentTimeMillis();
		Play(4, "慢速台");
		// Station 4's first source never becomes prepared. The switch to source 42 happens only
		// after 20 s of wall-clock time, which fits within WaitFor's limit of about 30 s.
		assertTrue(System.currentTimeMillis() - start >= 20000);
		assertTrue(Called("OnPlayingUrl(42);"));
	}

	@Test
	public void PauseAndResumeFromPageAndLifecycle() throws Exception {
		Open(true);
		Play(3, "电影台");
		FJs.Pause();
		// Pause is posted to the main thread, so the looper must run before the player's state
		// changes.
		Idle(0);
		assertFalse(TVMainActivity.FPlayer.isPlaying());
		assertTrue(Called("ShowPlayStatus('已暂停播放电影台.');"));
		FJs.Resume();
		Idle(0);
		assertTrue(TVMainActivity.FPlayer.isPlaying());
		// Stopping the activity halts playback, and restarting it resumes playback without any
		// call from the page.
		FController.pause().stop();
		assertFalse(TVMainActivity.FPlayer.isPlaying());
		FController.restart().resume();
		assertTrue(TVMainActivity.FPlayer.isPlaying());
	}

	@Test
	public void PlaybackFeedbackFromSlowSourceReachesPageAndLagPausesThenResumes() throws Exception {
		Open(true);
		Play(5, "卡顿台");
		// The progress bar reads 100 once playback has started.
		assertEquals(100, ((ProgressBar) FMain.findViewById(R.id.progressBar)).getProgress());
		MediaPlayer mp = TVMainActivity.FPlayer;
		// Station 5 delivers frames slowly enough that the player stalls by itself.
		WaitFor(() -> !mp.isPlaying());
		// Both info codes from the player are passed to the page unchanged.
		assertTrue(Called("OnPlayingInfo(901);") && Called("OnPlayingInfo(700);"));
		assertTrue(Called("ShowPlayStatus('当前播放速度缓慢,缓冲中....');"));
		// a frame of 320x240 every 0.6 s: about 190 KB/s
		assertTrue(PageCalls.Urls.stream().anyMatch(u -> u.matches("javascript:OnSpeed\\('速度(9\\d|[12]\\d\\d) KB/s'\\);")));
		assertTrue(PageCalls.Urls.stream().anyMatch(u -> u.matches("javascript:ShowPlayStatus\\('正在播放,速度\\d+ KB/s.'\\);")));
		// After 12 s of looper time, the player has recovered and is playing again with no outside
		// call.
		Idle(12000);
		assertTrue(mp.isPlaying());
		// Status 1 from the page forces a pause and shows the buffering text in the main screen's
		// loading label.
		FJs.SetStatus(1);
		WaitFor(() -> !mp.isPlaying() && Text(FMain, R.id.Label_Loading).equals("当前播放速度缓慢,缓冲中...."));
	}

	@Test
	public void FavouritesKeepOneEntryEachAndRemove() throws Exception {
		Open(false);
		FJs.AddToFav(1, "新闻台", "news.png");
		FJs.AddToFav(2, "体育台", "sports.png");
		// Adding ID 1 a second time must not create a second entry, so the list holds 2 items.
		FJs.AddToFav(1, "新闻台", "news.png");
		assertTrue(FJs.IsFavorited(1));
		assertEquals(2, new JSONArray(FJs.GetFavList()).length());
		// The list is kept as a JSON string in the app's own preferences file, under Favorites,
		// and is the same string the bridge returns.
		assertEquals(FJs.GetFavList(), FMain.getSharedPreferences("FeiYuTV", 0).getString("Favorites", ""));
		FJs.RemoveFromFav(1);
		assertFalse(FJs.IsFavorited(1));
		assertTrue(FJs.IsFavorited(2));
	}

	@Test
	public void HistoryNewestFirstWithoutRepeatsAndBounded() throws Exception {
		Open(false);
		FJs.AddToHistory(1, "新闻台", "news.png");
		FJs.AddToHistory(2, "体育台", "sports.png");
		// Adding an entry again moves it to the front instead of duplicating it, so ID 1 leads.
		FJs.AddToHistory(1, "新闻台", "news.png");
		JSONArray history = new JSONArray(FJs.GetHistory());
		assertEquals(2, history.length());
		assertEquals(1, history.getJSONObject(0).getInt("ID"));
		FJs.RemoveFromHistory(1);
		assertEquals(2, new JSONArray(FJs.GetHistory()).getJSONObject(0).getInt("ID"));
		// ID 2 plus 60 new IDs makes 61 entries. Only 51 are kept, and the newest, 159, comes
		// first.
		for (int id = 100; id < 160; id++)
			FJs.AddToHistory(id, "台" + id, "tv.png");
		history = new JSONArray(FJs.GetHistory());
		assertEquals(51, history.length());
		assertEquals(159, history.getJSONObject(0).getInt("ID"));
	}

	@Test
	public void SnapshotUploadedOncePerStation() throws Exception {
		// The server saves uploaded snapshots under the folder passed to TVServer.Start, named
		// after the station ID.
		File picture = new File("target/tvpics/3.jpg");
		picture.delete();
		Open(true);
		Play(3, "电影台");
		// The capture is delayed, so 2 s of looper time passes before waiting for the upload to
		// finish on its own thread.
		Idle(2000);
		WaitFor(() -> picture.length() > 0);
		BufferedImage image = ImageIO.read(picture);
		assertEquals(200, image.getWidth());
		assertEquals(200, image.getHeight());
		picture.delete();
		// Playing station 3 again, with the same looper time plus 300 ms of real time, must create
		// no file. The snapshot goes up once per station.
		Play(3, "电影台");
		Idle(2000);
		Thread.sleep(300);
		assertFalse(picture.exists());
	}

	/** Two fingers that go down spread by the first span, then move to the others. */
	private void Pinch(View view, float... spans) {
		// Both fingers sit at y=100, centred on x=160. For example, a span of 200 puts them at
		// x=60 and x=260.
		long now = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] fingers = { new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties() };
		fingers[0].id = 0;
		fingers[1].id = 1;
		for (int i = 0; i < spans.length; i++) {
			MotionEvent.PointerCoords left = new MotionEvent.PointerCoords(), right = new MotionEvent.PointerCoords();
			left.x = 160 - spans[i] / 2;
			right.x = 160 + spans[i] / 2;
			left.y = right.y = 100;
			// The first event puts the second pointer down, with pointer index 1 shifted into the
			// action. Later events are moves spaced 10 ms apart.
			int action = i == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(now, now + 10 * i, action, 2, fingers,
					new MotionEvent.PointerCoords[] { left, right }, 0, 0, 1, 1, 0, 0, 0, 0));
		}
	}

	private void Rotate(String orientation) {
		// Changing qualifiers alone does not reach the activity; the configuration change must
		// also be delivered so it lays itself out again.
		RuntimeEnvironment.setQualifiers(orientation);
		FController.configurationChange(FMain.getResources().getConfiguration());
	}

	@Test
	public void FullScreenByPinchOrPageAndBackToPortrait() throws Exception {
		Open(true);
		Play(3, "电影台");
		View video = FMain.findViewById(R.id.VideoPlayer);
		// Widening spans from 200 to 300 count as spreading, which asks for landscape; the
		// narrowing pinch later asks for portrait.
		Pinch(video, 200, 240, 300);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, FMain.getRequestedOrientation());
		Rotate("+land");
		assertEquals(View.GONE, Shown(R.id.Panel));
		assertEquals(View.GONE, Shown(R.id.Panel_Title));
		long now = SystemClock.uptimeMillis();
		Touch(video, now, MotionEvent.ACTION_DOWN, 50, 50);
		Touch(video, now + 20, MotionEvent.ACTION_UP, 50, 50);
		int fullscreen = WindowManager.LayoutParams.FLAG_FULLSCREEN;
		// In landscape, a single tap clears the full-screen flag, so the system bars show.
		assertEquals(0, FMain.getWindow().getAttributes().flags & fullscreen);
		Idle(1500);
		// After 1.5 s, the activity sets the flag again by itself.
		assertEquals(fullscreen, FMain.getWindow().getAttributes().flags & fullscreen);
		Pinch(video, 300, 260, 180);
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, FMain.getRequestedOrientation());
		Rotate("+port");
		assertEquals(View.VISIBLE, Shown(R.id.Panel));
		assertEquals(View.VISIBLE, Shown(R.id.Panel_Title));
		FJs.FullScreen();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, FMain.getRequestedOrientation());
		Rotate("+land");
		// In landscape, Back returns to portrait instead of asking the page to go back.
		FMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, FMain.getRequestedOrientation());
	}

	private void Swipe(View view, float x) {
		// A downward drag at a fixed x: down at y=100, four moves of 20 px each, then up at y=180.
		long now = SystemClock.uptimeMillis();
		Touch(view, now, MotionEvent.ACTION_DOWN, x, 100);
		for (int i = 1; i <= 4; i++)
			Touch(view, now + 10 * i, MotionEvent.ACTION_MOVE, x, 100 + 20 * i);
		Touch(view, now + 50, MotionEvent.ACTION_UP, x, 180);
	}

	@Test
	public void SlideAdjustsBrightnessLeftAndVolumeRightWhenSet() throws Exception {
		Open(false);
		View video = FMain.findViewById(R.id.VideoPlayer);
		// The measured width decides the halves: a quarter of it is on the left, three quarters is
		// on the right.
		int width = video.getMeasuredWidth();
		// Starting from a system brightness of 200, the downward swipe leaves the label at 75%.
		Settings.System.putInt(FMain.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 200);
		Swipe(video, width / 4);
		assertEquals(View.VISIBLE, Shown(R.id.Volumebox));
		assertEquals("亮度:75%", Text(FMain, R.id.AdjustValue));
		// The adjustment box hides itself after 1 s.
		Idle(1000);
		assertEquals(View.GONE, Shown(R.id.Volumebox));
		Swipe(video, width * 3 / 4);
		assertTrue(Text(FMain, R.id.AdjustValue).startsWith("音量:"));
		Idle(1000);
		// With left-side brightness turned off in settings, the same left swipe no longer shows
		// the box.
		PreferenceManager.getDefaultSharedPreferences(FMain).edit().putBoolean("LeftSlideForBrightness", false).commit();
		Swipe(video, width / 4);
		assertEquals(View.GONE, Shown(R.id.Volumebox));
	}

	@Test
	public void DoubleTapCyclesZoom() throws Exception {
		Open(true);
		Play(3, "电影台");
		View video = FMain.findViewById(R.id.VideoPlayer);
		// The zoom mode is a private field, read by reflection and compared through toString.
		Field zoom = TVMainActivity.class.getDeclaredField("FCurrZoomType");
		zoom.setAccessible(true);
		// Each double tap is two taps 100 ms apart and moves to the next mode in this order.
		for (String type : new String[] { "Original", "FitWidth", "FitHeight", "Scale" }) {
			long now = SystemClock.uptimeMillis();
			Touch(video, now, MotionEvent.ACTION_DOWN, 50, 50);
			Touch(video, now + 10, MotionEvent.ACTION_UP, 50, 50);
			Touch(video, now + 100, MotionEvent.ACTION_DOWN, 50, 50);
			Touch(video, now + 110, MotionEvent.ACTION_UP, 50, 50);
			assertEquals(type, zoom.get(FMain).toString());
			// The pause keeps one double tap from being taken as the next tap of another.
			Idle(1000);
		}
	}

	@Test
	public void BackAsksPageThenTwoPressesWithinTwoSecondsQuit() throws Exception {
		Open(true);
		FMain.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back first asks the page, falling back to the bridge's GoBack when the page defines
		// none.
		assertEquals("javascript:try{GoBack();}catch(e){fyjs.GoBack();}", shadowOf(Web()).getLastLoadedUrl());
		FJs.GoBack();
		Idle(0);
		assertEquals("再按一次返回键退出！", ShadowToast.getTextOfLatestToast());
		// Waiting more than 2 s means the next GoBack counts as a first press again, showing the
		// toast and keeping the player.
		Thread.sleep(2100);
		FJs.GoBack();
		Idle(0);
		assertNotNull(TVMainActivity.FPlayer);
		// A second GoBack within 2 s quits: the player is released and cleared, and the root view
		// runs TVOffAnimation.
		FJs.GoBack();
		Idle(0);
		assertNull(TVMainActivity.FPlayer);
		assertTrue(FMain.findViewById(R.id.winroot).getAnimation() instanceof TVOffAnimation);
		// The 500 ms animation has ended by the time 1 s of looper time has passed, and the
		// activity is finishing.
		Idle(1000);
		assertTrue(FMain.isFinishing());
	}

	@Test
	public void ExitAppQuitsThroughAnimation() {
		Open(true);
		// ExitApp quits through the same shutdown and animation, with no double press needed.
		FJs.ExitApp();
		Idle(1000);
		assertNull(TVMainActivity.FPlayer);
		assertTrue(FMain.isFinishing());
	}

	@Test
	public void MenuOpensSettingsAndAboutAndQuitsInPortraitOnly() {
		Open(false);
		// Menu.FIRST opens settings, the next item opens About and the one after quits.
		shadowOf(FMain).clickMenuItem(Menu.FIRST);
		Intent intent = shadowOf(FMain).getNextStartedActivity();
		FormSettings settings = Robolectric.buildActivity(FormSettings.class, intent).setup().get();
		// The default values are checked here: both slide switches on and hardware decoding off.
		assertTrue(((TwoStatePreference) settings.findPreference("LeftSlideForBrightness")).isChecked());
		assertTrue(((TwoStatePreference) settings.findPreference("RightSlideForVolume")).isChecked());
		TwoStatePreference hw = (TwoStatePreference) settings.findPreference("UseHWDecode");
		assertFalse(hw.isChecked());
		// Toggling the preference writes the default shared preferences, and AppSettings reads the
		// new value at once.
		hw.setChecked(true);
		assertTrue(AppSettings.IsUseHwDecode(FMain));
		shadowOf(FMain).clickMenuItem(Menu.FIRST + 1);
		FormAbout about = Robolectric.buildActivity(FormAbout.class, shadowOf(FMain).getNextStartedActivity()).setup().get();
		// The About screen's content view is its single text view.
		TextView text = (TextView) ((ViewGroup) about.findViewById(android.R.id.content)).getChildAt(0);
		assertTrue(text.getText().toString().contains("电视直播") && text.getText().toString().contains("1.0"));
		assertTrue(FMain.onPrepareOptionsMenu(null));
		RuntimeEnvironment.setQualifiers("+land");
		// In landscape, onPrepareOptionsMenu returns false, so no menu is shown.
		assertFalse(FMain.onPrepareOptionsMenu(null));
		RuntimeEnvironment.setQualifiers("+port");
		shadowOf(FMain).clickMenuItem(Menu.FIRST + 2);
		Idle(1000);
		assertTrue(FMain.isFinishing());
	}

	@Test
	public void AdOpenedHidesBoxForSevenDays() throws Exception {
		Open(false);
		// The web panel's user agent identifies the app and its version.
		assertTrue(Web().getSettings().getUserAgentString().startsWith("FeiyuTV(ver=1.0,dev="));
		Idle(0);
		assertEquals(View.VISIBLE, Shown(R.id.label_removead));
		// Clicking the ad hides the box and stores the click time in the app's own preferences.
		FMain.findViewById(R.id.Ad1).performClick();
		assertEquals(View.GONE, Shown(R.id.AdBox));
		long clicked = FMain.getSharedPreferences("FeiYuTV", 0).getLong("adclicktime", 0);
		assertTrue(Math.abs(System.currentTimeMillis() - clicked) < 1000);
		String play = "{\"ID\":3,\"Name\":\"电影台\",\"Icon\":\"tv.png\"}";
		// On the next play, the box returns without the ad or its remove label, and the user agent
		// carries the ad status.
		FJs.Play(play);
		Idle(0);
		assertEquals(View.VISIBLE, Shown(R.id.AdBox));
		assertEquals(View.GONE, Shown(R.id.Ad1));
		assertEquals(View.GONE, Shown(R.id.label_removead));
		assertTrue(Web().getSettings().getUserAgentString().endsWith(";(fyadstatus=1)"));
		// Moving the stored click back 8 days, which is 691,200,000 ms, puts it outside the hiding
		// period, so the ad and label return and the status leaves the user agent.
		FMain.getSharedPreferences("FeiYuTV", 0).edit().putLong("adclicktime", clicked - 8L * 24 * 3600 * 1000).commit();
		FJs.Play(play);
		Idle(0);
		assertEquals(View.VISIBLE, Shown(R.id.Ad1));
		assertEquals(View.VISIBLE, Shown(R.id.label_removead));
		assertFalse(Web().getSettings().getUserAgentString().contains("fyadstatus"));
	}

	@Test
	public void WebPanelKeepsOwnPagesServesAssetsAndReportsToSplash() throws Exception {
		Open(false);
		// A splash built separately receives the progress broadcasts from the main activity's web
		// panel.
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Idle(50);
		WebView web = Web();
		WebViewClient client = shadowOf(web).getWebViewClient();
		// Pages on the server's host are handled inside the panel: the client returns true and
		// loads the URL itself.
		assertTrue(client.shouldOverrideUrlLoading(web, "http://tv.example:20121/home.aspx?page=2"));
		assertEquals("http://tv.example:20121/home.aspx?page=2", shadowOf(web).getLastLoadedUrl());
		shadowOf(web).getWebChromeClient().onProgressChanged(web, 40);
		Idle(0);
		assertEquals(40, ((ProgressBar) splash.findViewById(R.id.loadingprogress)).getProgress());
		client.shouldOverrideUrlLoading(web, "file:///android_asset/error.html");
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		// Any other host goes to an outside viewer through ACTION_VIEW.
		client.shouldOverrideUrlLoading(web, "http://other.example/news");
		Intent browser = shadowOf(FMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://other.example/news", browser.getDataString());
		// Mentioning the server's address in the query string does not make a page count as the
		// server's own.
		client.shouldOverrideUrlLoading(web, "http://other.example/?back=http://tv.example:20121/home.aspx");
		assertEquals("http://other.example/?back=http://tv.example:20121/home.aspx", shadowOf(FMain).getNextStartedActivity().getDataString());
		// The background image is answered locally as a jpg. The two scripts are left to the
		// network, which is shown by the null results.
		assertEquals("image/jpg", client.shouldInterceptRequest(web, "http://tv.example:20121/bkg-win8.jpg").getMimeType());
		assertNull(client.shouldInterceptRequest(web, "http://tv.example:20121/js/iscroll.js"));
		assertNull(client.shouldInterceptRequest(web, "http://tv.example:20121/js/app.js"));
		// A load error switches the panel to the bundled error page and closes the splash.
		client.onReceivedError(web, WebViewClient.ERROR_CONNECT, "refused", "http://tv.example:20121/home.aspx");
		Idle(0);
		assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void FullScreenVideoStartsSharedPlayerAndBackStops() throws Exception {
		Open(true);
		Play(3, "电影台");
		FJs.Pause();
		Idle(0);
		FullScreenVideo video = Robolectric.buildActivity(FullScreenVideo.class).setup().get();
		// The surface callback is invoked by hand. The full-screen view shares the static player
		// and restarts it even though it was paused.
		video.surfaceCreated(((SurfaceView) video.findViewById(R.id.surfaceView)).getHolder());
		assertTrue(TVMainActivity.FPlayer.isPlaying());
		// Back in the full-screen view stops the shared player and closes that view.
		video.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(TVMainActivity.FPlayer.isPlaying());
		assertTrue(video.isFinishing());
	}

	/** Answers every query with the one download file the test names. */
	@Implements(DownloadManager.class)
	public static class OneDownload extends ShadowDownloadManager {
		@Implementation
		protected Cursor query(DownloadManager.Query query) {
			// The cursor has a single column: the local file name the app reads.
			MatrixCursor cursor = new MatrixCursor(new String[] { DownloadManager.COLUMN_LOCAL_FILENAME });
			cursor.addRow(new Object[] { "/sdcard/Download/update.apk" });
			return cursor;
		}
	}

	@Test
	@Config(shadows = OneDownload.class)
	public void CompletedUpdateDownloadGoesToInstaller() {
		Open(false);
		// This drains the splash request started at launch, so later checks see only the installer
		// intent.
		shadowOf(FMain).getNextStartedActivity();
		// TaskId 7 marks the download the app is waiting for; a completion for any other ID, such
		// as 8, is ignored.
		FMain.getSharedPreferences("FeiYuTV", 0).edit().putLong("TaskId", 7).commit();
		FMain.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 8L));
		Idle(0);
		assertNull(shadowOf(FMain).getNextStartedActivity());
		FMain.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 7L));
		Idle(0);
		Intent install = shadowOf(FMain).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals("application/vnd.android.package-archive", install.getType());
		// The installer receives the downloaded file's local name as a file URI.
		assertEquals("file:///sdcard/Download/update.apk", install.getDataString());
	}

	@Test
	public void VersionIsTheManifestsVersionName() {
		Open(false);
		assertEquals("1.0", FJs.GetVersion());
		// The bridge and TvPackageInfo both return the manifest's versionName.
		assertEquals("1.0", TvPackageInfo.GetVersion(FMain));
	}
}
