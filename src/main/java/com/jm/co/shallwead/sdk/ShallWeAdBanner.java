/*
 * A FrameLayout banner that, each time it is attached or its window becomes visible, clears its
 * children, lays down two asset images sized by ShallWeAd's banner dimensions and starts a deploy
 * thread. When it is detached or hidden, it stops that thread, clears its children and resets the
 * deployed flag so the next showing rebuilds everything. setBannerListener and destroy are
 * forwarded by reflection to adView as an AdLivoBanner loaded through ExSDKManager's class loader,
 * and only when adView and that loader are present. The banner is also a listener itself: it
 * passes results on to the registered listener and, on success, strips every child except adView.
 */
package com.jm.co.shallwead.sdk;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jm.co.shallwead.sdk.handler.HandlerHolder;
import com.jm.co.shallwead.sdk.log.Logger;

import dalvik.system.DexClassLoader;

/** Class that extends FrameLayout. This class provides a area to display {@link ShallWeAdBanner}. To handle with event of ShallWeAd Banner, use {@link ShallWeAdBannerListener}.
 * @see ShallWeAdBannerListener
 */
public class ShallWeAdBanner extends FrameLayout implements ShallWeAdBannerListener {
    /**
     * Prefixes every message so this banner's lines can be told apart in the shared Logger output.
     */
    static void log(String msg) {
        Logger.log("ShallWeAdBanner] " + msg);
    }

    /**
     * Nothing in this class assigns it; the reflective calls skip their work while it is null, and
     * the success cleanup keeps only this view.
     */
    View adView = null;
    /**
     * Reset to 0 on every rebuild in setNewContext; it is not read anywhere in this class.
     */
    int retryCount = 0;

    private ShallWeAdBannerListener bannerListener = null;
    
    /** 기본 생성용 생성자 입니다.
     * @param context
     * @param attrs Layout XML의 내용을 추가로 적용하기 위해 사용할 Attribute
     */
    public ShallWeAdBanner(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout editor preview skips SDK initialisation, so the view renders there without
        // touching ShallWeAd.
        if (isInEditMode())
            return;

        ShallWeAd.init(getContext());
    }

    /** 기본 생성자 입니다.
     * @param context
     */
    public ShallWeAdBanner(Context context) {
        this(context, null);
    }

    /**
     * Here this instance serves only as the key for removeCallbacks, so it must be the same object
     * that was posted for the cancel to take effect.
     */
    Runnable deployRunnable = new DeployRunnable(this);
    Thread deployThread = null;

    /**
     * Can be called when nothing is running, because each step checks for null; it interrupts the
     * thread, cancels pending posts and drops the reference.
     */
    private void stopDeploy() {
        if (deployThread != null)
            deployThread.interrupt();
        if (HandlerHolder.getHandler() != null)
            HandlerHolder.getHandler().removeCallbacks(deployRunnable);
        deployThread = null;
    }

    boolean deployed = false;

    final void startDeploy() {
        // Stops any previous deploy first, so the old thread is interrupted before its replacement
        // starts at maximum priority.
        stopDeploy();
        deployThread = new DeployThread(this);
        deployThread.setPriority(Thread.MAX_PRIORITY);
        deployThread.start();
    }

    /** Android의 Context를 갱신합니다. 이 메소드를 호출하면 내부적으로 초기화 루틴과 광고 요청 루틴이 다시 호출됩니다.
     * @param context
     */
    public void setNewContext(Context context) {
        // The passed context is only compared with getContext() and is never stored. Attaching and
        // then becoming visible both call this with getContext(), and the second call returns
        // early because deployed is already true.
        if (getContext() == context && deployed)
            return;

        log("startDeploy");
        // Set before the views are built, so a failure in the try block below still counts as
        // deployed and startDeploy still runs.
        deployed = true;
        stopDeploy();

        removeAllViews();

        retryCount = 0;

        try {

            // Two full-width children of banner height are stacked: a stretched button background,
            // and a centred LinearLayout holding a fixed width-by-height frame with the default ad
            // image.
            ImageView btnImageView = new ImageView(getContext());
            btnImageView.setImageDrawable(Manager_Image.acquire_AssetDrawable(this, "assets/adlivo/btn_banner_n.png"));
            btnImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            this.addView(btnImageView, new LayoutParams(LayoutParams.MATCH_PARENT, ShallWeAd.getBannerHeight()));

            LinearLayout layout = new LinearLayout(getContext());
            layout.setGravity(Gravity.CENTER);

            this.addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, ShallWeAd.getBannerHeight()));

            FrameLayout layoutOfLayout = new FrameLayout(getContext());
            layout.addView(layoutOfLayout, new FrameLayout.LayoutParams( ShallWeAd.getBannerWidth(), ShallWeAd.getBannerHeight() ) );

            ImageView defaultImageView = new ImageView(getContext());
            defaultImageView.setImageDrawable(Manager_Image.acquire_AssetDrawable(this, "assets/adlivo/bg_defaultad.png"));
            defaultImageView.setScaleType(ImageView.ScaleType.FIT_XY);
            layoutOfLayout.addView(defaultImageView, new FrameLayout.LayoutParams( ShallWeAd.getBannerWidth(), ShallWeAd.getBannerHeight() ) );

        } catch (Throwable t) {
            // Throwable is caught so a missing asset or a layout error is only logged and the
            // deploy below still starts.
            Logger.logError(t);
        }

        startDeploy();
    }

    /**
     * @see android.view.View#onAttachedToWindow()
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        log("ShallWeAdBanner onAttachedToWindow ");
        setNewContext(getContext());
    }

    /**
     * @see android.view.View#onDetachedFromWindow()
     */
    @Override
    protected void onDetachedFromWindow() {
        log("ShallWeAdBanner onDetachedToWindow ");
        // Stops the deploy before clearing the views, and clears deployed so the next attach
        // passes the guard in setNewContext.
        stopDeploy();
        removeAllViews();
        deployed = false;
        super.onDetachedFromWindow();
    }

    /**
     * @see android.view.View#onWindowVisibilityChanged(int visibility)
     */
    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);

        if (visibility == View.VISIBLE) {
            setNewContext(getContext());
        } else {
            // Any state other than VISIBLE (INVISIBLE or GONE) tears the banner down the same way
            // as a detach.
            stopDeploy();
            removeAllViews();
            deployed = false;
        }
    }

    /** Banner Layout의 이벤트를 처리하기 위한 핸들러를 등록합니다.
     * @param bannerListener {@link ShallWeAdBannerListener}를 구현한 객체
     */
    public void setBannerListener(ShallWeAdBannerListener bannerListener) {
        try {
            this.bannerListener = bannerListener;
            applyBannerListener();
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    final void applyBannerListener() {
        // Does nothing until both adView and a listener exist, so a listener set earlier is
        // forwarded only if this is called again after adView is assigned.
        if (adView == null || bannerListener == null)
            return;
        try {
            DexClassLoader classLoader = ExSDKManager.getClassLoader();
            if (classLoader != null) {
                Class<?> AdLivoBanner = classLoader.loadClass("com.jnm.adlivo.androidsdk.AdLivoBanner");
                // Looks up setBannerListener(ShallWeAdBannerListener) on the loaded class; a
                // missing class or method lands in the catch and is only logged.
                java.lang.reflect.Method setBannerListener = AdLivoBanner.getMethod("setBannerListener", ShallWeAdBannerListener.class);
                setBannerListener.invoke(adView, bannerListener);
            }
        } catch (Throwable t) {
            Logger.logError(t);
        }
    }

    /** 본 배너를 종료합니다 */
    public void destroy() {
        // Only forwards destroy to adView; it neither stops the deploy thread nor removes any
        // views.
        if (adView != null) {
            try {
                DexClassLoader classLoader = ExSDKManager.getClassLoader();
                if (classLoader != null) {
                    Class<?> AdLivoBanner = classLoader.loadClass("com.jnm.adlivo.androidsdk.AdLivoBanner");
                    java.lang.reflect.Method destroy = AdLivoBanner.getMethod("destroy");
                    destroy.invoke(adView);
                }
            } catch (Throwable t) {
                Logger.logError(t);
            }
        }
    }

    /**
     * @see com.jm.co.shallwead.sdk.ShallWeAdBannerListener#onShowBannerResult
     */
    @Override
    public void onShowBannerResult(boolean success) {
        // Without a registered listener, neither the callback nor the child cleanup happens.
        if (bannerListener != null) {
            bannerListener.onShowBannerResult(success);

            // 배너 이외의 기타 구현체를 배너 영역에서 모두 제거하기 위함이다.
            if (success) {
                for(int i=0 ; i<getChildCount() ; i++) {
                    if (getChildAt(i) != adView) {
                        this.removeViewAt(i);
                        // Removing a view shifts the later children down, so i steps back to
                        // re-check the same index. With [button, layout, adView], i=0 removes
                        // button, then removes layout, leaving [adView].
                        i--;
                    }
                }
            }
        }
    }
}
