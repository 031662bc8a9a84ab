/*
 * Tests of SearchOptionTaxi, the screen whose accept button returns the chosen car size, gender,
 * trunk and air options as extras of its result intent. result() turns the result code and the
 * four extras into one string, using -1 for a missing extra, so a 0 in it means the screen wrote
 * 0. Cancel returns RESULT_CANCELED with no extras.
 */
package assist.taxiguardianpro.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.Robolectric;

import android.app.Activity;
import android.content.Intent;
import android.widget.Spinner;

/** The taxi options screen returns its choices as its result. */
public class SearchOptionTaxiTest extends AppTest {

	@Test
	public void acceptReturnsTheChosenSizeGenderTrunkAndAir() {
		SearchOptionTaxi options = open();
		((Spinner) options.findViewById(R.id.cmbSizeCar)).setSelection(3);
		options.findViewById(R.id.radioFemale).performClick();
		options.findViewById(R.id.chkAir).performClick();
		options.findViewById(R.id.btnAcceptOptions).performClick();
		// The leading -1 is RESULT_OK; size is spinner position 3, female gives gender 2, and
		// ticked air gives 1.
		assertEquals("-1 size 3 gender 2 trunk 0 air 1", result(options));
	}

	@Test
	public void unsetOptionsReturnZerosAndCancelReturnsNone() {
		SearchOptionTaxi options = open();
		options.findViewById(R.id.radioMale).performClick();
		options.findViewById(R.id.chkTrunck).performClick();
		options.findViewById(R.id.btnAcceptOptions).performClick();
		// Male gives gender 1; options left untouched give 0, not the -1 of a missing extra.
		assertEquals("-1 size 0 gender 1 trunk 1 air 0", result(options));

		options = open();
		options.findViewById(R.id.btnAcceptOptions).performClick();
		assertEquals("-1 size 0 gender 0 trunk 0 air 0", result(options));

		options = open();
		options.findViewById(R.id.chkAir).performClick();
		options.findViewById(R.id.btnCancelOptions).performClick();
		// Ticking air before cancelling must not reach the result.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(options).getResultCode());
		assertNull(shadowOf(options).getResultIntent().getExtras());
	}

	SearchOptionTaxi open() {
		return Robolectric.buildActivity(SearchOptionTaxi.class, new Intent(app, SearchOptionTaxi.class)).setup().get();
	}

	static String result(SearchOptionTaxi options) {
		// Only a finished screen has given its result.
		assertEquals(true, options.isFinishing());
		Intent data = shadowOf(options).getResultIntent();
		return shadowOf(options).getResultCode() + " size " + data.getIntExtra("sizeCar", -1) + " gender "
				+ data.getIntExtra("gender", -1) + " trunk " + data.getIntExtra("trunk", -1) + " air "
				+ data.getIntExtra("air", -1);
	}
}
