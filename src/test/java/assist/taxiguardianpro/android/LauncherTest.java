/*
 * Checks that the package's launch intent opens Login and that, with nothing stored, Login shows
 * its sign-in form and starts no other screen. When the backend.url property is set, the screen's
 * view tree is printed.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The app's start in its host: the launcher screen of the built app. Run alone with
 * -Dbackend.url=URL (README) it opens against that backend and prints what the screen shows.
 */
public class LauncherTest extends AppTest {

	@Test
	public void launcherOpensLoginWithItsFormWhenNothingIsStored() {
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		assertEquals(Login.class.getName(), launch.getComponent().getClassName());

		Activity login = Robolectric.buildActivity(Login.class, launch).setup().get();

		for (int id : new int[] { R.id.txtPrefixLogin, R.id.txtMobileLogin, R.id.txtPasswordLogin, R.id.btnLogin })
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		// With nothing stored, Login stays on its form rather than forwarding to another screen.
		assertNull(nextStartedActivity());
		if (System.getProperty("backend.url") != null)
			print(login.getWindow().getDecorView(), "");
	}

	/**
	 * Walks the view tree depth first, adding two spaces of indent per level. Only visible views
	 * are printed, but the children of every view group are visited whatever its own visibility. A
	 * TextView prints its text in quotes, followed by its hint when it has one.
	 */
	private static void print(View view, String indent) {
		String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\""
				+ (((TextView) view).getHint() != null ? " hint \"" + ((TextView) view).getHint() + "\"" : "") : "";
		if (view.getVisibility() == View.VISIBLE)
			System.out.println(indent + view.getClass().getSimpleName() + text);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
	}
}
