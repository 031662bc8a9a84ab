/*
 * Checks the error log that the application sets up when it starts. start() puts the host's
 * external storage and debuggable flag into a given state and reruns onCreate, and logged() reads
 * the log file back. Errors reach the file. Informational entries, a debuggable build or unmounted
 * storage leave it out.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import android.content.pm.ApplicationInfo;
import android.os.Environment;
import android.util.Log;

import assist.taxiguardianpro.android.utils.Utililities;
import assist.taxiguardianpro.android.utils.Utililities.ErrorLevel;

/** The error log file that ApplicationState sets up on external storage at its start. */
public class ErrorLogTest extends AppTest {

	/** The process starts again on a host in that state. */
	void start(String storage, boolean debuggable) {
		ShadowEnvironment.setExternalStorageState(storage);
		// Sets or clears only the debuggable bit, leaving the other flags as they were.
		if (debuggable)
			app.getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		else
			app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
		// onCreate runs again so the new storage state and flag take effect.
		app.onCreate();
	}

	String logged() throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), ".taxiguardianpro/taxiguardianpro.log");
		// An absent file reads as empty, so the contains checks simply fail instead of throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	@Test
	public void errorsGoToTheLogFile() throws Exception {
		start(Environment.MEDIA_MOUNTED, false);
		Utililities.handleError(app, "ErrorLogTest", new IllegalStateException("Sin lugar"), "No se pudo guardar.");
		assertEquals("No se pudo guardar.", ShadowToast.getTextOfLatestToast());
		String log = logged();
		assertTrue(log, log.contains("Source: ErrorLogTest") && log.contains("Error: Sin lugar"));
		Utililities.log(app, "ErrorLogTest", "Solo informativo", ErrorLevel.Info);
		// Info-level entries do not reach the file.
		assertFalse(logged().contains("Solo informativo")); // errors only
	}

	@Test
	public void debugModeOrNoExternalStorageWriteNoFile() throws Exception {
		start(Environment.MEDIA_MOUNTED, true);
		Utililities.log(app, "ErrorLogTest", "En depuracion", ErrorLevel.Error);
		assertFalse(logged().contains("En depuracion"));
		// In a debuggable build the entry goes to logcat instead, at ERROR level with the message
		// unchanged.
		ShadowLog.LogItem item = ShadowLog.getLogsForTag("ErrorLogTest").get(0);
		assertEquals(Log.ERROR, item.type);
		assertEquals("En depuracion", item.msg);

		// With storage removed, nothing is written even though the build is not debuggable.
		start(Environment.MEDIA_REMOVED, false);
		Utililities.log(app, "ErrorLogTest", "Sin tarjeta", ErrorLevel.Error);
		assertFalse(logged().contains("Sin tarjeta"));
	}
}
