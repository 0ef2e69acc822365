/*
 * Abstract activity that drives a GoogleApiClient through connect, failure resolution and
 * reconnect. onCreate builds the GoogleApiConnection helper and restores its resolvingError flag,
 * and a subclass must call setClient before connect or disconnect. onSetup runs once connected. A
 * failed connection either starts a resolution activity with request code 1001 or shows
 * ErrorDialogFragment, and resolvingError blocks further connects until onActivityResult or
 * dismissing the dialog clears it. The flag is saved in instance state so a pending resolution
 * survives recreation.
 */
package com.teltator.android.support;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;

abstract public class GoogleApiActivity extends AppCompatActivity {

    /**
     * Public and static so the fragment manager can recreate it; the error code comes only from
     * the dialog_error argument set in showErrorDialog.
     */
    public static class ErrorDialogFragment extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            int errorCode = this.getArguments().getInt("dialog_error");
            // Request code 1001 is the one onActivityResult routes back to the connection helper.
            return GooglePlayServicesUtil.getErrorDialog(errorCode, this.getActivity(), 1001);
        }

        /**
         * Assumes the host activity is a GoogleApiActivity; clearing the flag on dismiss lets the
         * next connect() try again.
         */
        @Override
        public void onDismiss(DialogInterface dialog) {
            ((GoogleApiActivity) this.getActivity()).connectionHelper.resetResolving();
        }
    }

    public String logTag = "google api activity";

    abstract public void onSetup(Bundle bundle);

    public GoogleApiConnection connectionHelper;

    public class GoogleApiConnection implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

        public GoogleApiClient client;

        /**
         * True while a resolution activity or error dialog is pending; while set, connect() does
         * nothing and further failures are ignored.
         */
        boolean resolvingError;

        public void setClient(GoogleApiClient client) {
            this.client = client;
        }

        public void connect() {
            // Needs setClient to have been called first. Skipping while resolving avoids starting
            // a new connection that the user's pending resolution would supersede.
            if (!client.isConnected() && !resolvingError) {
                client.connect();
            }
        }

        public void disconnect() {
            if (client.isConnected()) {
                client.disconnect();
                AppLog.log(logTag, "disconnecting from google api");
            } else {
                AppLog.log(logTag, "client is not connected, do nothing");
            }
        }

        void saveState(Bundle bundle) {
            bundle.putBoolean("resolving_error", resolvingError);
        }

        void restoreState(Bundle bundle) {
            // A null bundle on first launch yields false.
            resolvingError = bundle != null && bundle.getBoolean("resolving_error", false);
        }

        void handleActivityResult(int request, int result, Intent intent) {
            if (request==1001) {

                // finish resolution
                resolvingError = false;
                if (result==RESULT_OK) {

                    // automatically connect, check we're not reconnecting though
                    if (!client.isConnecting() && !client.isConnected()) {
                        client.connect();
                    }
                }
            }
        }

        public void resetResolving() {
            this.resolvingError = false;
        }

        @Override
        public void onConnected(Bundle bundle)
        {
            AppLog.log(logTag, "connected to google api");
            // Passes the connection hint bundle from the client through to the subclass setup.
            onSetup(bundle);
        }

        @Override
        public void onConnectionSuspended(int cause) {
            AppLog.log(logTag,"connection suspended: google api");
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult)
        {
            AppLog.log(logTag,"connection failed: google api");

            if (resolvingError) {

                // wait for resolution, do not disconnect...

            } else {

                if (connectionResult.hasResolution()) {
                    try {

                        // start resolution
                        resolvingError = true;
                        connectionResult.startResolutionForResult(GoogleApiActivity.this, 1001);

                    } catch (IntentSender.SendIntentException e) {

                        // try connecting again
                        resolvingError = false;
                        // If the resolution intent cannot be sent, the flag is cleared and an
                        // immediate reconnect is tried.
                        client.connect();
                    }

                } else {

                    // display dialog
                    showErrorDialog(connectionResult.getErrorCode());
                    // Stays true until the dialog is dismissed, so connect() is blocked while the
                    // error is shown.
                    resolvingError = true;
                }
            }
        }

        private void showErrorDialog(int errorCode) {
            ErrorDialogFragment dialogFragment = new ErrorDialogFragment();
            Bundle args = new Bundle();
            args.putInt("dialog_error", errorCode);
            dialogFragment.setArguments(args);
            dialogFragment.show(getSupportFragmentManager(), "dialog_error");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only the resolution request code goes to the helper; every other result takes the normal
        // activity path.
        if (requestCode == 1001) {
            connectionHelper.handleActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        connectionHelper = new GoogleApiConnection();
        connectionHelper.restoreState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        connectionHelper.saveState(outState);
    }


}
