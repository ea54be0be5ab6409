package com.galbelor.gui.utils;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;

/**
 * Shows the text of the file named in the "filepath" extra, read-only. A missing or unreadable
 * file leaves the view empty.
 */
public class TextViewer extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.utils_text_viewer_activity);
        File file = new File(getIntent().getStringExtra("filepath"));
        setTitle(file.getName());
        TextView textView = (TextView) findViewById(R.id.text_viewer_textview);
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder fileText = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                fileText.append(line);
                fileText.append(Paths.line);
            }
            textView.setText(fileText.toString());
        } catch (Exception e) {
            // missing or unreadable file: nothing to show
        }
    }
}
