package com.ironsource.mobilcore;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Full-window container of the stickee, added to the decor view: the handle animation with its
 * close button, and the banner pages a handle click opens. The container itself takes no touches.
 */
final class StickeezLayout extends FrameLayout {

    interface LayoutListener {
        void onHandleClicked();

        void loadBannerAds(JSONObject ad);

        void onDismiss();

        void onOfferSelected(JSONObject offer);
    }

    interface AnimationEndListener {
        void onAnimationEnd();
    }

    private LayoutListener listener;
    private StickeezManager.LayoutProvider provider;
    private AnimationEndListener animationEndListener;
    private AnimationDrawable upAnimation;
    private AnimationDrawable idleAnimation;
    private AnimationDrawable outAnimation;
    private LinearLayout box;
    private ImageView closeView;
    private ImageView handleView;
    private PagedScrollView pager;
    private Drawable pageBackground;
    private Drawable pageArrow;
    private JSONArray ads;
    /**
     * Never reset, so the exit sequence runs at most once per layout.
     */
    private boolean exiting = false;
    private boolean released = false;

    // Loops the idle animation once the up animation has played.
    private final Runnable idleRunnable = new Runnable() {
        public void run() {
            play(idleAnimation);
        }
    };

    // Calls the end listener once; the listener set last is the one called.
    private final Runnable animationEndRunnable = new Runnable() {
        public void run() {
            // Read and cleared before the call, so a second post of this runnable calls nothing.
            AnimationEndListener endListener = animationEndListener;
            animationEndListener = null;
            if (endListener != null) {
                endListener.onAnimationEnd();
            }
        }
    };

    /**
     * Places the handle below the anchor when there is one, else at the manager's position; the
     * side comes from isStickeeOnRight (the frames are already flipped for it).
     */
    public StickeezLayout(Activity activity, LayoutListener listener, StickeezManager.LayoutProvider provider) {
        super(activity);
        this.listener = listener;
        this.provider = provider;
        StickeezManager manager = StickeezManager.getInstance();
        upAnimation = manager.upAnimation;
        idleAnimation = manager.idleAnimation;
        outAnimation = manager.outAnimation;

        int side = manager.isStickeeOnRight() ? Gravity.RIGHT : Gravity.LEFT;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        int topMargin = provider.getTopMargin();
        // -1 means no anchor. The manager's position then picks only the vertical gravity, and the
        // side stays from isStickeeOnRight.
        if (topMargin != -1) {
            params.gravity = Gravity.TOP | side;
            params.topMargin = topMargin;
        } else {
            switch (manager.stickeezPosition) {
                case TOP_LEFT:
                case TOP_RIGHT:
                    params.gravity = Gravity.TOP | side;
                    // Top positions start below the window's top inset rather than at the very top
                    // of the decor view.
                    params.topMargin = provider.getWindowTopInset();
                    break;
                case MIDDLE_LEFT:
                case MIDDLE_RIGHT:
                    params.gravity = Gravity.CENTER_VERTICAL | side;
                    break;
                default:
                    params.gravity = Gravity.BOTTOM | side;
                    break;
            }
        }

        box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(side);
        addView(box, params);

        closeView = new ImageView(activity);
        closeView.setVisibility(GONE);
        closeView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                StickeezLayout.this.listener.onDismiss();
            }
        });
        box.addView(closeView);

        // The manager handles direct and interstitial clicks; a banner click opens the pages here.
        handleView = new ImageView(activity);
        handleView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (!StickeezLayout.this.provider.handleClick()) {
                    openPages();
                    StickeezLayout.this.listener.onHandleClicked();
                }
            }
        });
        box.addView(handleView);
    }

    public void setCloseDrawable(Drawable drawable) {
        closeView.setImageDrawable(drawable);
        closeView.setVisibility(VISIBLE);
    }

    public void setPageDrawables(Drawable background, Drawable arrow) {
        pageBackground = background;
        pageArrow = arrow;
    }

    public void setAds(JSONArray ads) {
        this.ads = ads;
    }

    /**
     * Plays the up animation once, then loops the idle animation.
     */
    public void showHandle() {
        play(upAnimation);
        // The idle loop replaces the up animation after its total duration. The exit and release
        // both remove this callback, so idle never overrides them.
        MobileCore.getUiHandler().postDelayed(idleRunnable, AnimationLoader.getTotalDuration(upAnimation));
    }

    /**
     * Leaves the handle state; the exit runs once the manager sets the end listener.
     */
    public void hideHandle() {
        listener.onDismiss();
    }

    /**
     * Starts the exit (pages collapse, the out animation plays) unless it already runs, and calls
     * the listener once at its end. A detached or released layout calls it at once.
     */
    public void setAnimationEndListener(AnimationEndListener endListener) {
        animationEndListener = endListener;
        // The listener is stored before this check so the posted runnable finds it. It is posted
        // rather than called, so the listener always runs after this method returns.
        if (released || getParent() == null) {
            MobileCore.getUiHandler().post(animationEndRunnable);
            return;
        }
        // A second call while exiting only replaces the listener; the pending end runnable calls
        // the newest one.
        if (exiting) {
            return;
        }
        exiting = true;
        // Without this, a pending idle start could replace the out animation while it plays.
        MobileCore.getUiHandler().removeCallbacks(idleRunnable);
        if (pager != null) {
            // The handle was hidden while the pages showed; it must be visible again for the out
            // animation to be seen.
            box.removeView(pager);
            handleView.setVisibility(VISIBLE);
        }
        play(outAnimation);
        MobileCore.getUiHandler().postDelayed(animationEndRunnable, AnimationLoader.getTotalDuration(outAnimation));
    }

    /**
     * Stops and drops the animations (the manager recycles their frames) and drops the listeners.
     */
    public void release() {
        released = true;
        MobileCore.getUiHandler().removeCallbacks(idleRunnable);
        MobileCore.getUiHandler().removeCallbacks(animationEndRunnable);
        // Call at most once: the animation fields are nulled below.
        upAnimation.stop();
        idleAnimation.stop();
        outAnimation.stop();
        // The view lets go of the drawable before the manager recycles the frames.
        handleView.setImageDrawable(null);
        upAnimation = null;
        idleAnimation = null;
        outAnimation = null;
        listener = null;
        animationEndListener = null;
    }

    private void play(AnimationDrawable animation) {
        handleView.setImageDrawable(animation);
        // start() does nothing on an animation that is already running, so stop() first makes it
        // restart from the first frame.
        animation.stop();
        animation.start();
    }

    /**
     * Shows one banner page per ad in place of the handle; every page shown is reported, the
     * first included.
     */
    private void openPages() {
        // With no ads, nothing opens, but the click listener is still notified.
        if (ads == null) {
            return;
        }
        try {
            // Each page is one screen width wide, and so is the pager.
            int pageWidth = getResources().getDisplayMetrics().widthPixels;
            pager = new PagedScrollView(getContext(), null, pageWidth);
            LinearLayout pages = new LinearLayout(getContext());
            pager.addView(pages);
            for (int i = 0; i < ads.length(); i++) {
                StickeezPageFactory.StickeePageData data = new StickeezPageFactory.StickeePageData(
                        StickeezPageFactory.StikeezPageTypes.SIMPLE_BANNER, pageBackground, pageArrow, ads.getJSONObject(i));
                pages.addView(StickeezPageFactory.newPage(getContext(), data, listener), new LinearLayout.LayoutParams(pageWidth, LayoutParams.WRAP_CONTENT));
            }
            pager.setPageListener(new PagedScrollView.OnPageChangedListener() {
                public void onPageChanged(int page) {
                    // optJSONObject gives null for a page index past the end of the array.
                    listener.loadBannerAds(ads.optJSONObject(page));
                }
            });
            handleView.setVisibility(GONE);
            box.addView(pager, new LinearLayout.LayoutParams(pageWidth, LayoutParams.WRAP_CONTENT));
            // The first page is reported here; the page listener reports the pages reached later.
            listener.loadBannerAds(ads.getJSONObject(0));
        } catch (JSONException e) {
            // JSON errors are reported, not thrown, so a handle click cannot crash the app.
            ErrorReporter.report(ReportConstants.ReportType.REPORT_TYPE_ERROR).setException(e).send();
        }
    }
}
