/*
 * Sets one dynamic variable, then checks it on two screens that both read it: the syntax check
 * first answers an empty entry with a toast and then shows the variable's value, and the variables
 * list shows the name wrapped in $%…%$ and copies that text to the clipboard when its row is
 * tapped.
 */
package com.galbelor.gui.mods.var;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galbelor.R;
import com.galbelor.engine.Messages;
import com.galbelor.engine.mods.var.VariableUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The main menu's Variable Syntax Check, and the variables list the editors' variables button opens. */
@RunWith(RobolectricTestRunner.class)
public class VariablesScreensTest {

    @Test
    public void syntaxCheckShowsAValueAndTheListCopiesAName() {
        // Initialised before any activity is built, so the screens below start with Messages
        // ready.
        Messages.init(RuntimeEnvironment.getApplication());
        // Set before either activity is created, so both screens can see it; "hello" is the value
        // the check must show.
        VariableUtilities.setDynamicVariable("VarScreensSource::Greeting", "hello");

        VariablesSyntax syntax = Robolectric.buildActivity(VariablesSyntax.class).setup().get();
        EditText variable = syntax.findViewById(R.id.variable_list_text);
        // The text field is still empty here, so test() gives the prompt toast instead of a value;
        // null is passed as the view.
        syntax.test(null);
        assertEquals("Please enter variable to test", ShadowToast.getTextOfLatestToast());
        variable.setText("VarScreensSource::Greeting");
        syntax.test(null);
        assertEquals("hello", ((TextView) syntax.findViewById(R.id.variable_value_textview)).getText().toString());

        VariablesHelp help = Robolectric.buildActivity(VariablesHelp.class).setup().get();
        ListView list = help.findViewById(R.id.variables_help_listview);
        // -1 means not found; if the entry appeared twice, the loop would keep the later row.
        int position = -1;
        for (int i = 0; i < list.getCount(); i++) {
            if (list.getItemAtPosition(i).equals("$%VarScreensSource::Greeting%$")) {
                position = i;
            }
        }
        assertTrue("task variable listed", position >= 0);
        // Both the position and the id are the row index; the tap should put that row's text on
        // the clipboard.
        list.performItemClick(null, position, position);
        ClipboardManager clipboard = (ClipboardManager) help.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("$%VarScreensSource::Greeting%$", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}
