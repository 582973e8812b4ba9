// The start: launches the app under Robolectric, its Android host here, as a device would:
// starts the replacement server, opens CheckTubeActivity (and MainActivity when that one starts
// it), prints the text on screen and writes a PNG of the window to target/screen.png.
// Run: mvn -q test -Dtest=Start [-Dlocale=tr-rTR]
package host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calnelin.checker.CheckTubeActivity;
import com.calnelin.checker.MainActivity;

import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(HostRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void launch() throws Exception {
		replacement.ReplacementServer.ensureStarted();
		RuntimeEnvironment.setQualifiers(System.getProperty("locale", "en-rUS") + "-w411dp-h731dp");
		Activity shown = Robolectric.buildActivity(CheckTubeActivity.class).setup().get();
		Intent next = shadowOf(shown).getNextStartedActivity();
		if (next != null && MainActivity.class.getName().equals(next.getComponent().getClassName())) {
			shown = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		}
		System.out.println("== at start ==");
		printTexts(shown.getWindow().getDecorView());
		// Unlike a device, whose main looper runs in real time, here the clock is stepped 100 ms
		// per round, 6 s over 60 rounds, with 50 ms real sleeps letting background threads answer.
		for (int i = 0; i < 60; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
		AppCompatActivity screen = (AppCompatActivity) shown;
		System.out.println("== " + screen.getClass().getSimpleName() + " ==");
		System.out.println("[action bar] " + screen.getSupportActionBar().getTitle()
				+ (screen.getSupportActionBar().getSubtitle() != null ? " / " + screen.getSupportActionBar().getSubtitle() : ""));
		printTexts(screen.getWindow().getDecorView());
		View root = screen.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen written to target/screen.png");
	}

	private static void printTexts(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			System.out.println(((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
		}
	}
}
