/*
 * Records, per submod id, when loading began and how it ended, then logs one line per outcome and
 * a total. A caller should call onSubModLoading before the matching outcome call, because an id
 * with no recorded start is logged with zero time. Every public method synchronizes on the class,
 * which guards the three maps, and LinkedHashMap keeps the report in the order each id first
 * finished.
 */
package com.cyvitec.engine.monitor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 子mod加载耗时监控：记录每个子mod的结果与耗时，printReport() 输出汇总。
 */
public class ModLoadMonitor {

    private static final Logger LOGGER = LogManager.getLogger("CyvitecEngine/ModLoadMonitor");

    private static final Map<String, Long> startNanos = new LinkedHashMap<>();
    private static final Map<String, String> results = new LinkedHashMap<>();
    private static final Map<String, Long> durations = new LinkedHashMap<>();

    /**
     * Drops earlier runs so a later report holds only what is recorded after this call.
     */
    public static synchronized void init() {
        startNanos.clear();
        results.clear();
        durations.clear();
    }

    public static synchronized void onSubModLoading(String id) {
        startNanos.put(id, System.nanoTime());
    }

    public static synchronized void onSubModLoaded(String id) {
        finish(id, "已加载");
    }

    public static synchronized void onSubModFailed(String id, String reason, Throwable t) {
        finish(id, "失败: " + reason + (t != null ? " (" + t + ")" : ""));
    }

    public static synchronized void onSubModSkipped(String id, String reason) {
        finish(id, "跳过: " + reason);
    }

    public static synchronized void onSubModDisabled(String id) {
        finish(id, "已禁用");
    }

    private static void finish(String id, String result) {
        // Removing the start means a second outcome for the same id records zero time and
        // overwrites the earlier result text.
        Long start = startNanos.remove(id);
        durations.put(id, start == null ? 0L : System.nanoTime() - start);
        results.put(id, result);
    }

    public static synchronized void printReport() {
        long total = 0;
        LOGGER.info("[Cyvitec] ====== 子mod加载报告 ({} 个) ======", results.size());
        for (Map.Entry<String, String> e : results.entrySet()) {
            // finish always writes both maps, so each result has a duration and the default only
            // guards the lookup.
            long nanos = durations.getOrDefault(e.getKey(), 0L);
            total += nanos;
            // Nanoseconds to milliseconds with two decimals, e.g. 1,234,567 ns prints as 1.23 (the
            // decimal mark follows the default locale).
            LOGGER.info("[Cyvitec]   {} — {} — {} ms", e.getKey(), e.getValue(), String.format("%.2f", nanos / 1_000_000.0));
        }
        LOGGER.info("[Cyvitec] 子mod总加载耗时: {} ms", String.format("%.2f", total / 1_000_000.0));
    }
}
