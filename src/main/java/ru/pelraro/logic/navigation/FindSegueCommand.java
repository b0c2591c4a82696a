/*
 * Maps a clicked URL to a NavigationResult by offering it, possibly unwrapped from a redirect
 * link, to an ordered list of link handlers until one accepts it. It runs on the "IPC" executor
 * and reads the clicker config flags once, at construction. It sends one analytics event for links
 * to the fee payment page that carry sig and id parameters. When the clicker config is enabled, it
 * also sends an event on each resolved link, recording whether the URL was rewritten and whether a
 * TrustedUrlHandler took it.
 */
package ru.pelraro.logic.navigation;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.regex.Pattern;

import park.exchange.client.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsFormatter;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.DetachedAnalyticsContext;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.logic.navigation.handler.LinkHandler;
import ru.pelraro.logic.navigation.handler.TrustedUrlHandler;
import ru.pelraro.mailbox.cmd.BaseCommand;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.CommandParams;

public class FindSegueCommand extends BaseCommand {

    /**
     * Maps a URL to the "click" label only when it contains the marker, "sig=" and "id="; any
     * other URL returns null and sets rejected, which stays set for the life of the instance, so
     * reportFees creates a new filter for each URL.
     */
    static class ClickFilter implements AnalyticsFormatter<String> {
        private final String marker;
        private boolean rejected;

        ClickFilter(String marker) {
            this.marker = marker;
        }

        @Override
        public String format(String data) {
            if (data.contains(marker) && data.contains("sig=") && data.contains("id=")) {
                return "click";
            }
            rejected = true;
            return null;
        }

        public boolean isRejected() {
            return rejected;
        }
    }

    public static class FindSegueParams {
        private final String url;
        private final List<LinkHandler> handlers;

        public FindSegueParams(String url, List<LinkHandler> handlers) {
            this.url = url;
            this.handlers = handlers;
        }

        public String getUrl() {
            return url;
        }

        public List<LinkHandler> getHandlers() {
            return handlers;
        }

        /**
         * Equality covers the URL and the handler list, so the result for two params depends on
         * how the handlers' own equals compares them.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            FindSegueParams that = (FindSegueParams) o;
            return Objects.equals(url, that.url) &&
                    Objects.equals(handlers, that.handlers);
        }

        @Override
        public int hashCode() {
            return Objects.hash(url, handlers);
        }
    }

    private final Context context;
    private final Configuration.ConfigFlags config;

    @Nullable
    @Override
    protected Object onExecute(CommandParams params) {
        return findSegue(params);
    }

    public FindSegueCommand(Context context, FindSegueParams params) {
        super(params);
        this.context = context;
        config = ConfigProvider.from(this.context).getConfiguration().getClickerFlags();
    }

    @NonNull
    @Override
    protected CodeExecutor selectCodeExecutor(CommandParams params) {
        return params.getExecutor("IPC");
    }

    @Nullable
    protected NavigationResult findSegue(CommandParams params) {
        // The params argument is not read; the URL and handlers come from the command's own
        // params, and handlers see the rewritten URL.
        final String url = rewriteUrl(((FindSegueParams) getParams()).getUrl());
        reportFees(url);
        NavigationResult segue = null;
        // Handlers are tried in list order and the first non-null result wins; if none accepts,
        // null is returned and no open event is sent.
        for (LinkHandler handler : ((FindSegueParams) getParams()).getHandlers()) {
            segue = handler.resolve(url);
            if (segue != null) {
                if (config.isEnabled()) {
                    // Clicker is true when rewriteUrl changed the URL, that is, when it was an
                    // unwrapped redirect.
                    reportOpen(!TextUtils.equals(url, ((FindSegueParams) getParams()).getUrl()),
                            handler instanceof TrustedUrlHandler);
                }
                break;
            }
        }
        return segue;
    }

    @Analytics
    private void reportFees(String url) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        ClickFilter formatter = new ClickFilter(getFeesLink());
        // String.valueOf turns a null label into "null", but the check below keeps rejected URLs
        // from ever being sent.
        params.put("Action", String.valueOf(formatter.format(url)));
        boolean reject = formatter.isRejected();
        if (!(context instanceof DetachedAnalyticsContext) && !reject) {
            AnalyticsTracker.from(context).trackEvent("FinesURLIdSig_Action", params);
        }
    }

    @Keep
    private String getFeesLink() {
        return context.getString(R.string.fee_payments_link);
    }

    @Analytics
    private void reportOpen(boolean clicker, boolean trusted) {
        Context context = getContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("clicker", String.valueOf(clicker));
        params.put("trusted", String.valueOf(trusted));
        if (!(context instanceof DetachedAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("ReadViewOpenURL_Action", params);
        }
    }

    // Unwraps redirect links matching the configured pattern to the target from their "url" parameter;
    // a link without one stays as it is
    private String rewriteUrl(String url) {
        if (config.isEnabled() && Pattern.compile(config.getUrlPattern()).matcher(url).matches()) {
            String inner = Uri.parse(url).getQueryParameter("url");
            if (inner == null) {
                return url;
            } else if (TextUtils.isEmpty(Uri.parse(inner).getScheme())) {
                return new Uri.Builder().scheme("http").encodedAuthority(inner).toString();
            } else {
                return inner;
            }
        } else {
            return url;
        }
    }

    @Keep
    public Context getContext() {
        return context;
    }
}
