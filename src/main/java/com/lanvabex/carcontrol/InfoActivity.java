package com.lanvabex.carcontrol;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened from the start view's History box.
 */
public class InfoActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_info);
	}
}
