/*
 * Activity whose only work is showing the notification settings layout as its content view.
 */
package com.galbelor.gui.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galbelor.R;

public class NotificationSettings extends AppCompatActivity
{

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_notification_settings_activity);
    }

}
