/*
 * Stand-in for the recharge library's bundled image loader: Universal Image Loader 1.9.5 does the
 * work. The project never configures a loader, so the first display configures it with defaults.
 */
package cn.m4399.recharge.thirdparty.imageloader.core;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

public class ImageLoader {

    private static ImageLoader sInstance;

    public static synchronized ImageLoader getInstance() {
        if (sInstance == null) {
            sInstance = new ImageLoader();
        }
        return sInstance;
    }

    public void displayImage(String uri, ImageView imageView, DisplayImageOptions options) {
        com.nostra13.universalimageloader.core.ImageLoader loader =
                com.nostra13.universalimageloader.core.ImageLoader.getInstance();
        if (!loader.isInited()) {
            loader.init(ImageLoaderConfiguration.createDefault(imageView.getContext()));
        }
        loader.displayImage(uri, imageView, options.options);
    }
}
