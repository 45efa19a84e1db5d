/*
 * Callback that receives the copied APK path, or null when copying fails.
 */
package cn.com.quadarix.corelib;

public interface extratorListener {
	boolean onExtratorComplete(String sourcePath);
}
