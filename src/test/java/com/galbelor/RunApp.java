package com.galbelor;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * "Starts the app" under Robolectric for a person to look at: launches the activity named by
 * -Dapp.activity (default: the manifest's launcher activity) with the string extras of
 * -Dapp.extras ("key=value,key=value"), prints its view tree and writes target/screenshots/app.png.
 * Not part of the normal suite (excluded in the pom); see the README for the command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunApp {

    @Test
    public void launch() throws Exception {
        String name = System.getProperty("app.activity", "");
        Intent intent;
        if (name.isEmpty()) {
            String pkg = RuntimeEnvironment.getApplication().getPackageName();
            intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
            if (intent == null) {
                throw new IllegalStateException("no launcher activity in the manifest of " + pkg);
            }
        } else {
            intent = new Intent().setComponent(
                    new ComponentName(RuntimeEnvironment.getApplication(), name));
        }
        for (String pair : System.getProperty("app.extras", "").split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                intent.putExtra(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        TestEngine.freeEnginePort();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls =
                (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idle();

        File png = Screens.writePng(Screens.capture(activity), "app.png");
        System.out.println("=== " + cls.getName() + " (title \"" + activity.getTitle() + "\") ===");
        System.out.print(Screens.describe(activity.getWindow().getDecorView()));
        System.out.println("=== screenshot: " + png.getAbsolutePath() + " ===");
    }
}
