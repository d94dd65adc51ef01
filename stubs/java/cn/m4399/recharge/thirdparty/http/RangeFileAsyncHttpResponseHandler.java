/*
 * Stand-in for the recharge library's bundled resuming file download handler:
 * android-async-http 1.4.6's.
 */
package cn.m4399.recharge.thirdparty.http;

import java.io.File;

public abstract class RangeFileAsyncHttpResponseHandler
        extends com.loopj.android.http.RangeFileAsyncHttpResponseHandler {

    public RangeFileAsyncHttpResponseHandler(File file) {
        super(file);
    }
}
