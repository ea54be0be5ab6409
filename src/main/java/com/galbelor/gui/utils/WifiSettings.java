/*
 * Shows one checkbox that mirrors and edits the wifi-only setting kept by AndroidWifi: onCreate
 * loads the stored value into the box, then every toggle writes the new state back through
 * setUseWifiOnly.
 */
package com.galbelor.gui.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galbelor.R;
import com.galbelor.engine.utils.AndroidWifi;

public class WifiSettings extends AppCompatActivity
{
	AndroidWifi wifi;
	CheckBox useWifiCheck;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_wifi_settings_activity);
        
        wifi = new AndroidWifi(this);
        useWifiCheck = (CheckBox) findViewById(R.id.wifi_check);
        // The box is set before the listener is attached, so loading the stored value does not
        // trigger a write back.
        useWifiCheck.setChecked(wifi.useWifiOnly());
        useWifiCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				wifi.setUseWifiOnly(isChecked);				
			}
        });
    }	
}
