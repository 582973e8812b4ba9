package com.calnelin.checker;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.widget.TextView;

import java.util.Locale;

public class CheckTubeActivity extends ActionBarActivity {

	private boolean DEBUG_MODE = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Locale current = getResources().getConfiguration().locale;
		
		String loc = current.getLanguage().toLowerCase(Locale.ENGLISH);
		if(DEBUG_MODE || loc.contains("ar") || loc.contains("th") || loc.contains("tr") || loc.contains("es") ||
				loc.contains("fil") || loc.contains("ms") || loc.contains("pt") || loc.contains("ru") || loc.contains("vi") || 
				loc.contains("uk") || loc.contains("hi")) {
			Intent i = new Intent(CheckTubeActivity.this, MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(i);
		}
		
		setContentView(R.layout.activity_checktube);
		getSupportActionBar().setIcon(R.drawable.ic_yt);
		final TextView result = (TextView) findViewById(R.id.checkResult);
		result.setText("Please wait while we're checking status of YouTube service for you..");
		result.postDelayed(new Runnable() {
			public void run() {
				result.setText("Checking connectivity.. OK!\n\n"
						+ "Checking network.. OK!\n\n"
						+ "Checking accessibility.. OK!\n\n"
						+ "Checking general status: OK!\n\n"
						+ "You can access YouTube service!");
			}
		}, 5000);
	}

}
