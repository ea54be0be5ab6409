/*
 * Shows the licence text from the raw license resource in a dialog that the user must answer with
 * one of its two buttons. The constructor reads the text, then builds and shows the dialog in one
 * step; Accept records the engine version through Registration, and Decline finishes the given
 * activity.
 */
package com.galbelor.gui.utils;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;

import com.galbelor.R;
import com.galbelor.engine.Engine;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Registration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Asks for acceptance of the licence agreement of this version. The dialog does not block: the
 * caller goes on while it is shown. Accept stores the version, Decline closes the activity.
 */
public class AcceptEULA {

    public AcceptEULA(final AppCompatActivity activity) {
        // setCancelable(false) stops Back and outside taps from dismissing the dialog, so Accept
        // or Decline is the only way out.
        new AlertDialog.Builder(activity)
                .setTitle(Programs.getProgram() + " End User License Agreement")
                .setMessage(getLicenseText(activity))
                .setCancelable(false)
                .setPositiveButton("Accept", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        new Registration().setEULA_ACCEPTED_ON_FIRST_USE(Engine.getVersion());
                    }
                })
                .setNegativeButton("Decline", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        activity.finish();
                    }
                })
                .show();
    }

    private String getLicenseText(AppCompatActivity activity) {
        StringBuilder text = new StringBuilder();
        try {
            BufferedReader br = new BufferedReader(new InputStreamReader(
                    activity.getResources().openRawResource(R.raw.license)));
            String line;
            // Each line is appended with '\n', so a file of the two lines a and b yields "a\nb\n".
            while ((line = br.readLine()) != null) {
                text.append(line).append('\n');
            }
            br.close();
        } catch (IOException e) {
            Log.debug(e);
        }
        return text.toString();
    }
}
