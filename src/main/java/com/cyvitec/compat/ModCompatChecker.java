/*
 * Collects sub-mod problems reported by `SubModManager` into a list of `CompatIssue` records and
 * caches that list on the first `check()`. `hasIssues` and `getIssueCount` both go through
 * `check()`, so they share the cached list. `clearCache` makes the next call rebuild the list from
 * the manager.
 */
package com.cyvitec.compat;

import com.cyvitec.engine.api.ICyvitecSubMod;
import com.cyvitec.engine.submod.SubModManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Mod 兼容检测报告
 * 汇总加载失败和存在 API 版本警告的子模组
 */
public class ModCompatChecker {

    /** 兼容报告条目 */
    public record CompatIssue(
            String modId,
            String modName,
            String description,
            String downloadUrl
    ) {}

    /**
     * Null means the list has not been built yet. An empty list is a valid cached result meaning
     * no issues, and it is not rebuilt.
     */
    private static List<CompatIssue> cachedIssues = null;

    /**
     * 检测所有已安装模组的兼容性
     * @return 存在兼容问题的模组列表
     */
    public static List<CompatIssue> check() {
        // The cached list is returned as-is. Later changes in `SubModManager` are not seen until
        // `clearCache` is called.
        if (cachedIssues != null) {
            return cachedIssues;
        }

        List<CompatIssue> issues = new ArrayList<>();

        // 加载失败的子模组
        Map<String, String> failed = SubModManager.getFailedSubMods();
        // Each failure entry becomes one issue: the key becomes `modId`, the value becomes the
        // description, and `downloadUrl` is null.
        for (var entry : failed.entrySet()) {
            ICyvitecSubMod sm = SubModManager.get(entry.getKey());
            // The name falls back to the sub-mod ID when `SubModManager.get` returns null.
            String name = sm != null ? sm.getName() : entry.getKey();
            issues.add(new CompatIssue(entry.getKey(), name, entry.getValue(), null));
        }

        // API 版本警告
        Map<String, String> apiWarnings = SubModManager.getApiVersionWarnings();
        // A sub-mod present in both maps yields two issues, with the failure listed first.
        for (var entry : apiWarnings.entrySet()) {
            ICyvitecSubMod sm = SubModManager.get(entry.getKey());
            String name = sm != null ? sm.getName() : entry.getKey();
            issues.add(new CompatIssue(entry.getKey(), name, entry.getValue(), null));
        }

        cachedIssues = issues;
        return issues;
    }

    /**
     * 是否有不兼容的模组
     */
    public static boolean hasIssues() {
        return !check().isEmpty();
    }

    /**
     * 清除缓存
     */
    public static void clearCache() {
        cachedIssues = null;
    }

    /**
     * 获取兼容问题总数
     */
    public static int getIssueCount() {
        return check().size();
    }
}
