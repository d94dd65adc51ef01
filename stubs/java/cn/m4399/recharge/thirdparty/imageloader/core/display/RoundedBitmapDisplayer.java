/*
 * Stand-in for the recharge library's bundled image loader: Universal Image Loader 1.9.5's
 * rounded displayer.
 */
package cn.m4399.recharge.thirdparty.imageloader.core.display;

public class RoundedBitmapDisplayer
        extends com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer {

    public RoundedBitmapDisplayer(int cornerRadiusPixels) {
        super(cornerRadiusPixels);
    }
}
