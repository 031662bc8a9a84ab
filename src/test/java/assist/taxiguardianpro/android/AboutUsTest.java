/*
 * Signs in with the seeded account, opens About us from MainActivity's drawer and checks that its
 * text, once filled, holds the service description, the device's Android release and the app
 * version.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.os.Build;
import android.widget.TextView;

/** About us, from the drawer of MainActivity. */
public class AboutUsTest extends AppTest {

	@Test
	public void drawerOpensTheServiceTextWithTheVersions() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class, signIn()).setup().get();
		main.findViewById(R.id.rlAboutAs).performClick();
		AboutUs about = Robolectric.buildActivity(AboutUs.class, startedActivity(AboutUs.class)).setup().get();
		TextView text = (TextView) about.findViewById(R.id.txtAboutAs);
		// The text is filled after the screen opens, so the looper runs until the heading appears.
		waitFor(() -> text.getText().toString().contains("Quiénes somos"));
		String shown = text.getText().toString();
		assertTrue(shown, shown.contains("Pedido de taxis seguros"));
		assertTrue(shown, shown.contains("Versión de Android: " + Build.VERSION.RELEASE));
		assertTrue(shown, shown.endsWith("Versión de la aplicación: 1.0")); // the manifest's versionName
	}
}
