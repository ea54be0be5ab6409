/*
 * An Android screen that resolves a variable expression typed by the user and shows its value.
 * onCreate sets up the autocomplete entry field and the result view, and test passes the entered
 * text to GetVariables.getValue. A null result is replaced by an error message, and an empty entry
 * only raises a toast.
 */
package com.galbelor.gui.mods.var;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.mods.var.GetVariables;
import com.galbelor.gui.utils.CommonWidgets;
import com.galbelor.gui.utils.HelpFile;

/**
 * Tests the variable syntax and shows the resulting variable value
 */
public class VariablesSyntax extends AppCompatActivity {
        TextView valueText;
        AutoCompleteTextView variableText;
        
        /** Called when the activity is first created. */
        @Override
        protected void onCreate(Bundle savedInstanceState) {
                super.onCreate(savedInstanceState);
                setContentView(R.layout.mods_var_variables_syntax_activity);
                setTitle("Variable Syntax Test");

                /** Get all views */
                CommonWidgets cw = new CommonWidgets();
                // The entry field comes from CommonWidgets, which supplies the variable
                // suggestions used for autocomplete.
                variableText = cw.getVariableListSpinner(this, this);
                valueText = (TextView)findViewById(R.id.variable_value_textview);
        }
        /**
         * Resolves the entered variable and displays its value
         * @param view
         */
        public void test(View view) {
                String variable = variableText.getText().toString();
                if(variable.length() == 0) {
                        Toast.makeText(this, "Please enter variable to test", Toast.LENGTH_LONG).show();
                } else {
                        String variableValue = GetVariables.getValue(variable);
                        // A null result means the expression could not be resolved, so a syntax
                        // hint is shown instead of an empty value.
                        if(variableValue == null) {
                                variableValue = "Failed to get variable value.. Please check your syntax";
                        }
                        valueText.setText(variableValue);
                }
        }
        /**
         * Displays the help for this page
         * @param view
         */
        public void help(View view) {
                // Shows the general variables help, not the help for a single task type.
                new HelpFile("TaskTypes.VARIABLES", this);
        }
}
