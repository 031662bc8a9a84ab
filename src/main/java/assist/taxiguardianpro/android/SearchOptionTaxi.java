/*
 * Lets the user pick taxi filters (car size, driver gender, trunk and air conditioning) and
 * returns them to the calling activity as integer extras. onCreate sets up a custom action bar and
 * fills the size spinner; the accept button packs the current choices into a RESULT_OK intent, the
 * cancel button returns RESULT_CANCELED, and both finish the activity. onResume and onPause toggle
 * a notification flag on the shared ApplicationState, and onResume also closes this screen when
 * that state reports the app is closing.
 */
package assist.taxiguardianpro.android;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import assist.taxiguardianpro.android.utils.Utililities;

import java.util.ArrayList;

public class SearchOptionTaxi extends ActionBarActivity {
    /**
     * Size selector whose position 0 is a prompt label rather than a size.
     */
    Spinner cmbCarSize;
    ApplicationState appState;
    UserInfo userInfo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            userInfo = UserInfo.getInstance(getApplicationContext());
            appState = ((ApplicationState) getApplicationContext());
            this.setContentView(R.layout.search_option_taxi);
            this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            this.getSupportActionBar().setHomeButtonEnabled(true);
            // setDisplayOptions replaces all display flags with DISPLAY_SHOW_CUSTOM alone, so the
            // bar shows just the custom title layout.
            this.getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
            this.getSupportActionBar().setCustomView(R.layout.custom_title_bar_option);
            this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.Amarillo)));
            // The title view belongs to the custom action bar layout, so it can be found only
            // after setCustomView above.
            TextView title = (TextView) findViewById(R.id.txtTitleOption);
            if (title != null) {
                title.setText(this.getResources().getString(R.string.request_taxi_upp));
            }
            ImageView backToMain = (ImageView) this.findViewById(R.id.back_to_main);
            // The back image from the custom title layout is hidden on this screen; leaving goes
            // through the cancel button or system back.
            backToMain.setVisibility(View.INVISIBLE);

            InitializeSearchOptionTaxi();

        } catch (Exception e) {
            Utililities.handleError(getApplicationContext(), "SearchOptionTaxi.onCreate", e, this.getResources().getString(R.string.GenericError));
        }
    }

    @Override
    protected void onResume() {
        try {
            Log.i("RequestTaxi", "onResume");
            super.onResume();
            // Cleared while this screen is in front and set again in onPause.
            appState.setNotificatioVisible(false);
            // When the shared state says the app is closing, this screen finishes as soon as it
            // returns to the front instead of staying on the stack.
            if (appState.isClosing()) {
                Log.i("SearchOptionTaxi", "onResume.finish");
                finish();
            }

        } catch (Exception e) {
            Utililities.handleError(getApplicationContext(), "SearchOptionTaxi.onResume", e, this.getResources().getString(R.string.GenericError));
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        appState.setNotificatioVisible(true);
        Log.i("SearchOptionTaxi", "onPause");
    }

    private void InitializeSearchOptionTaxi() {
        ArrayList<String> listSize = new ArrayList<String>();
        // Indices are fixed because AcceptOptions maps spinner positions straight to sizeCar
        // values: 0 prompt, 1 small, 2 medium, 3 large.
        listSize.add(0, this.getResources().getString(R.string.car_size));
        listSize.add(1, this.getResources().getString(R.string.small));
        listSize.add(2, this.getResources().getString(R.string.medium));
        listSize.add(3, this.getResources().getString(R.string.large));

        cmbCarSize = (Spinner) findViewById(R.id.cmbSizeCar);
        // spinner_item is the row layout and txtOption the TextView inside it that receives each
        // string.
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getApplicationContext(), R.layout.spinner_item, R.id.txtOption, listSize);
        cmbCarSize.setAdapter(dataAdapter);
        cmbCarSize.setSelection(0);

        RelativeLayout btnAcceptOptions = (RelativeLayout) findViewById(R.id.btnAcceptOptions);
        btnAcceptOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AcceptOptions();
            }
        });

        RelativeLayout btnCancelOptions = (RelativeLayout) findViewById(R.id.btnCancelOptions);
        btnCancelOptions.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent returnIntent = new Intent();
                // No extras are sent with it.
                setResult(RESULT_CANCELED, returnIntent);
                finish();
            }
        });
    }

    public void AcceptOptions() {
        Intent data = new Intent();

        // Position 0, the prompt, falls to the default and sends 0, as does any other unexpected
        // position; picking the third entry, position 2, sends sizeCar 2.
        switch (cmbCarSize.getSelectedItemPosition()) {
            case 1:
                data.putExtra("sizeCar", 1);
                break;
            case 2:
                data.putExtra("sizeCar", 2);
                break;
            case 3:
                data.putExtra("sizeCar", 3);
                break;
            default:
                data.putExtra("sizeCar", 0);
                break;
        }

        RadioButton radioMale = (RadioButton) findViewById(R.id.radioMale);
        RadioButton radioFemale = (RadioButton) findViewById(R.id.radioFemale);

        // gender is 1 for male, 2 for female and 0 when neither radio is checked; male is tested
        // first.
        if (radioMale.isChecked())
            data.putExtra("gender", 1);
        else if (radioFemale.isChecked())
            data.putExtra("gender", 2);
        else
            data.putExtra("gender", 0);

        CheckBox chkTrunk = (CheckBox) findViewById(R.id.chkTrunck);
        // trunk and air are sent as int 1 or 0 rather than booleans, so the receiver has to read
        // them with getIntExtra.
        if (chkTrunk.isChecked())
            data.putExtra("trunk", 1);
        else
            data.putExtra("trunk", 0);

        CheckBox chkAir = (CheckBox) findViewById(R.id.chkAir);
        if (chkAir.isChecked())
            data.putExtra("air", 1);
        else
            data.putExtra("air", 0);

        // All four extras are present in every accepted result.
        setResult(RESULT_OK, data);
        finish();
    }
}
