package com.calnelin.checker;

import static org.junit.Assert.*;

import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
	@Test
	public void check() {
		CheckTubeActivity a = Robolectric.buildActivity(CheckTubeActivity.class).setup().get();
		TextView t = (TextView) a.findViewById(R.id.checkResult);
		assertTrue(t.getText().toString().startsWith("Please wait"));
		ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
		assertTrue(t.getText().toString().contains("You can access"));
	}

	@Test
	public void main() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertNotNull(a);
	}
}
