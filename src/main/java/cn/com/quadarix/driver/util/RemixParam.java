/*
 * Holds a binarization method and threshold; getThreshold reports 0 for wellThresold and 256 for
 * ostuThresold whatever is stored, so only manualThresold, which defaults to 128, returns
 * mThreshold.
 */
package cn.com.quadarix.driver.util;

/**
 * 打印模型参数
 */
public class RemixParam {
    protected BinaryMethod mMethod;
    protected int mThreshold;

    public RemixParam(BinaryMethod method){
        mMethod = method;
        if (mMethod == BinaryMethod.wellThresold) {
            mThreshold = 0;
        } else if (mMethod == BinaryMethod.ostuThresold) {
            mThreshold = 256;
        } else {
            mThreshold = 128;
        }
    }

    public BinaryMethod getMethod() {
        return mMethod;
    }

    /**
     * Does not reset mThreshold, so switching to manualThresold reports the constructor's 0 or 256
     * until setThreshold runs.
     */
    public void setMethod(BinaryMethod method) {
        mMethod = method;
    }

    public int getThreshold() {
        if (mMethod == BinaryMethod.wellThresold) {
            return 0;
        } else if(mMethod == BinaryMethod.ostuThresold) {
            return 256;
        }
        return mThreshold;
    }

    public void setThreshold(int threshold) {
        mThreshold = threshold;
    }

}
