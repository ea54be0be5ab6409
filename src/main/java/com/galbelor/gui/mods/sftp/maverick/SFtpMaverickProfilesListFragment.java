package com.galbelor.gui.mods.sftp.maverick;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListView;

/**
 * Shows the SFTP profiles of SFtpMaverickProfilesListActivity's static adapter and reports the
 * picked profile to the activity through {@link Callbacks}.
 */
public class SFtpMaverickProfilesListFragment extends ListFragment {
    private Callbacks callbacks;

    public interface Callbacks {
        void onItemSelected(String profile);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Set here rather than in onCreate: the activity replaces the static adapter in its own
        // onCreate, which a restored fragment's onCreate precedes.
        setListAdapter(SFtpMaverickProfilesListActivity.adapter);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            callbacks = (Callbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement Callbacks");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        callbacks = null;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        callbacks.onItemSelected(SFtpMaverickProfilesListActivity.adapter.getProfile(position));
    }

    /**
     * In two-pane mode the touched row stays activated.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }
}
