/*
 * Shows the JSON loop layout only; it reads no task path and saves no settings.
 */
package com.galbelor.gui.mods.json;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.galbelor.R;

public class JsonLoop extends AppCompatActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mods_json_loop_activity);
	}
}
