/*
 * Tags each statistic with the package name and the page's simple class name, so package a.b and
 * page PayPage give "a.b/PayPage", and sends it through ErrorReporter.send.
 */
package sdk.pay.util;

import android.app.Activity;

/**
 * 支付页事件与返回码统计, 经 ErrorReporter 发往网关
 */
public class StatsReporter {
    private final String source;

    public StatsReporter(Activity activity) {
        this(activity, activity);
    }

    // page: 发出统计的页面
    public StatsReporter(Activity activity, Object page) {
        this.source = activity.getPackageName() + "/" + page.getClass().getSimpleName();
    }

    public void reportEvent(String event) {
        Logger.debug("stats event " + event);
        // A null event is sent as "open".
        ErrorReporter.send("event", source, event == null ? "open" : event);
    }

    public void reportCode(long code) {
        Logger.debug("stats code " + code);
        ErrorReporter.send("code", source, String.valueOf(code));
    }
}
