/*
 * Hosts one settings fragment named by class in the launching Intent, built with newIntent. On
 * first creation, onCreate instantiates that class through its no-argument constructor. It then
 * picks the framework or support fragment manager by the instance's type, applies any argument
 * Bundle and places the fragment in the container. On recreation it adds nothing and leaves the
 * fragment managers to restore what they hold. The title is saved and restored by hand, because
 * onCreate sets it from the Intent only on first creation.
 */
package cn.com.quadarix.startprint.ui;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;

import cn.com.quadarix.startprint.R;

/**
 * used for quick generate an activity for specify setting
 */
public class GeneralUsedSettingsActivity extends BackHandleActivity {
    Fragment mFragment;
    android.support.v4.app.Fragment mSupportFragment;
    boolean isUsingSupportFragment;
    private static final String FRAGMENT_TAG = "fragment_tag";
    public static final String PARA_TITLE = "title";
    public static final String PARA_FRAGMENT_NAME = "fragment_name";
    public static final String PARA_FRAGMENT_ARGS = "fragment_args";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_used_settings);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }
        // Skipping this on recreation keeps a second copy of the fragment from being added on top
        // of the one the manager restores.
        if (savedInstanceState == null) {
            String fragmentName = getIntent().getStringExtra(PARA_FRAGMENT_NAME);
            String title = getIntent().getStringExtra(PARA_TITLE);
            if (title != null) {
                setTitle(title);
            }
            if (fragmentName != null) {
                try {
                    // Needs a fully qualified class name with an accessible no-argument
                    // constructor; otherwise the exception is printed below and the container
                    // stays empty.
                    Class c = Class.forName(fragmentName);
                    if (c != null) {
                        Object obj = c.newInstance();
                        if (obj != null) {
                            // Only subclasses of GeneralFragment or GeneralFragmentSupport are
                            // used; any other type leaves both fields null, so no transaction is
                            // made.
                            if (obj instanceof GeneralFragment) {
                                mFragment = (Fragment) obj;
                                isUsingSupportFragment = false;
                            } else if (obj instanceof GeneralFragmentSupport) {
                                mSupportFragment = (android.support.v4.app.Fragment) obj;
                                isUsingSupportFragment = true;
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            Bundle args = getIntent().getBundleExtra(PARA_FRAGMENT_ARGS);
            // The flag starts false, so a missing or unusable class name takes this branch and
            // finds mFragment null.
            if (!isUsingSupportFragment) {
                if (mFragment != null) {
                    if (args != null) {
                        mFragment.setArguments(args);
                    }
                    // Replace removes any fragment already in the container, and the tag marks the
                    // one added here.
                    getFragmentManager().beginTransaction().replace(R.id.general_setting_container, mFragment, FRAGMENT_TAG).show(mFragment).commit();
                }
            } else {
                if (mSupportFragment != null) {
                    if (args != null) {
                        mSupportFragment.setArguments(args);
                    }
                    getSupportFragmentManager().beginTransaction().replace(R.id.general_setting_container, mSupportFragment, FRAGMENT_TAG).show(mSupportFragment).commit();
                }
            }
        }

    }

    /**
     * Returns the same container id that onCreate uses for its transactions.
     */
    @Override
    protected int getFragmentContainerViewId() {
        return R.id.general_setting_container;
    }

    /**
     * Leaving fragmentArgs null is allowed; onCreate then sets no arguments.
     */
    public static Intent newIntent(Context context, String fragmentName, String title, Bundle fragmentArgs) {
        Intent intent = new Intent(context, GeneralUsedSettingsActivity.class);
        intent.putExtra(PARA_TITLE, title);
        intent.putExtra(PARA_FRAGMENT_NAME, fragmentName);
        intent.putExtra(PARA_FRAGMENT_ARGS, fragmentArgs);
        return intent;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity, and the item is still passed to the superclass
        // afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Needed because onCreate reads the title from the Intent only when there is no saved
        // state.
        outState.putString(PARA_TITLE, getTitle().toString());
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the title saved in onSaveInstanceState after a recreation.
        setTitle(savedInstanceState.getString(PARA_TITLE));
    }
}
