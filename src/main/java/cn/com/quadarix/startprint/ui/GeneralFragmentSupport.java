package cn.com.quadarix.startprint.ui;

/**
 * used for quick generate a fragment for specify setting
 */
public class GeneralFragmentSupport extends BackHandleFragment {
}
