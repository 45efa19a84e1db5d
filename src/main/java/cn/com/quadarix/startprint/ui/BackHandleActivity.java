package cn.com.quadarix.startprint.ui;

import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;

/**
 * Offers the back key first to the BackHandleFragment shown in the fragment container, which may
 * consume it.
 */
public abstract class BackHandleActivity extends AppCompatActivity {

    protected abstract int getFragmentContainerViewId();

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(getFragmentContainerViewId());
        if (fragment instanceof BackHandleFragment && ((BackHandleFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
