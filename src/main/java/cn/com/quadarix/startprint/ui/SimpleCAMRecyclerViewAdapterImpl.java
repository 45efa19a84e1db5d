/*
 * Recycler adapter that turns off automatic refresh and click handling and builds its list
 * operations from the base add, remove and get calls. Appends go to the end, set replaces an item
 * by removing it and inserting at the same position, and removal by position first resolves the
 * positions to items.
 */
package cn.com.quadarix.startprint.ui;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.util.ArrayList;
import java.util.Collection;

public abstract class SimpleCAMRecyclerViewAdapterImpl<T> extends CAMRecyclerViewAdapter<T> {
    public SimpleCAMRecyclerViewAdapterImpl(RecyclerView recyclerView) {
        super(recyclerView);
    }

    @Override
    public void requestRefresh(Object flag,Object listener) {
        //让其不要自动刷新
    }

    @Override
    public void addItems(T[] objects, Object flag) {

    }

    @Override
    public void set(int position, T obj) {
        // Out-of-range positions are ignored, including on an empty list.
        if(position<0||position>=getItemCount()){
            return;
        }
        remove(position);
        add(obj,position);
    }
    @Override
    public boolean shouldHandleClick(View view, int position){
        return false;
    }
    @Override
    public void addAll(Collection<T> collection) {
        for(T obj:collection){
            this.add(obj);
        }
    }

    @Override
    public void add(T e) {
        // Appending means inserting at the current count; for example, with three items the new
        // one goes to position 3.
        this.add(e,getItemCount());
    }

    @Override
    public void removeItems(int[] positions, Object flag){
        if(positions==null){
            return;
        }
        ArrayList<T> objects=new ArrayList<>();
        // Positions are turned into items before anything is removed, so earlier removals cannot
        // shift which items the later positions point to.
        for(int position:positions){
            objects.add(get(position));
        }
        this.removeItems(objects,flag);
    }

    @Override
    public void removeItems(ArrayList<T> objects, Object flag){
        if(objects==null){
            return;
        }
        for(T obj:objects){
            // Each item's position is looked up again just before removal, because earlier
            // removals move it.
            int position=getPosition(obj);
            remove(position);
            notifyItemRemoved(position);
        }

    }
}
