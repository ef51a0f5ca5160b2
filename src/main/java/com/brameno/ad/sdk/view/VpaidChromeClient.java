/*
 * Chrome client for the VPAID web view, reaching the ad through the setup task that created it. It
 * grants page permission requests only when the request's origin matches the VPAID template's
 * scheme, host and port, and denies all others. It also hands fullscreen custom-view show and hide
 * calls to the ad's web view.
 */
package com.brameno.ad.sdk.view;

import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;

import com.brameno.ad.sdk.util.Util;

/**
 * Chrome client of the VPAID web view
 */
final class VpaidChromeClient extends WebChromeClient {
    final VpaidWebViewSetupTask owner;

    VpaidChromeClient(final VpaidWebViewSetupTask param) {
        this.owner = param;
    }

    /**
     * Grants the resources the page requests when the request comes from the origin of the VPAID template
     */
    @Override
    public final void onPermissionRequest(final PermissionRequest request) {
        // PermissionRequest exists from API 21, so on older versions nothing is granted or denied
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (isTemplateOrigin(request.getOrigin())) {
                request.grant(request.getResources());
            } else {
                request.deny();
            }
        }
    }

    /**
     * Scheme and host compare without case, and ports must be equal, with -1 meaning no explicit
     * port. For example, the template's host with no port against an origin on port 8443 compares
     * -1 to 8443 and is refused. A null origin or an empty template always gives false.
     */
    private boolean isTemplateOrigin(final Uri origin) {
        final String template = this.owner.outer.vpaidTemplate;
        if (origin == null || Util.isNull(template)) {
            return false;
        }
        final Uri templateUri = Uri.parse(template);
        return origin.getScheme() != null && origin.getScheme().equalsIgnoreCase(templateUri.getScheme())
                && origin.getHost() != null && origin.getHost().equalsIgnoreCase(templateUri.getHost())
                && origin.getPort() == templateUri.getPort();
    }

    /**
     * The web view's own onShowCustomView receives the view and callback unchanged.
     */
    @Override
    public final void onShowCustomView(final View view, final CustomViewCallback callback) {
        //noinspection deprecation
        this.owner.outer.rhythmVpaidAdView.onShowCustomView(view, callback);
    }

    @Override
    public final void onHideCustomView() {
        // Hiding is skipped when the web view has already been released.
        if (null != this.owner.outer.rhythmVpaidAdView) {
            //noinspection deprecation
            this.owner.outer.rhythmVpaidAdView.onHideCustomView();
        }
    }
}
