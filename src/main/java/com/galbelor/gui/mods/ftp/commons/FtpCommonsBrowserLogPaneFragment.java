/*
 * Shows the session log file FtpCommonsBrowser.sessionLog in a scrolling TextView and lets the
 * user reload it, delete it, copy the shown text to the clipboard or change the text size.
 * refresh() is the only reader: it empties the view, reads the file line by line and scrolls to
 * the bottom, while clear() deletes the file and then calls refresh(). The three buttons and a
 * long-press context menu lead to the same methods. logArea, scrollView and parentActivity are
 * static, so every instance shares them and they point at the views of the most recently created
 * one.
 */
package com.galbelor.gui.mods.ftp.commons;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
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

// ##################################################################################################
public class FtpCommonsBrowserLogPaneFragment extends Fragment {


    //##################################################################################################
    //# Variables
    //##################################################################################################
    private OnFragmentInteractionListener mListener;
    private static Activity parentActivity;
    private static ScrollView scrollView;
    private static TextView logArea;

    /**
     * Item ids for the context menu, added in onCreateContextMenu() and matched in
     * onContextItemSelected().
     */
    final int MENU_REFRESH   = 1;
    final int MENU_CLEAR     = 2;
    final int MENU_SIZE_18   = 3;
    final int MENU_SIZE_22   = 4;
    final int MENU_SIZE_26   = 5;
    final int MENU_SIZE_30   = 6;

    //##################################################################################################
    //# newInstance()
    //##################################################################################################
    public static FtpCommonsBrowserLogPaneFragment newInstance(AppCompatActivity appCompatActivity) {

        parentActivity = appCompatActivity;
        FtpCommonsBrowserLogPaneFragment fragment =
                new FtpCommonsBrowserLogPaneFragment();
        return fragment;

    } // End of newInstance()

    //##################################################################################################
    //# onCreate()
    //##################################################################################################
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

    } // End of onCreate()


    //##################################################################################################
    //# onCreateView()
    //##################################################################################################
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.mods_ftp_commons_browser_log_pane_fragment,
                container,
                false);

        logArea = (TextView) view.findViewById(R.id.log_view);
        // A long press on the log text opens the context menu built in onCreateContextMenu().
        registerForContextMenu(logArea);
        scrollView = (ScrollView) view.findViewById(R.id.log_scroll_view);
        // Keeps the scrollbar visible at all times instead of letting it fade out.
        scrollView.setScrollbarFadingEnabled(false);

        // The log is loaded once when the view is created; after that the shown text changes only
        // through refresh() or clear().
        refresh();

        ImageView refreshLogButton = (ImageView) view.findViewById(R.id.refresh_log_button);
        refreshLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                refresh();
            }
        });

        ImageView clearLogButton = (ImageView) view.findViewById(R.id.clear_log_button);
        clearLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                clear();
            }
        });

        ImageView copyLogButton = (ImageView) view.findViewById(R.id.copy_log_button);
        copyLogButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                copy();
            }
        });

        return view;

    } // End of onCreateView()


    //##################################################################################################
    //# clear()
    //##################################################################################################
    public void clear() {

        // The file is deleted and refresh() then fails to open it, and since refresh() empties the
        // view before reading, the pane ends up blank. If the delete fails, the shown text is left
        // unchanged.
        Boolean success = FtpCommonsBrowser.sessionLog.delete();
        if (success) {
            refresh();
        }

    } // End of clear()


    //##################################################################################################
    //# copy()
    //##################################################################################################
    public void copy() {

        // Copies the text currently shown, not the file on disk, so entries written since the last
        // refresh are not included.
        String text = logArea.getText().toString();

        FragmentActivity activity = getActivity();
        Activity parentActivity = FtpCommonsBrowserLogPaneFragment.parentActivity;

        // The clipboard service is taken from getActivity(), so this needs the fragment to be
        // attached.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("Ftp Log",text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(getActivity(), "Log copied to clipboard", Toast.LENGTH_SHORT).show();

    } // End of copy()


    //##################################################################################################
    //# interface OnFragmentInteractionListener
    //##################################################################################################
    public interface OnFragmentInteractionListener {
        public String onFragmentInteraction(String message);
    } // End of interface OnFragmentInteractionListener


    //##################################################################################################
    //# onAttach()
    //##################################################################################################
    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);

        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentInteractionListener");
        }

    } // End of onAttach()


    //##################################################################################################
    //# onDetach()
    //##################################################################################################
    @Override
    public void onDetach() {

        super.onDetach();
        mListener = null;

    } // End of onDetach()


    //##################################################################################################
    //# refresh()
    //##################################################################################################
    public void refresh() {

        // Emptied first so that a failed read leaves a blank view rather than stale text.
        logArea.setText("");
        String str;

        try (BufferedReader r = new BufferedReader(new FileReader(FtpCommonsBrowser.sessionLog.getAbsolutePath()))) {

            final StringBuilder fileText = new StringBuilder();
            // Every line, the last one included, is followed by the separator from Paths.line,
            // whatever line endings the file itself used.
            String newLine = Paths.line;
            while ((str = r.readLine()) != null) {
                fileText.append(str);
                fileText.append(newLine);
            }

            logArea.setText(fileText.toString());
            // Scrolled to the end so the newest entries are shown. Posted so the new text is laid
            // out first.
            scrollView.post(new Runnable() {
                @Override
                public void run() {
                    scrollView.fullScroll(ScrollView.FOCUS_DOWN);
                }
            });

        } catch (Exception e) {

            // Any read error, including a missing log file, is only logged and leaves the view
            // empty.
            Log.debug(e);

        }

    } // End of refresh()


    //##################################################################################################
    //# onCreateContextMenu()
    //##################################################################################################
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {

        // Items are added with the MENU_ ids so onContextItemSelected() can switch on them.
        menu.add(Menu.NONE, MENU_REFRESH, Menu.NONE, "Refresh");
        menu.add(Menu.NONE, MENU_CLEAR, Menu.NONE, "Clear");
        menu.add(Menu.NONE, MENU_SIZE_18, Menu.NONE, "Text Size 18");
        menu.add(Menu.NONE, MENU_SIZE_22, Menu.NONE, "Text Size 22");
        menu.add(Menu.NONE, MENU_SIZE_26, Menu.NONE, "Text Size 26");
        menu.add(Menu.NONE, MENU_SIZE_30, Menu.NONE, "Text Size 30");

    } // End of onCreateContextMenu()


    //##################################################################################################
    //# onContextItemSelected()
    //##################################################################################################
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
                // setTextSize(float) takes scaled pixels, so these sizes follow the user's font
                // scale setting.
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

        // The superclass result is returned for every item, whether it was handled above or not.
        return super.onContextItemSelected(item);

    } // End of onContextItemSelected

}
