/*
 * Offers a retry button and a cancel button. Retry clears the Server data and returns to the
 * previous screen, but only when the device is online, and otherwise shows a no-connection toast.
 * Cancel and the back key both pass through onBackPressed. When the device is offline, that method
 * asks whether to exit the app. Confirming sets the application's closing flag, which onResume
 * checks in order to finish.
 */
package assist.taxiguardianpro.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import assist.taxiguardianpro.android.utils.Utililities;

public class Validation extends Activity {
    ApplicationState appState;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {

            appState = ((ApplicationState) getApplicationContext());
            setContentView(R.layout.validation);
            final ProgressBar pbValidation = (ProgressBar) findViewById(R.id.pbValidation);
            final RelativeLayout imgReload = (RelativeLayout) findViewById(R.id.imgReload);

            imgReload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // The check runs synchronously inside the click, so the button and progress
                    // bar are restored before the handler returns.
                    imgReload.setEnabled(false);
                    pbValidation.setVisibility(View.VISIBLE);
                    if(Utililities.isOnline(getApplicationContext())){
                        Server.clearServer(getApplicationContext());
                        // Calls the base back action directly, skipping the overridden
                        // onBackPressed, so no exit prompt appears here.
                        Validation.super.onBackPressed();
                    }
                    else
                        Utililities.SendToast(Validation.this, getResources().getString(R.string.MsgWithOutConnection), Toast.LENGTH_SHORT);

                    imgReload.setEnabled(true);
                    pbValidation.setVisibility(View.INVISIBLE);
                }
            });

            final RelativeLayout imgCancelReload = (RelativeLayout) findViewById(R.id.imgCancelReload);

            imgCancelReload.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Goes through the override, so when offline the user is asked about exiting
                    // instead of simply going back.
                    Validation.this.onBackPressed();

                }

            });
        } catch (Exception ex) {
            Utililities.handleError(this, "Validation", ex, getResources().getString(R.string.GenericError));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        appState = ((ApplicationState) getApplicationContext());
        // When the closing flag is set, the screen finishes as soon as it becomes visible again.
        if(appState.isClosing())
            finish();
    }
    @Override
    public void onBackPressed() {
        if(Utililities.isOnline(getApplicationContext())){
            super.onBackPressed();
        } else
            new AlertDialog.Builder(this).setTitle(R.string.app_name).setMessage(R.string.ask_exit_app)
                    .setNegativeButton(android.R.string.no, null)
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface arg0, int arg1) {
                            // The flag is set before going back, so it is already true when the
                            // next screen resumes.
                            appState.setClosing(true);
                            Validation.super.onBackPressed();
                        }
                    }).create().show();
    }

}
