package com.galbelor.gui.mods.ftp.commons;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Test helper: the taps a person makes on popups, dialogs and spinners, and waits on background work. */
public final class UiSteps {
    private UiSteps() {
    }

    /** Runs the main looper until the condition holds (background AsyncTask work included), at most 20 s. */
    public static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /** Picks the item with this title in the popup menu shown last. */
    public static void choosePopupItem(String title) {
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no popup item " + title);
    }

    /** Types the text (when not null) into the text field of the dialog shown last and presses its positive button. */
    public static void answerDialog(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (text != null) {
            ((EditText) shadowOf(dialog).getView()).setText(text);
        }
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** View of the tab fragment of this type inside the profile detail fragment held in the container. */
    public static View tab(FragmentActivity activity, int detailContainer, Class<? extends Fragment> type) {
        Fragment detail = activity.getSupportFragmentManager().findFragmentById(detailContainer);
        for (Fragment fragment : detail.getChildFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    /** Texts of the spinner's items. */
    public static List<String> items(Spinner spinner) {
        List<String> items = new ArrayList<String>();
        for (int i = 0; i < spinner.getCount(); i++) {
            items.add(spinner.getItemAtPosition(i).toString());
        }
        return items;
    }

    /** Selects the spinner item with this text. */
    public static void select(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (spinner.getItemAtPosition(i).toString().equals(item)) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError("no spinner item " + item);
    }
}
