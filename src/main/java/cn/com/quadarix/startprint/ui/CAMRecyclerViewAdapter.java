/*
 * A RecyclerView adapter base that also tracks item selection for a contextual action mode.
 * Selection lives in a SparseBooleanArray keyed by adapter position. startActionMode wires a
 * CAMCallBack in as the checked-state listener, and destroyActionMode clears everything again.
 * Each CAMViewHolder stores its bound item rather than a position, and looks the position up
 * through getPosition when clicked. A click then goes to one of three places: the custom handler,
 * the item click listener, or a selection toggle, chosen by shouldHandleClick and isInActionMode.
 * Subclasses own the backing list and supply get, getPosition, add and the other list operations.
 */
package cn.com.quadarix.startprint.ui;

import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.util.AndroidRuntimeException;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Implementation of RecyclerView.Adapter and is support for CAM(Contextual Action Mode)
 */
public abstract class CAMRecyclerViewAdapter<T> extends RecyclerView.Adapter<CAMRecyclerViewAdapter.CAMViewHolder<T>> {
    private RecyclerView mRecyclerView;
    private boolean isInActionMode = false;
    private boolean isClickable = true;
    /**
     * Only true values are ever stored and deselection deletes the key, so size() equals the
     * number of selected items and keys are the selected positions.
     */
    private SparseBooleanArray selectedItemsSparseBooleanArray = new SparseBooleanArray();

    //item click listener
    private OnRecyclerViewItemClickListener onRecyclerViewItemClickListener;

    //for selection state change
    private OnRecyclerViewItemCheckedStateChangedListener onRecyclerViewItemCheckedStateChangedListener;

    //customized click handling
    private OnHandleClickListener mOnHandleClickListener;


    public CAMRecyclerViewAdapter(RecyclerView recyclerView) {
        this.mRecyclerView = recyclerView;

    }

    public boolean isClickable() {
        return isClickable;
    }

    public void setClickable(boolean clickable) {
        isClickable = clickable;
    }

    public RecyclerView getRecyclerView() {
        return mRecyclerView;
    }

    public void setRecyclerView(RecyclerView mRecyclerView) {
        this.mRecyclerView = mRecyclerView;
    }

    abstract public void removeItems(int[] poss, Object data);

    abstract public void removeItems(ArrayList<T> itemIndexs, Object data);

    abstract public void addItems(T[] items, Object data);

    /**
     * CAMViewHolder.setViewPosition resolves the bound item through this.
     */
    abstract public T get(int position);

    abstract public T remove(int position);

    /**
     * CAMViewHolder treats any negative result as "item no longer in the list" and ignores the
     * click.
     */
    abstract public int getPosition(T one);

    abstract public void set(int position, T t);

    abstract public void requestRefresh(Object o, Object data);

    public void setOnHandleClickListener(OnHandleClickListener onHandleClickListener) {
        this.mOnHandleClickListener = onHandleClickListener;
    }

    /**
     * When this returns true, the click goes only to the OnHandleClickListener, if one is set, and
     * the selection and item-click paths are skipped in both modes.
     */
    abstract public boolean shouldHandleClick(View v, int position);

    public boolean isInActionMode() {
        return isInActionMode;
    }

    public void setInActionMode(boolean inActionMode) {
        isInActionMode = inActionMode;
    }

    //select or deselect
    private void toggleSelection(int pos) {
        // The default of false makes an unknown position count as unselected, so the first toggle
        // selects it.
        if (selectedItemsSparseBooleanArray.get(pos, false)) {
            selectedItemsSparseBooleanArray.delete(pos);
        } else {
            selectedItemsSparseBooleanArray.put(pos, true);
        }
        notifyItemChanged(pos);
        // After delete, get(pos) falls back to false, so the listener receives the new state: true
        // when just selected, false when just deselected.
        notifyItemCheckedStateChanged(pos, selectedItemsSparseBooleanArray.get(pos));

    }

    //single item state change notify
    protected void notifyItemCheckedStateChanged(int position, boolean state) {
        if (onRecyclerViewItemCheckedStateChangedListener != null) {
            onRecyclerViewItemCheckedStateChangedListener.onItemCheckedStateChanged(position, state);
        }
    }

    public void setOnRecyclerViewItemClickListener(OnRecyclerViewItemClickListener onRecyclerViewItemClickListener) {
        this.onRecyclerViewItemClickListener = onRecyclerViewItemClickListener;
    }

    public OnRecyclerViewItemCheckedStateChangedListener getRecyclerViewItemCheckedStateChangedListener() {
        return onRecyclerViewItemCheckedStateChangedListener;
    }

    public void setRecyclerViewItemCheckedStateChangedListener(OnRecyclerViewItemCheckedStateChangedListener onRecyclerViewItemCheckedStateChangedListener) {
        this.onRecyclerViewItemCheckedStateChangedListener = onRecyclerViewItemCheckedStateChangedListener;
    }

    /**
     * Marks every position from 0 to getItemCount()-1, redraws all rows, then passes null arrays
     * so the range notification covers every position with true.
     */
    public void setSelectionAll() {
        int size = getItemCount();
        for (int i = 0; i < size; i++) {
            selectedItemsSparseBooleanArray.put(i, true);
        }
        notifyDataSetChanged();
        notifyItemCheckedRangeStateChanged(null, null, true);
    }

    public boolean isItemSelected(int position) {
        return selectedItemsSparseBooleanArray.get(position, false);

    }

    /**
     * Equals the selected count only because unselected positions are removed instead of being
     * stored as false.
     */
    public int getSelectedItemCount() {
        return selectedItemsSparseBooleanArray.size();

    }

    /**
     * Iterating the sparse array's keys returns positions in ascending order, regardless of
     * selection order.
     */
    public ArrayList<Integer> getSelectedItems() {
        int size = selectedItemsSparseBooleanArray.size();
        ArrayList<Integer> items = new ArrayList<>(size);
        for (int i = 0; i < size; ++i) {
            items.add(selectedItemsSparseBooleanArray.keyAt(i));
        }
        return items;

    }

    /**
     * Existing selections are kept. Duplicates in the list simply overwrite the same key but still
     * appear twice in the arrays sent to the listener.
     */
    public void setSelectedItems(List<Integer> items) {
        int size = items.size();
        int[] positions = new int[size];
        boolean[] states = new boolean[size];
        int i = 0;
        for (int pos : items) {
            states[i] = true;
            positions[i++] = pos;
            selectedItemsSparseBooleanArray.put(pos, true);
        }
        notifyItemCheckedRangeStateChanged(positions, states, true);
    }

    //single range state change notify
    protected void notifyItemCheckedRangeStateChanged(int[] poss, boolean[] states, boolean state) {
        if (onRecyclerViewItemCheckedStateChangedListener != null) {
            Log.e("demj", "seleted item is " + selectedItemsSparseBooleanArray);
            int size = getItemCount();
            // Null arrays mean "every row". For example, with 3 items and state false, the
            // listener receives positions {0,1,2} and states {false,false,false}.
            if (states == null || poss == null) {
                states = new boolean[size];
                poss = new int[size];
                for (int i = 0; i < size; ++i) {
                    poss[i] = i;
                    states[i] = state;
                }
            }
            onRecyclerViewItemCheckedStateChangedListener.onItemCheckedStateChanged(poss, states);
        }

    }

    //base operations to add items to the list
    public abstract void add(T t, int location);

    public abstract void addAll(Collection<T> collection);

    public abstract void add(T t);

    //start actionmode
    public void startActionMode(@NonNull AppCompatActivity backHandlerActivity, CAMCallBack camCallBack, int selectedPos) {
        // Without an activity to host the mode or a callback to receive it, nothing is wired or
        // started and no flag changes.
        if (backHandlerActivity == null || camCallBack == null) {
            return;
        }
        // The callback receives the adapter before the mode starts, and becomes the checked-state
        // listener so it hears every later selection change.
        camCallBack.setCAMRecyclerViewAdapter(this);
        setRecyclerViewItemCheckedStateChangedListener(camCallBack);
        backHandlerActivity.startSupportActionMode(camCallBack);
        isInActionMode = true;
        // The initial selection is made after the flag is set, so the listener gets the
        // single-item event; pass a negative position to start with nothing selected.
        if (selectedPos >= 0) {
            setSelectedItem(selectedPos);
        }
        Log.e("demj", "is in actionmode " + isInActionMode);

    }

    public void setSelectedItem(int position) {
        selectedItemsSparseBooleanArray.put(position, true);
        notifyItemChanged(position);
        notifyItemCheckedStateChanged(position, true);
    }

    //actionmode destroy callback
    public void destroyActionMode() {
        Log.e("demj", "cam destroyed");
        // The flag drops first, so clicks return to the item click listener. The clear then sends
        // an all-false range notification to the listener still registered.
        setInActionMode(false);
        clearSelections();
    }

    //remove all select state,this will be called when cancel actionmode
    public void clearSelections() {
        selectedItemsSparseBooleanArray.clear();
        notifyDataSetChanged();
        // The range covers every current position with false, including rows that were never
        // selected.
        notifyItemCheckedRangeStateChanged(null, null, false);
    }

    //item click interface,register itemclick listener for actionmode or normal state of the list
    public static interface OnRecyclerViewItemClickListener {
        void onItemClick(View view, int position);

        boolean onItemLongClick(View view, int position);
    }

    //selection state change interface,register listener to monitor the state of the item of the list
    public static interface OnRecyclerViewItemCheckedStateChangedListener {
        //some items state change notice
        void onItemCheckedStateChanged(int[] poss, boolean[] states);

        //single item state change notice
        void onItemCheckedStateChanged(int pos, boolean state);
    }

    //customized click handling interface
    public interface OnHandleClickListener {
        void handleClick(View v, int position);

    }

    /**
     * CAM ViewHolder
     * basic ViewHolder that supports CAM
     */
    public static class CAMViewHolder<T> extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private View mRootView;
        /**
         * Holds the bound item, not an index, so a click maps to the item's current position even
         * after inserts or removals have shifted it.
         */
        private T mPositionTag;
        private CAMRecyclerViewAdapter<T> mCAMRecyclerViewAdapter;
        /**
         * Blocks both click and long click when false; isClickableInCAM only gates toggling during
         * action mode, and canTriggerCAM only gates long click.
         */
        private boolean isClickable = true;
        private boolean isClickableInCAM = true;
        private boolean canTriggerCAM = true;

        public void setClickable(boolean clickable) {
            isClickable = clickable;
        }

        public void setClickableInCAM(boolean clickableInCAM) {
            isClickableInCAM = clickableInCAM;
        }

        public void setCanTriggerCAM(boolean canTriggerCAM) {
            this.canTriggerCAM = canTriggerCAM;
        }

        /**
         * The listeners are attached before the adapter check, so a null adapter still throws
         * AndroidRuntimeException after the root view is wired to this holder.
         */
        public CAMViewHolder(View itemView, CAMRecyclerViewAdapter<T> adapter) {
            super(itemView);
            mRootView = itemView;
            mRootView.setOnClickListener(this);
            mRootView.setOnLongClickListener(this);
            if (adapter == null) {
                throw new AndroidRuntimeException("must pass a non null adapter in CAMViewHolder");
            }
            this.mCAMRecyclerViewAdapter = adapter;

        }

        public void setPositionTag(T t) {
            this.mPositionTag = t;
        }

        /**
         * Stores whatever get returns for that index; a subclass returning null makes later
         * getPosition lookups depend on how it handles null.
         */
        public void setViewPosition(int position) {
            this.mPositionTag = mCAMRecyclerViewAdapter.get(position);
        }

        @Override
        public void onClick(View v) {
            if (!isClickable) {
                return;
            }
            // The position is computed at click time from the stored item rather than from the
            // holder, so it reflects the list as it is now.
            int position = mCAMRecyclerViewAdapter.getPosition(mPositionTag);
            Log.e("demj", "click position is" + position);
            if (position < 0) {
                return;
            }
            // The custom-handling check comes before the action-mode split, so it wins in both
            // modes.
            if (mCAMRecyclerViewAdapter.shouldHandleClick(v, position)) {
                if (mCAMRecyclerViewAdapter.mOnHandleClickListener != null) {
                    mCAMRecyclerViewAdapter.mOnHandleClickListener.handleClick(v, position);
                }
                return;
            }
            // Outside action mode the click goes to the item click listener. Inside, it toggles
            // selection, and only if isClickableInCAM allows it.
            if (!mCAMRecyclerViewAdapter.isInActionMode) {
                if (mCAMRecyclerViewAdapter.onRecyclerViewItemClickListener != null) {
                    mCAMRecyclerViewAdapter.onRecyclerViewItemClickListener.onItemClick(v, position);
                }
            } else {
                if (isClickableInCAM) {
                    Log.e("demj", "toggle");
                    mCAMRecyclerViewAdapter.toggleSelection(position);
                }
            }

        }

        @Override
        public boolean onLongClick(View v) {
            if (!isClickable) {
                return false;
            }
            if (!canTriggerCAM) {
                return false;
            }
            int position = mCAMRecyclerViewAdapter.getPosition(mPositionTag);
            if (position < 0) {
                return false;
            }
            Log.e("adapter parent", "long click");
            // A long press only reaches the listener outside action mode, and that listener's
            // return value is not read.
            if (!mCAMRecyclerViewAdapter.isInActionMode) {
                if (mCAMRecyclerViewAdapter.onRecyclerViewItemClickListener != null) {
                    Log.e("demj", "long click position is" + position);
                    mCAMRecyclerViewAdapter.onRecyclerViewItemClickListener.onItemLongClick(v, position);
                }
            }
            // The event is reported as consumed in both modes once it gets this far, so no
            // ordinary click follows the long press.
            return true;

        }
    }

}
