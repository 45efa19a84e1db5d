package cn.com.quadarix.startprint.ui;

import android.app.Fragment;

/**
 * used for quick generate a fragment for specify setting
 */
public class GeneralFragment extends Fragment {
}
