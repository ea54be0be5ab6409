/*
 * Builds the Settings, Logs and Variables submenus on a given options menu and routes clicks on
 * their nine items. The constructor creates each item, keeps it in a final field and registers
 * this object as its listener. onMenuItemClick then finds the clicked item by reference against
 * those fields. It either starts an activity or opens a help topic through HelpFile, using the
 * stored context for both.
 */
package com.galbelor.gui.core;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.galbelor.gui.mods.email.EmailNotify;
import com.galbelor.gui.mods.email.EmailProfiles;
import com.galbelor.gui.mods.ftp.commons.FtpLog;
import com.galbelor.gui.mods.log.LogfileDialog;
import com.galbelor.gui.mods.var.VariablesSyntax;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.WifiSettings;

public class MainMenu implements MenuItem.OnMenuItemClickListener {
    /**
     * Used for every launch in onMenuItemClick, so it must be a context able to start activities
     * for as long as the menu is shown.
     */
    private Context context;
    /**
     * Items are kept so that clicks can be matched by object identity rather than by title text.
     */
    private final MenuItem settingsEmailProfiles;
    private final MenuItem settingsEmailNotification;
    private final MenuItem settingsWifi;
    private final MenuItem variables;
    private final MenuItem variablesSyntax;
    private final MenuItem taskVariables;
    private final MenuItem systemVariables;
    private final MenuItem logPreferences;
    private final MenuItem logFtp;

    public MainMenu(Menu menu, Context con) {
        context = con;
        //Create main menus
        Menu settingsMenu = menu.addSubMenu("Settings");
        // Submenus appear in the order they are added: Settings, Logs, Variables.
        Menu logsMenu = menu.addSubMenu("Logs");
        Menu variablesMenu = menu.addSubMenu("Variables");

        //Create items
        settingsEmailProfiles = settingsMenu.add("Email server profiles");
        settingsEmailNotification = settingsMenu.add("Email notification");
        settingsWifi = settingsMenu.add("WIFI");
        variables = variablesMenu.add("Variable Information");
        variablesSyntax = variablesMenu.add("Variable Syntax Check");
        taskVariables = variablesMenu.add("Task Variables");
        systemVariables = variablesMenu.add("System Variables");
        logPreferences = logsMenu.add("Log settings");
        logFtp = logsMenu.add("Ftp Log");

        //Set listeners for items
        settingsEmailProfiles.setOnMenuItemClickListener(this);
        settingsEmailNotification.setOnMenuItemClickListener(this);
        settingsWifi.setOnMenuItemClickListener(this);
        variables.setOnMenuItemClickListener(this);
        variablesSyntax.setOnMenuItemClickListener(this);
        taskVariables.setOnMenuItemClickListener(this);
        systemVariables.setOnMenuItemClickListener(this);
        logPreferences.setOnMenuItemClickListener(this);
        logFtp.setOnMenuItemClickListener(this);
    }

    /**
     * Items not created by this constructor match no branch and fall through without any action.
     */
    public boolean onMenuItemClick(MenuItem menuItem) {
        if (menuItem == settingsEmailProfiles) {
            Intent intent = new Intent(context, EmailProfiles.class);
            context.startActivity(intent);

        } else if (menuItem == settingsEmailNotification) {
            Intent intent = new Intent(context, EmailNotify.class);
            context.startActivity(intent);

        } else if (menuItem == settingsWifi) {
            Intent intent = new Intent(context, WifiSettings.class);
            context.startActivity(intent);

        } else if (menuItem == variables) {
            // HelpFile is built only for its constructor's effect, and the instance is dropped at
            // once. Each topic key is passed through as written.
            new HelpFile("variables", context);

        } else if (menuItem == systemVariables) {
            new HelpFile("Automize.variablesSystem", context);

        } else if (menuItem == variablesSyntax) {
            Intent intent = new Intent(context, VariablesSyntax.class);
            context.startActivity(intent);

        } else if (menuItem == taskVariables) {
            new HelpFile("Automize.variablesTaskList", context);

        } else if (menuItem == logPreferences) {
            Intent intent = new Intent(context, LogfileDialog.class);
            context.startActivity(intent);

        } else if (menuItem == logFtp) {
            Intent intent = new Intent(context, FtpLog.class);
            context.startActivity(intent);
        }
        // Returning false, even after handling an item, leaves the click unconsumed, so Android
        // goes on with its normal menu-item processing, such as calling the activity's
        // onOptionsItemSelected.
        return false;
    }
}
