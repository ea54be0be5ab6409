package com.galbelor.gui.core;

import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.galbelor.engine.Engine;
import com.galbelor.engine.Messages;
import com.galbelor.engine.core.Programs;
import com.galbelor.engine.utils.Data;
import com.galbelor.engine.utils.Log;
import com.galbelor.engine.utils.Registration;
import com.galbelor.gui.utils.AcceptEULA;
import com.galbelor.gui.utils.RegistrationWindow;

public class Initialize {

    /**
     * Startup sequence for the main screen; the order of these steps matters.
     */
    public void init(final AppCompatActivity activity, String program) {
        // The toolbar is built first, before any dialog or activity below can be launched over
        // this screen.
        new MainToolbar(activity);
        Messages.init(activity);
        Programs.setProgram(program);

        //Check EULA acceptance if this is a different version of app
        Registration reg = new Registration();
        // Compares the version stored at EULA acceptance with the running version, so each new
        // version asks for acceptance again.
        if (!reg.getEULA_ACCEPTED_ON_FIRST_USE().equals(Engine.getVersion())) {
            new AcceptEULA(activity);
        }

        //Get engine port
        Engine.getEnginePort();

        //Start logging
        Log.initialize();

        //Set default application locale
        Engine.resetApplicationLocale();

        //Set default application time zone
        Engine.resetApplicationTimeZone();

        // Written only after Log.initialize() has run.
        Log.log(Log.act, "User interface opened");

        //run engine
        Engine engine = new Engine();
        engine.run(activity);

        //Refresh data
        new Data().data(activity);

        Engine.checkEOLandEOV();

        //If runPermit is false then launch RegistrationWindow
        //else check if program is registered
        if (!reg.runPermit()) {
            // When running is not permitted, only the registration screen is shown; the trial
            // notice is skipped.
            Intent intent = new Intent(activity, RegistrationWindow.class);
            activity.startActivity(intent);
        } else if (!reg.isRegistered()) {
            Toast.makeText(activity, "Trial period is ending on: " + reg.getExpireDate().toString(), Toast.LENGTH_LONG).show();
        }
    }
}
