/*
 * Shows a page preview in an ImageView, rendering the page off the UI thread after a delay.
 * setImageBitmap stores the parser, page and size, then reschedules mSetPreviewRunnable two
 * seconds out on a static preview thread shared by all instances. The runnable renders the page
 * through Parse and posts the bitmap to mSetImageView, which sets it on the view.
 */
package cn.com.quadarix.corelib.Control;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.widget.ImageView;

import cn.com.quadarix.parse.Parse;

public class AsyncPreImageView extends ImageView {

    private final int START_INIT = 0;
    private final int START_LOAD = 1;
    private final int START_END = 2;
    private final int mDelayTimer = 2000;

    private int mPageIndex;
    private int mStatus = START_END;
    private Point mPageSize;
    private Parse mParse;
    /** Pages render on this thread; mSetImageView, made on the UI thread, shows them. */
    private static final HandlerThread sPreviewThread = new HandlerThread("preview");
    static {
        sPreviewThread.start();
    }
    private Handler mDelayHandler = new Handler(sPreviewThread.getLooper());

    public AsyncPreImageView(Context context) {
        super(context);
        mPageIndex = -1;
    }

    public AsyncPreImageView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        mPageIndex = -1;
    }

    public AsyncPreImageView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mPageIndex = -1;
    }

    public void setImageBitmap(Parse parse, int pageNum, Point pageSize)
    {
        mStatus = START_INIT;
        mParse = parse;
        mPageIndex = pageNum;
        mPageSize = pageSize;
        // Removing the pending runnable before reposting debounces calls: if the page changes
        // three times within two seconds, only the last page is rendered.
        mDelayHandler.removeCallbacks(mSetPreviewRunnable);
        mDelayHandler.postDelayed(mSetPreviewRunnable,mDelayTimer);
    }

    public Runnable mSetPreviewRunnable = new Runnable() {
        public void run() {
           if(mPageIndex == -1 || mPageSize == null || mParse == null)
               return;
           // Indices at or past countPages are skipped silently, leaving the current image in
           // place.
           if (mPageIndex < mParse.countPages()) {
               Bitmap bitmap = mParse.getPageBitmap(mPageIndex,mPageSize);
               Message msg = new Message();
               msg.obj = bitmap;
               mSetImageView.sendMessage(msg);
           }
        }
    };

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the view, so
     * handleMessage runs there, normally the UI thread.
     */
    public Handler mSetImageView = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.obj instanceof Bitmap) {
                Bitmap bitmap = (Bitmap)msg.obj;
                // Calls ImageView's one-argument overload, not the three-argument method above.
                setImageBitmap(bitmap);
            }
        }
    };
}
