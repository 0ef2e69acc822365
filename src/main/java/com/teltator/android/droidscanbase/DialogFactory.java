/*
 * Builds a cancelable alert dialog for one of three ids (20, 7 and 19), each with a title, a
 * message and an OK button whose listener does nothing, so pressing it only closes the dialog. Any
 * other id returns null, so callers must check the result.
 */
package com.teltator.android.droidscanbase;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

public class DialogFactory{

    public static Dialog createDialog(int id, final Activity activity) {
        // Stays null for ids without a case; the builder is created either way.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        switch(id){

            case 20:
                builder.setMessage(R.string.no_location);
                builder.setTitle(R.string.info_scan);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, 	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {}});
                dialog = builder.create();
                break;

            case 7:
                builder.setMessage(R.string.info);
                builder.setTitle(R.string.info);
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, 	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog = builder.create();
                break;

            case 19:
                // Unlike the other cases, the message and title here are literal strings rather
                // than resources.
                builder.setMessage("replace me");
                builder.setTitle("Info");
                builder.setCancelable(true);
                builder.setPositiveButton(R.string.ok, 	new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });
                dialog = builder.create();
                break;
            default:
                break;
        }
        return dialog;
    }

}
