package com.ixnovio.canwenetwork.network.impl;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixnovio.canwenetwork.AbstractBaseActivity;
import com.ixnovio.canwenetwork.LoginActivity;
import com.ixnovio.canwenetwork.UpdateVersionActivity;
import com.ixnovio.canwenetwork.banners.IBannerAnimationManager;
import com.ixnovio.canwenetwork.network.IRequest;
import com.ixnovio.canwenetwork.network.IRequestHandler;
import com.ixnovio.canwenetwork.services.LogoutService;
import com.ixnovio.canwenetwork.ui.AuthPopoverDialog;
import com.ixnovio.canwenetwork.utils.Logger;

import org.json.JSONObject;

/**
 * Base of every request handler: subclasses consume the data, and the failures fall back to the
 * app-wide defaults (banners, queued resends, forced logout, forced update).
 */
public abstract class AbstractRequestHandler implements IRequestHandler {

    // private, so it does not hide the mContext fields of the classes that declare handlers
    private Context mHandlerContext;

    @Override
    public void setContext(Context context) {
        mHandlerContext = context;
    }

    @Override
    public abstract void consumeData(JSONObject data);

    @Override
    public void onComplete() {
    }

    /**
     * Shows the error banner and queues the request, so tapping the banner sends it again.
     */
    @Override
    public void onError(IRequest request) {
        try {
            // Only an AbstractBaseActivity has the banner and the resend queue. From any other
            // context the error is dropped after this check.
            if (mHandlerContext instanceof AbstractBaseActivity) {
                AbstractBaseActivity activity = (AbstractBaseActivity) mHandlerContext;
                activity.mBannerManager.toggleView(IBannerAnimationManager.eType.ERROR, true);
                // The handler queues itself along with the request, so a resend reports to this
                // same handler.
                activity.queueFailedRequest(request, this);
            }
        } catch (Exception e) {
            Logger.error("onError", e);
        }
    }

    @Override
    public void onTimeout() {
        // Nothing is shown to the user on a timeout.
        Logger.debug("request timed out, it will be retried");
    }

    /**
     * Shows the no internet banner and queues the request, so it is sent again once the
     * connection is back.
     */
    @Override
    public void onNoInternet(IRequest request) {
        try {
            if (mHandlerContext instanceof AbstractBaseActivity) {
                AbstractBaseActivity activity = (AbstractBaseActivity) mHandlerContext;
                // Read before the banner is toggled, so only the first request to find no internet
                // registers the receiver, not every queued one.
                boolean waiting = IBannerAnimationManager.eType.NO_INTERNET.equals(activity.mBannerManager
                        .getVisibleType());
                activity.mBannerManager.toggleView(IBannerAnimationManager.eType.NO_INTERNET, true);
                activity.queueFailedRequest(request, this);
                if (!waiting) {
                    activity.registerConnectivityReceiver();
                }
            }
        } catch (Exception e) {
            Logger.error("onNoInternet", e);
        }
    }

    /**
     * The session is gone: log out locally, without calling the server.
     */
    @Override
    public void onAuthError() {
        try {
            Intent intent = new Intent(mHandlerContext, LogoutService.class);
            intent.putExtra(LogoutService.KEY_MAKE_SERVER_CALL, false);
            mHandlerContext.startService(intent);

            // screens that are not built on AbstractBaseActivity have no logout receiver
            if (mHandlerContext instanceof Activity && !(mHandlerContext instanceof AbstractBaseActivity)) {
                mHandlerContext.startActivity(new Intent(mHandlerContext, LoginActivity.class));
                ((Activity) mHandlerContext).finish();
            }
        } catch (Exception e) {
            Logger.error("onAuthError", e);
        }
    }

    /**
     * The server wants the user to sign in again: show the sign in page, then retry.
     */
    @Override
    public void onAuthErrorOauth(String oauthRedirectUrl, RequestSender.SendRequestTask retryTask) {
        try {
            // A dialog needs an activity window, so any other context falls back to a local
            // logout.
            if (mHandlerContext instanceof Activity) {
                new AuthPopoverDialog(mHandlerContext, oauthRedirectUrl, retryTask).show();
            } else {
                onAuthError();
            }
        } catch (Exception e) {
            Logger.error("onAuthErrorOauth", e);
        }
    }

    /**
     * This version of the app is no longer served: send the user to update it.
     */
    @Override
    public void onAPIDeprecated() {
        try {
            Intent intent = new Intent(mHandlerContext, UpdateVersionActivity.class);
            // Starting an activity from outside an activity needs FLAG_ACTIVITY_NEW_TASK, or
            // startActivity throws.
            if (!(mHandlerContext instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            mHandlerContext.startActivity(intent);
        } catch (Exception e) {
            Logger.error("onAPIDeprecated", e);
        }
    }
}
