/*
 * Checks that Messages, once initialised, maps each key in res/raw/messages.properties to a label
 * and back again. It also checks that every public field of TaskTypes names a key with a label.
 */
package com.galbelor.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.galbelor.R;
import com.galbelor.engine.core.TaskTypes;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MessagesTest {

    /** Labels come from res/raw/messages.properties, and each label leads back to its own key. */
    @Test
    public void labelsLoadAndMapBackToTheirKeys() throws Exception {
        // getString and getKey only work after init.
        Messages.init(RuntimeEnvironment.getApplication());
        Properties props = new Properties();
        try (InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.messages)) {
            props.load(in);
        }
        // The label-to-key map catches two keys sharing one label, which would make getKey
        // ambiguous.
        Map<String, String> keyOfLabel = new HashMap<>();
        for (String key : props.stringPropertyNames()) {
            String label = Messages.getString(key);
            assertFalse("empty label for " + key, label.trim().isEmpty());
            String other = keyOfLabel.put(label, key);
            assertTrue("label '" + label + "' of " + key + " is also the label of " + other, other == null);
            assertEquals(key, Messages.getKey(label));
        }
        // An unknown key yields an empty string, and an unknown label comes back unchanged.
        assertEquals("", Messages.getString("No.such.key"));
        assertEquals("not a label", Messages.getKey("not a label"));
    }

    /** Every task type is stored in task files as its key and shown through Messages. */
    @Test
    public void everyTaskTypeHasALabel() throws Exception {
        Messages.init(RuntimeEnvironment.getApplication());
        // Each public field is read as a static String, so a non-String field fails the cast.
        for (Field f : TaskTypes.class.getFields()) {
            String key = (String) f.get(null);
            assertFalse("no label for " + key, Messages.getString(key).isEmpty());
        }
    }
}
