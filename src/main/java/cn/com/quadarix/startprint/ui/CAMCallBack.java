/*
 * Connects a contextual action mode to a CAMRecyclerViewAdapter. When the mode ends, the adapter
 * leaves action mode and clears its selection. Subclasses provide the menu handling, the
 * checked-state reactions and state saving.
 */
package cn.com.quadarix.startprint.ui;

import android.os.Bundle;
import android.support.v7.view.ActionMode;
import android.view.Menu;

import java.util.List;

/**
 * special ActionMode CallBack For CAM
 */
public abstract class CAMCallBack implements ActionMode.Callback, CAMRecyclerViewAdapter.OnRecyclerViewItemCheckedStateChangedListener {
    /**
     * Holds null until setCAMRecyclerViewAdapter is called; CAMRecyclerViewAdapter.startActionMode
     * sets it before starting the mode.
     */
    protected CAMRecyclerViewAdapter mCAMRecyclerViewAdapter;

    public void setCAMRecyclerViewAdapter(CAMRecyclerViewAdapter adapter) {
        this.mCAMRecyclerViewAdapter = adapter;
    }

    /**
     * The adapter must already be set or this throws; the menu is ignored, and the given positions
     * are added to any current selection.
     */
    public  void rebuildCAMState(Menu menu, List<Integer> selected){
       mCAMRecyclerViewAdapter.setSelectedItems(selected);
    }
    public abstract void saveCAMState(Bundle outState);

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        if (mCAMRecyclerViewAdapter != null) {
            mCAMRecyclerViewAdapter.destroyActionMode();
        }
    }

}
