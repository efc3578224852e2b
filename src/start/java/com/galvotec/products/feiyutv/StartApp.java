/*
 * Brings the app up the way a device would and prints what its main screen ends up showing. Launch
 * is shared with the job tests: it starts the server, creates the main activity, runs the splash
 * that activity requests and delivers the splash's result code back.
 */
package com.galvotec.products.feiyutv;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import tvserver.TVServer;

/**
 * The app's start under its host here, Robolectric: the launcher created and resumed, the splash it
 * asks for run until it closes and its result handed back, with the TV server stand-in running.
 * Prints what the main screen then shows. Run: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	public static void StartServer() {
		// The IOException is swallowed, so every caller can invoke this before each run.
		try {
			TVServer.Start("stubs/server/stations.txt", "target/tvpics");
		} catch (IOException e) {
			// The port is taken: the server is running already.
		}
	}

	public static ActivityController<TVMainActivity> Launch() {
		StartServer();
		ActivityController<TVMainActivity> controller = Robolectric.buildActivity(TVMainActivity.class).setup();
		TVMainActivity main = controller.get();
		// The main activity asks for the splash with startActivityForResult. The same intent is
		// reused to build the splash and to return the result, so the result matches the request.
		Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
		ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class, intent).setup();
		// The main looper runs in 100 ms steps, at most 100 of them, which is 10 s of looper time.
		// The loop stops early as soon as the splash finishes.
		for (int i = 0; i < 100 && !splash.get().isFinishing(); i++)
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		splash.pause().stop().destroy();
		// A null data intent is enough here, because only the result code is passed on.
		shadowOf(main).receiveResult(intent, shadowOf(splash.get()).getResultCode(), null);
		return controller;
	}

	@Test
	public void Start() {
		TVMainActivity main = Launch().get();
		System.out.println("Title:      " + ((TextView) main.findViewById(R.id.Label_Title)).getText());
		System.out.println("Status:     " + ((TextView) main.findViewById(R.id.Label_Loading)).getText());
		System.out.println("Web panel:  " + shadowOf((WebView) main.findViewById(R.id.Web1)).getLastLoadedUrl());
		System.out.println("Ad box:     " + (main.findViewById(R.id.AdBox).getVisibility() == View.VISIBLE ? "shown" : "hidden"));
		// FPlayer is static, so it reports the player that the splash result created, not a field
		// of this activity.
		System.out.println("Player:     " + (TVMainActivity.FPlayer != null ? "created" : "none"));
	}
}
