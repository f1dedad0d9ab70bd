package com.lanvabex.carcontrol;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;

/**
 * Shows the three help pages, sized to the whole display like the start view.
 */
public class HelpActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		setContentView(new HelpPageView(this, dm.widthPixels, dm.heightPixels));
	}
}
