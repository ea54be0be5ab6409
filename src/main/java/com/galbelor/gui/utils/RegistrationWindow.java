/*
 * Screen for entering and checking the license key and showing the license state. onCreate fills
 * the device ID and program labels, then calls parseRegData. parseRegData shows either the stored
 * licensee and order ID, an expired-trial notice or the trial end date. enterKey checks a typed
 * key through Registration. A valid key is stored and all work is scheduled; otherwise the failure
 * is counted and a hint explains the mismatch. The remaining methods that take a View copy the
 * device ID, open the purchase page or show the bundled license texts.
 */
package com.galbelor.gui.utils;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.Engine;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.core.Schedule;
import com.galbelor.engine.utils.CollectData;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.RegisterToWebsite;
import com.galbelor.engine.utils.Registration;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegistrationWindow extends AppCompatActivity
{
    /**
     * Failed key entries for this activity instance; a recreated activity starts again at 0.
     */
    int failedAttempts = 0;
    EditText regKeyText;
    CheckBox eulaAcceptedCheck;
    CheckBox licenseCountCheck;
    TextView statusLabel;
    TextView deviceIdLabel;
    TextView programNameLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_registration_window_activity);
        regKeyText = (EditText) findViewById(R.id.license_key_text);
        eulaAcceptedCheck = (CheckBox) findViewById(R.id.confirm_eula_check);
        licenseCountCheck = (CheckBox) findViewById(R.id.confirm_license_count_check);
        statusLabel = (TextView) findViewById(R.id.status_label);
        deviceIdLabel = (TextView) findViewById(R.id.device_id_label);
        // The same CollectData value is what copy() puts on the clipboard and what the device-ID
        // hint in enterKey reports.
        deviceIdLabel.setText("Device ID:  " + new CollectData(this).GetComputer());

        programNameLabel = (TextView) findViewById(R.id.program_name_label);
        programNameLabel.setText(Programs.getProgramDisplayString() + " - "+ Engine.getVersion());

        parseRegData();
    }


    //*************************************************************************
    public void enterKey(View view)
    {

        // Both confirmation boxes must be ticked before the key is checked at all.
        if (eulaAcceptedCheck.isChecked() && licenseCountCheck.isChecked())
        {
            try
            {
                // Trimmed so a pasted key with stray spaces is still compared correctly.
                String keyEntered = regKeyText.getText().toString().trim();

                Registration reg = new Registration();
                if (reg.isThisKeyEnteredByUserValid(Programs.getProgram(), keyEntered))
                {
                    // On a valid key, the key and both confirmation flags are stored first, then
                    // all schedules are set up and the registration is reported through reg.info.
                    reg.setRegistrationKey(keyEntered);
                    reg.setCONFIRMED_NUMBER_LICENSES(true);
                    reg.setEULA_ACCEPTED_IN_REGISTER_WINDOW(true);
                    // schedule all files now that the key is activated
                    new Schedule(this).scheduleAll();

                    Toast.makeText(this, "Congratulations.  Software is unlocked. ", Toast.LENGTH_LONG).show();
                    reg.info(RegisterToWebsite.REGISTER, this);
                }
                else
                {
                    statusLabel.setText("Invalid license key entered.");
                    Toast.makeText(this, "Invalid license key entered.", Toast.LENGTH_LONG).show();
                    // An invalid entry clears the stored key.
                    reg.setRegistrationKey("");
                    // Incremented before the test, so the third failure requests finish(); the
                    // hint checks below still run for that attempt.
                    if (++failedAttempts > 2) {
                        Toast.makeText(getApplicationContext(), "Failed to unlock software 3 times. " +
                                "Window will now close.", Toast.LENGTH_LONG).show();
                        finish();
                    }
                    // Hints compare which of the program, edition and current-version codes appear
                    // in the key; e.g. program and edition present but version absent gives the
                    // version hint. Only the first matching branch shows, and the last one covers
                    // a present program code whose key does not satisfy this device ID.
                    if (keyEntered.indexOf(reg.getProgramCode(Programs.getProgram())) > -1 && keyEntered.indexOf(reg.getEditionCode()) > -1 && keyEntered.indexOf(reg.getCurrentVersionCode()) == -1) {
                        Toast.makeText(this, "Please make sure the key entered is for the current version of this product", Toast.LENGTH_LONG).show();
                    } else if (keyEntered.indexOf(reg.getProgramCode(Programs.getProgram())) == -1 && keyEntered.indexOf(reg.getEditionCode()) > -1 && keyEntered.indexOf(reg.getCurrentVersionCode()) > -1) {
                        Toast.makeText(this, "Please make sure the key entered is for the correct Product (automize or jasftp etc..)", Toast.LENGTH_LONG).show();
                    }  else if (keyEntered.indexOf(reg.getProgramCode(Programs.getProgram())) > -1 && keyEntered.indexOf(reg.getEditionCode()) == -1 && keyEntered.indexOf(reg.getCurrentVersionCode()) > -1) {
                        Toast.makeText(this, "Please make sure you are using the correct edition. "+Paths.line+"Set Correct Edition using File menu / Set Edition", Toast.LENGTH_LONG).show();
                    } else if(keyEntered.indexOf(reg.getProgramCode(Programs.getProgram())) > -1 && !reg.satisfiesComputerName(keyEntered)) {
                        String name = new CollectData(this).GetComputer();
                        Toast.makeText(this, "Device ID used to generate key does not match this device ID: " + name + Paths.line + "Please generate another key using correct computer name: " + name, Toast.LENGTH_LONG).show();
                    }
                }
            } catch (Exception e) {
                // Any exception from the registration checks is only logged; the user sees no
                // message.
                Log.debug(e);
            }
        } else {
            Toast.makeText(this, "License agreement and Licence count need to be agreed to", Toast.LENGTH_LONG).show();
        }

    }


    public void parseRegData()
    {

        try
        {
            // Default date format for the trial end date.
            java.text.DateFormat df = java.text.DateFormat.getDateInstance();
            Registration reg = new Registration();
            // Three states, checked in order: a valid stored key, an expired trial (runPermit
            // false), and otherwise a running trial with its end date.
            if (reg.isTheStoredRegistrationKeyValid())
            {
                String key = reg.getStoredRegistrationKey();
                regKeyText.setText(key);
                eulaAcceptedCheck.setChecked(reg.getEULA_ACCEPTED_IN_REGISTER_WINDOW());
                licenseCountCheck.setChecked(reg.getCONFIRMED_NUMBER_LICENSES());
                statusLabel.setText("Licensed to: " + reg.getLicensee(key) + " , Order ID = " + getOrderId(reg, key));
            }
            else if (!reg.runPermit())
            {
                statusLabel.setText("Trial period has expired.  Please purchase a license and enter a license key");
            }
            else
            {
                statusLabel.setText("Trial period expires on: " + df.format(new Registration().getExpireDate()));

            }
        }
        catch (Exception e)
        {
            Log.debug(e);
        }
    }


    /**
     * Returns the first two dash-separated parts of the key, e.g. "AB12-CD34" for "AB12-CD34-...",
     * or "" when they cannot be taken.
     */
    public String getOrderId(Registration reg, String key)
    {
        String errmsg = "";
        try
        {
            // Keys shorter than 23 characters make substring throw, and a key with no dash has no
            // tokens[1]; the catch turns both into an empty result.
            String orderID = key.substring(0, 23);
            if (orderID.length() > 0)
            {
                String patternStr = "[0-9A-Z]{1,}";

                Pattern pattern = Pattern.compile(patternStr);
                // Matched against the whole key, so any uppercase letter or digit anywhere in it
                // is enough.
                Matcher matcher = pattern.matcher(key);
                boolean matchFound = matcher.find();
                if (matchFound)
                {
                    // Re-checks the stored key, not the key parameter.
                    if (reg.isTheStoredRegistrationKeyValid())
                    {
                        String tokens[] = key.split("-");
                        String orderid = tokens[0] + "-" + tokens[1];
                        errmsg = orderid;
                    }
                }
            }
        }
        catch (RuntimeException e)
        {
        }

        return errmsg;
    }


    public void purchase(View view)
    {
        // Opens the vendor's web page in a browser through an ACTION_VIEW intent.
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.software-vendor.example"));
        startActivity(browserIntent);
    }

    public void copy(View view)
    {
        String deviceID = new CollectData(this).GetComputer();
        // Puts the device ID on the clipboard as plain text labelled "Device ID".
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Device ID", deviceID);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(this, "Device ID copied to clipboard.  The license key depends on Device ID", Toast.LENGTH_LONG).show();
    }


    //*************************************************************************
    public void viewEula(View view)
    {
        // The OK listener is empty because AlertDialog buttons dismiss the dialog on their own;
        // the title carries the program name.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle(Programs.getProgram() + " End User License Agreement");

        // set dialog message

        alertDialogBuilder
            .setMessage(getLicenseText(R.raw.license))
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                }
            });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();

    }

    //*************************************************************************
    public void licenseCount(View view)
    {
        // The same one-button dialog as viewEula, showing the license_count raw resource.
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

        // set title
        alertDialogBuilder.setTitle("Determine License Count");

        // set dialog message

        alertDialogBuilder
                .setMessage(getLicenseText(R.raw.license_count))
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

        // create alert dialog
        AlertDialog alertDialog = alertDialogBuilder.create();

        // show it
        alertDialog.show();
    }

    //*************************************************************************
    private String getLicenseText(int id)
    {
        // Reads the raw resource line by line and ends each line with '\n'; on any failure the
        // message is toasted (duration 0 is Toast.LENGTH_SHORT), and whatever was read so far,
        // possibly nothing, is returned.
        StringBuffer text = new StringBuffer();
        try
        {
            InputStream is = getResources().openRawResource(id);
            InputStreamReader inputStreamReader = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(inputStreamReader);

            String line;
            try
            {
                while ((line = br.readLine()) != null)
                {
                    text.append(line);
                    text.append('\n');
                }
            } catch (IOException e)
            {
                Toast.makeText(this, e.getMessage(), 0).show();
            }
        } catch (Exception e)
        {
            Toast.makeText(this, e.getMessage(), 0).show();
        }
        String eulaText = text.toString();
        return eulaText;
    }

}
