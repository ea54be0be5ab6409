/*
 * Shows the session log file in a scrolling text view, with buttons and a long-press menu to
 * reload it, delete it, copy its text to the clipboard or change the text size. refresh reads the
 * whole file and scrolls to its end, and clear deletes the file and then refreshes. logArea and
 * scrollView are static, so every instance uses the views inflated most recently. refresh and copy
 * must not run before onCreateView has set them.
 */
package com.galbelor.gui.mods.sftp.maverick;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.galbelor.R;
import com.galbelor.engine.core.Paths;
import com.galbelor.engine.utils.Log;

import java.io.BufferedReader;
import java.io.FileReader;

// -------------------------------------------------------------------------------------------------------------------------
public class SFtpMaverickBrowserLogPaneFragment extends Fragment {
    // -------------------------------------------------------------------------------------------------------------------------
    final int MENU_REFRESH = Menu.FIRST;
    /**
     * Menu ids follow on from Menu.FIRST, and onContextItemSelected switches on them.
     */
    final int MENU_CLEAR = Menu.FIRST + 1;
    final int MENU_SIZE_18 = Menu.FIRST + 2;
    final int MENU_SIZE_22 = Menu.FIRST + 3;
    final int MENU_SIZE_26 = Menu.FIRST + 4;
    final int MENU_SIZE_30 = Menu.FIRST + 5;
    /**
     * Set only by newInstance and used here only to reach the CLIPBOARD_SERVICE constant.
     */
    private static Activity parentActivity;
    /**
     * Static, so each new view that is inflated replaces the one every instance writes to.
     */
    private static TextView logArea = null;
    private static ScrollView scrollView;
    private OnFragmentInteractionListener mListener;

    //--------------------------------------------------------------------------------------------------------------------------
    public static SFtpMaverickBrowserLogPaneFragment newInstance(AppCompatActivity activity) {
        parentActivity = activity;
        return new SFtpMaverickBrowserLogPaneFragment();
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public SFtpMaverickBrowserLogPaneFragment() {
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mods_sftp_maverick_browser_log_pane_fragment, container, false);

        logArea = view.findViewById(R.id.log_view);
        // A long press on the log text opens the context menu built in onCreateContextMenu.
        registerForContextMenu(logArea);
        scrollView = view.findViewById(R.id.log_scroll_view);
        // Keeps the scrollbar visible, so the position within a long log always shows.
        scrollView.setScrollbarFadingEnabled(false);
        // The file is loaded as soon as the view exists.
        refresh();

        //-------------------------------------------- handle the refresh button
        ImageView refreshLogButton = view.findViewById(R.id.refresh_log_button);
        refreshLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refresh();
            }
        });

        //-------------------------------------------- handle the clear button
        ImageView clearLogButton = view.findViewById(R.id.clear_log_button);
        clearLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clear();
            }
        });

        //-------------------------------------------- handle the copy button
        ImageView copyLogButton = view.findViewById(R.id.copy_log_button);
        copyLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                copy();
            }
        });
        return view;
    }

    //------------------------------------------------------------------------------------------------------------------------
    public void clear() {
        // The view reloads only if the delete succeeded; it then reads a missing file, and the
        // caught exception leaves the area empty.
        Boolean success = SFtpMaverickBrowser.sessionLog.delete();
        if (success)
            refresh();
    }

    //------------------------------------------------------------------------------------------------------------------------
    public void copy() {
        String text = logArea.getText().toString();
        // The clip carries the label "Ftp Log" and the text as shown, not a fresh read of the
        // file.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(parentActivity.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Ftp Log", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), "Log copied to clipboard", Toast.LENGTH_SHORT).show();
    }

    // -------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The hosting activity must implement this fragment's listener, or attaching fails
            // with a ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    //--------------------------------------------------------------------------------------------------------------------------
    public void refresh() {
        // Clearing first means a failed read leaves an empty area rather than stale text.
        logArea.setText("");
        // try-with-resources closes the reader even when reading fails.
        try (BufferedReader r = new BufferedReader(new FileReader(SFtpMaverickBrowser.sessionLog.getAbsolutePath()))) {
            StringBuilder fileText = new StringBuilder();
            String line;
            // Lines are joined again with Paths.line, so the file's own line endings are replaced
            // and a separator follows the last line too.
            String lineSep = Paths.line;
            while ((line = r.readLine()) != null) {
                fileText.append(line);
                fileText.append(lineSep);
            }
            logArea.setText(fileText.toString());
            // Scrolls to the bottom so the end of the file is in view after loading. Posted so the
            // new text is laid out first.
            scrollView.post(new Runnable() {
                public void run() {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                }
            });
        } catch (Exception exception) {
            Log.debug(exception);
        }
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Every item uses Menu.NONE for group and order, so they appear in the order they are
        // added.
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh");
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "Clear");
        menu.add(Menu.NONE, MENU_SIZE_18, Menu.NONE, "Text Size 18");
        menu.add(Menu.NONE, MENU_SIZE_22, Menu.NONE, "Text Size 22");
        menu.add(Menu.NONE, MENU_SIZE_26, Menu.NONE, "Text Size 26");
        menu.add(Menu.NONE, MENU_SIZE_30, Menu.NONE, "Text Size 30");
    }

    //--------------------------------------------------------------------------------------------------------------------------
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_REFRESH:
                refresh();
                break;
            case MENU_CLEAR:
                clear();
                break;
            case MENU_SIZE_18:
                // setTextSize with a plain number uses scaled pixels, so the size follows the
                // user's font scale setting.
                logArea.setTextSize(18);
                break;
            case MENU_SIZE_22:
                logArea.setTextSize(22);
                break;
            case MENU_SIZE_26:
                logArea.setTextSize(26);
                break;
            case MENU_SIZE_30:
                logArea.setTextSize(30);
                break;
        }
        // Gives the superclass's result rather than true, even for the items handled above.
        return super.onContextItemSelected(item);
    }

    // -------------------------------------------------------------------------------------------------------------------------
    public interface OnFragmentInteractionListener {

        String onFragmentInteraction(String message);
    }

    //--------------------------------------------------------------------------------------------------------------------------
}
