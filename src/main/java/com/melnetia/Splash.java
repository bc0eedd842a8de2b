package com.melnetia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {
	private final int SPLASH_DISPLAY_LENGHT = 4000; // 4 Sekunden
	private boolean loaded; //Für onTouch...
	private View.OnTouchListener touchListener = null; //Für onTouch...

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
		        WindowManager.LayoutParams.FLAG_FULLSCREEN);

		loaded = false;
		//Das Layout des Splashscreens wird gesetzt
		setContentView(R.layout.splash);
		
		// Any touch sets loaded, so the timer no longer ends the splash. Leaving happens only on
		// ACTION_UP, so a press that is never released keeps the splash open.
		touchListener = new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_UP) {
					EndMe();
				}
				loaded = true;
				return true;
			}
		};
		
		((SplashImage) this.findViewById(R.id.splashscreen)).setVersionName(getVersionName());
		((SplashImage) this.findViewById(R.id.splashscreen)).setOnTouchListener(touchListener);
		((TextView) this.findViewById(R.id.splashtext)).setText("");
		((TextView) this.findViewById(R.id.splashtext)).setOnTouchListener(touchListener);
		((TextView) this.findViewById(R.id.splashtext2)).setOnTouchListener(touchListener);

		//Nachdem der Handler die angegebene Zeit gewartet hat wird die Start-Activity gestartet
		Handler h = new Handler();
		// After 4000 ms the start screen opens unless a touch came first or the splash was left.
		// This keeps the start activity from being launched twice.
		h.postDelayed(new Runnable() {
			@Override
			public void run() {
				if (!loaded && !isFinishing()) {
					EndMe();
				}
			}
		}, SPLASH_DISPLAY_LENGHT);
	}
	
	/**
	 * The splash is finished after starting the start screen, so Back does not return to it.
	 */
	private void EndMe() {
		Intent intent = new Intent(Splash.this, MelneTiaStart.class);
		Splash.this.startActivity(intent);
		this.finish();
	}
	
	/**
	 * Returns null if the package lookup fails, and SplashImage then shows "null".
	 */
	private String getVersionName() {
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			return pi.versionName;
	    } catch (PackageManager.NameNotFoundException e) {
	      return null;
	    }
	}
}
