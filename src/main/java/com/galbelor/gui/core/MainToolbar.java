/*
 * Installs the layout's main toolbar as the activity's support action bar and wires seven image
 * buttons inside it. Each button's listener builds an Intent when clicked and starts it from the
 * same activity: registration, the two log viewers, help, an external demo page, the task type
 * list and the task sequence editor. The activity's content view must already contain
 * core_main_toolbar, since every lookup here runs in the constructor.
 */
package com.galbelor.gui.core;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageView;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;
import com.galbelor.gui.mods.log.LogViewer;
import com.galbelor.gui.mods.tasksequence.TaskSequence;
import com.galbelor.gui.utils.HelpFile;
import com.galbelor.gui.utils.RegistrationWindow;

public class MainToolbar {
    /**
     * Kept only so that callers can reach the toolbar through getMainToolbar after construction.
     */
    private Toolbar toolbar;

    public MainToolbar(final AppCompatActivity activity) {
        toolbar = (Toolbar) activity.findViewById(R.id.core_main_toolbar);
        activity.setSupportActionBar(toolbar);

        // Opens the overflow menu popup as soon as the toolbar is set up.
        toolbar.showOverflowMenu();

        // Buttons are looked up inside the toolbar, so each ID must belong to the toolbar's
        // layout; a missing one yields null, and setOnClickListener then throws
        // NullPointerException.
        ImageView licenseButton = (ImageView) toolbar.findViewById(R.id.license_button);
        licenseButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, RegistrationWindow.class);
                activity.startActivity(intent);
            }
        });

        ImageView logActButton = (ImageView) toolbar.findViewById(R.id.log_act_button);
        logActButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, LogViewer.class);
                // The log file path is read at click time, not here, so it uses whatever Log.act
                // refers to when clicked, even though Initialize builds this toolbar before
                // calling Log.initialize.
                intent.putExtra("filepath", Log.act.getAbsolutePath());
                activity.startActivity(intent);
            }
        });

        ImageView logDebugButton = (ImageView) toolbar.findViewById(R.id.log_debug_button);
        logDebugButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, LogViewer.class);
                intent.putExtra("filepath", Log.debug.getAbsolutePath());
                activity.startActivity(intent);
            }
        });

        ImageView helpButton = (ImageView) toolbar.findViewById(R.id.help_button);
        helpButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                new HelpFile("Automize", activity);
            }
        });

        ImageView demoButton = (ImageView) toolbar.findViewById(R.id.demo_button);
        demoButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // ACTION_VIEW hands the page to whatever app handles web links; if none is
                // installed, startActivity throws ActivityNotFoundException.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/demo/index.html"));
                activity.startActivity(browserIntent);
            }
        });

        ImageView newTaskButton = (ImageView) toolbar.findViewById(R.id.new_task_button);
        newTaskButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, TaskTypeList.class);
                // Both task buttons pass the tasks folder under "path", the same key that EditTask
                // uses for a single task file.
                intent.putExtra("path", Paths.TASKS_FOLDER);
                activity.startActivity(intent);
            }
        });

        ImageView taskSequenceButton = (ImageView) toolbar.findViewById(R.id.task_sequence_button);
        taskSequenceButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Intent intent = new Intent(activity, TaskSequence.class);
                intent.putExtra("path", Paths.TASKS_FOLDER);
                activity.startActivity(intent);
            }
        });
    }

    public Toolbar getMainToolbar() {
        return toolbar;
    }
}
