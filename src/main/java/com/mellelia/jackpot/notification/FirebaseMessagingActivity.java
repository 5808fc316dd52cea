/*
 * Checks that Google Play services is usable whenever the activity is created, and passes newly
 * delivered intents to Firebase messaging. Creation quits any leftover player, runs the base
 * creation and then checks. If the check fails, an error dialog is shown, and both cancelling it
 * and its result (matched by request code) run the check again. Each new intent's extras are
 * resent to MessageForwardingService under the receive action.
 */
package com.mellelia.jackpot.notification;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.messaging.MessageForwardingService;
import com.mellelia.jackpot.JackpotActivity;
import com.mellelia.jackpot.Log;

public class FirebaseMessagingActivity extends JackpotActivity {

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // The extras are copied into an explicit service intent, so the service gets the message
        // data without this activity's own component.
        Intent serviceIntent = new Intent(this, MessageForwardingService.class);
        serviceIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        serviceIntent.putExtras(intent);
        startService(serviceIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // quit a leftover player instance before creating a new one.
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }

        super.onCreate(savedInstanceState);

        checkPlayServices();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        /*
         * called back from the error dialog of GoogleApiAvailability.
         */
        if (ERROR_DIALOG_REQUEST == requestCode) {
            checkPlayServices();
        }
    }

    /**
     * onActivityResult re-runs the check only for this request code, so other results are ignored.
     */
    private static final int ERROR_DIALOG_REQUEST = 20000;

    private void checkPlayServices() {
        final GoogleApiAvailability api = GoogleApiAvailability.getInstance();

        int resultCode = api.isGooglePlayServicesAvailable(this);
        // Cancelling the dialog runs this check again, so the dialog keeps coming back while
        // services stay unavailable.
        if( resultCode != ConnectionResult.SUCCESS ){
            Dialog errorDialog = api.getErrorDialog(this, resultCode, ERROR_DIALOG_REQUEST,
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            checkPlayServices();
                        }
                    });
            errorDialog.show();

            Log.d("isGooglePlayServicesAvailable resultCode = " + resultCode);
        }
    }
}
