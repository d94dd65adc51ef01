/*
 * Holds the listeners for SDK initialization and account switching in one lazily created shared
 * instance, so the code that registers them and the code that later invokes them meet in one
 * place. Each setter overwrites the previous listener, and each getter returns null until its
 * setter has run.
 */
package cn.m4399.operate.provider;

import cn.m4399.operate.OperateCenter;

/**
 * <strong>全局回调监听器提供者，负责初始化和切换帐号的回调监听器传递。</strong>
 * 
 */
public class GloabListenerProvider {

    private OperateCenter.OnInitGloabListener initGloabListener;

    private OperateCenter.OnSwitchUserAccountListener switchUserAccountListener;

    private static GloabListenerProvider mInstance;

    public static GloabListenerProvider getInstance() {
        // Creation happens under the class lock, so concurrent first calls share one instance.
        synchronized (GloabListenerProvider.class) {
            if (mInstance == null) {
                mInstance = new GloabListenerProvider();
            }
        }
        return mInstance;
    }

    public OperateCenter.OnInitGloabListener getInitGloabListener() {
        return initGloabListener;
    }

    public void setInitGloabListener(OperateCenter.OnInitGloabListener initGloabListener) {
        this.initGloabListener = initGloabListener;
    }

    public OperateCenter.OnSwitchUserAccountListener getSwitchUserAccountListener() {
        return switchUserAccountListener;
    }

    public void setSwitchUserAccountListener(
            OperateCenter.OnSwitchUserAccountListener switchUserAccountListener) {
        this.switchUserAccountListener = switchUserAccountListener;
    }

}
