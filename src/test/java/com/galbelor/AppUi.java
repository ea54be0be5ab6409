package com.galbelor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.galbelor.engine.core.WriteData;
import com.galbelor.gui.core.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;

/** Test helper: drives the app's screens the way a user does, from the launcher on. */
public final class AppUi {
    private AppUi() {
    }

    /** Starts the app as the launcher icon does. */
    public static MainActivity launch() {
        TestEngine.freeEnginePort();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Checks that the last screen started from {@code from} is {@code cls} and opens it. */
    public static <T extends Activity> T follow(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started from " + from, intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return screen;
    }

    /** Clicks the view showing {@code text} (a button or row title) under {@code root}. */
    public static void click(View root, String text) {
        View view = find(root, text);
        assertNotNull("no view showing " + text, view);
        view.performClick();
        idle();
    }

    public static View find(View root, String text) {
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The list row whose title is {@code title}, laid out on screen. */
    public static View row(ListView list, String title) {
        for (int i = 0; i < list.getCount(); i++) {
            if (((File) list.getItemAtPosition(i)).getName().equals(title)) {
                list.setSelection(i);
                list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
                list.layout(0, 0, 480, 800);
                return list.getChildAt(i - list.getFirstVisiblePosition());
            }
        }
        return null;
    }

    /** Opens the row's options and picks {@code item}. */
    public static void menu(ListView list, String title, String item) {
        View row = row(list, title);
        assertNotNull("no row " + title, row);
        row.findViewById(R.id.row_options_imageview).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu items = popup.getMenu();
        for (int i = 0; i < items.size(); i++) {
            MenuItem menuItem = items.getItem(i);
            if (menuItem.getTitle().toString().equals(item)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menuItem);
                idle();
                return;
            }
        }
        throw new AssertionError("no item " + item + " for " + title);
    }

    /** Picks item {@code item} of submenu {@code submenu} of the launcher's options menu. */
    public static void mainMenu(MainActivity main, int submenu, int item) {
        Menu menu = ((Toolbar) main.findViewById(R.id.core_main_toolbar)).getMenu().getItem(submenu).getSubMenu();
        ((MenuBuilder) menu).performItemAction(menu.getItem(item), 0);
        idle();
    }

    /** Types {@code text} (if not null) into the latest dialog and presses its OK button. */
    public static void answer(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (text != null) {
            ((EditText) first(dialog.getWindow().getDecorView(), EditText.class)).setText(text);
        }
        dialog.findViewById(android.R.id.button1).performClick();
        idle();
    }

    private static View first(View root, Class<?> type) {
        if (type.isInstance(root)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = first(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Writes a task file the way the task editors save one. */
    public static File task(String folder, String title, String type, String parameter1) {
        File file = new File(folder, title);
        WriteData.writeTaskData(file.getPath(), TestTaskFiles.taskData(type, title, parameter1));
        return file;
    }

    /** Waits up to 20 s for {@code done}. */
    public static void await(String what, java.util.concurrent.Callable<Boolean> done) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    /** Deletes what an earlier run of the tests left under {@code folder} with names starting {@code prefix}. */
    public static void clean(String folder, String prefix) {
        File[] files = new File(folder).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    clean(f.getPath(), prefix);
                }
                if (f.getName().startsWith(prefix)) {
                    clean(f.getPath(), "");
                    f.delete();
                }
            }
        }
    }
}
