package cn.com.quadarix.startprint.ui;

import android.support.v4.app.Fragment;

/**
 * A fragment that BackHandleActivity asks first when back is pressed.
 */
public class BackHandleFragment extends Fragment {

    /**
     * @return true when the back press was consumed here
     */
    public boolean onBackPressed() {
        return false;
    }
}
