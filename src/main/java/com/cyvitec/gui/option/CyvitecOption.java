package com.cyvitec.gui.option;

import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * 繁黛设置数据模型 — 统一表示一个设置项。
 *
 * <p>每个设置项由 {@code id} 唯一标识，属于某个 {@code category}，
 * 类型为 {@link Type}，具体行为由 getter/setter/action 回调定义。</p>
 *
 * <h3>用法示例</h3>
 * <pre>{@code
 * CyvitecOption.slider(
 *     "fps_limit",
 *     Component.literal("帧率限制"),
 *     0, 240, 30, 0,
 *     () -> currentFps,
 *     v -> setFps((int) v),
 *     Component.literal(" fps"),
 *     "video",
 *     "cyvitec_engine.option.fps_limit.desc"
 * )
 * }</pre>
 *
 * <p>注册后自动由 {@link CyvitecOptionRegistry} 管理，
 * 由 {@link CyvitecOptionPanel} 动态渲染。</p>
 */
public final class CyvitecOption {

    /** 设置类型。 */
    public enum Type {
        /** 滑动条 — 拖拽调整数值 */
        SLIDER,
        /** 开关 — 点击切换布尔值 */
        TOGGLE,
        /** 按钮 — 点击执行动作 */
        ACTION
    }

    // ================================================================
    //  基础字段
    // ================================================================

    /** 唯一标识，用于查找。 */
    public final String     id;

    /** 设置类型 ({@link Type})。 */
    public final Type       type;

    /** 显示名称（Component）。 */
    public final Component  label;

    /** 所属面板分类: "info" / "general" / "video" / "advanced" / "priority" */
    public final String     category;

    // ================================================================
    //  SLIDER 专用
    // ================================================================

    /** 滑动条最小值。 */
    public final double min;

    /** 滑动条最大值。 */
    public final double max;

    /** 步进值（不大于 0 时面板按 1 处理）。 */
    public final double step;

    /** 数值精度（0=整数, 1=一位小数, 2=两位…）。 */
    public final int precision;

    /** 获取当前滑条值的回调。 */
    public final DoubleSupplier getter;

    /** 设置滑条值的回调。 */
    public final DoubleConsumer setter;

    /** 滑条值后缀显示（如 " ch", " fps"）。 */
    public final Component suffix;

    // ================================================================
    //  TOGGLE 专用
    // ================================================================

    /** 获取当前开关状态的回调。 */
    public final Supplier<Boolean> toggleGetter;

    /** 切换开关状态的回调（无参，内部管理状态）。 */
    public final Runnable toggler;

    /** 开状态显示文本（如 "开"）。 */
    public final Component onLabel;

    /** 关状态显示文本（如 "关"）。 */
    public final Component offLabel;

    // ================================================================
    //  ACTION 专用
    // ================================================================

    /** 按钮点击回调。 */
    public final Runnable action;

    /** 是否为导航按钮（打开子页面等）。 */
    public final boolean isNavigation;

    // ================================================================
    //  描述
    // ================================================================

    /** 帮助描述的 i18n 键，为 null 时不显示帮助按钮 */
    public final String descriptionKey;

    /**
     * Only the factory methods call this. Each fills the fields of its own Type and leaves the
     * rest null, 0 or false, so fields of another type must not be read (getter is null on a
     * TOGGLE, action is null on a SLIDER).
     */
    private CyvitecOption(
            String id, Type type, Component label, String descriptionKey,
            double min, double max, double step, int precision,
            DoubleSupplier getter, DoubleConsumer setter, Component suffix,
            Supplier<Boolean> toggleGetter, Runnable toggler,
            Component onLabel, Component offLabel,
            Runnable action, boolean isNavigation,
            String category) {
        // The registry compares ids with equals() on the stored id, so an id must never be null.
        this.id = id;
        this.type = type;
        this.label = label;
        // A null key makes the panel skip the help button and keep the main widget centred on cx.
        this.descriptionKey = descriptionKey;
        this.min = min;
        this.max = max;
        this.step = step;
        this.precision = precision;
        this.getter = getter;
        this.setter = setter;
        this.suffix = suffix;
        this.toggleGetter = toggleGetter;
        this.toggler = toggler;
        this.onLabel = onLabel;
        this.offLabel = offLabel;
        this.action = action;
        this.isNavigation = isNavigation;
        this.category = category;
    }

    // ================================================================
    //  便捷工厂方法
    // ================================================================

    /**
     * 创建一个滑动条选项。
     *
     * @param id             唯一标识
     * @param label          显示名
     * @param min            最小值
     * @param max            最大值
     * @param step           步进值（不大于 0 时按 1 处理）
     * @param precision      精度（0=整数, 1=一位小数）
     * @param getter         获取当前值
     * @param setter         设置值
     * @param suffix         后缀显示（如 " ch"）
     * @param category       分类
     * @param descriptionKey 帮助描述的 i18n 键，可为 null
     */
    public static CyvitecOption slider(
            String id, Component label,
            double min, double max, double step, int precision,
            DoubleSupplier getter, DoubleConsumer setter,
            Component suffix, String category, String descriptionKey) {
        // SLIDER keeps the toggle and action fields null and isNavigation false, so a slider
        // always renders at the full slider width.
        return new CyvitecOption(id, Type.SLIDER, label, descriptionKey,
                min, max, step, precision, getter, setter, suffix,
                null, null, null, null, null, false, category);
    }

    /**
     * 创建一个整数滑动条选项（精度自动为 0）。
     */
    public static CyvitecOption intSlider(
            String id, Component label,
            int min, int max, int step,
            IntGetter getter, IntSetter setter,
            Component suffix, String category, String descriptionKey) {
        // The slider reports doubles. Math.round sends a value between steps to the nearest int
        // (7.6 becomes 8, 7.4 becomes 7) where a plain cast would always drop the fraction. The
        // int bounds and step widen to double without loss.
        return slider(id, label, min, max, step, 0,
                () -> getter.get(),
                v -> setter.set((int) Math.round(v)),
                suffix, category, descriptionKey);
    }

    /**
     * 创建一个开关选项。
     *
     * @param id             唯一标识
     * @param label          显示名
     * @param getter         获取当前状态
     * @param toggler        切换状态
     * @param onLabel        开状态文本
     * @param offLabel       关状态文本
     * @param category       分类
     * @param descriptionKey 帮助描述的 i18n 键，可为 null
     */
    public static CyvitecOption toggle(
            String id, Component label,
            Supplier<Boolean> getter, Runnable toggler,
            Component onLabel, Component offLabel,
            String category, String descriptionKey) {
        // isNavigation is fixed to false here, and the panel sizes toggles by isNavigation, so
        // toggles are always BTN_W wide. The slider fields stay 0 or null.
        return new CyvitecOption(id, Type.TOGGLE, label, descriptionKey,
                0, 0, 0, 0, null, null, null,
                getter, toggler, onLabel, offLabel,
                null, false, category);
    }

    /**
     * 创建一个按钮选项。
     *
     * @param id             唯一标识
     * @param label          按钮文本
     * @param action         点击回调
     * @param isNavigation   是否为导航按钮
     * @param category       分类
     * @param descriptionKey 帮助描述的 i18n 键，可为 null
     */
    public static CyvitecOption action(
            String id, Component label,
            Runnable action, boolean isNavigation,
            String category, String descriptionKey) {
        // isNavigation only changes the button width in the panel: 100 when true, BTN_W otherwise.
        // The callback may be null; clicking then does nothing.
        return new CyvitecOption(id, Type.ACTION, label, descriptionKey,
                0, 0, 0, 0, null, null, null,
                null, null, null, null,
                action, isNavigation, category);
    }

    // ================================================================
    //  辅助接口
    // ================================================================

    @FunctionalInterface
    public interface IntGetter { int get(); }

    /**
     * These primitive int interfaces keep intSlider callers in ints. Conversion to and from double
     * happens only in intSlider's adapters.
     */
    @FunctionalInterface
    public interface IntSetter { void set(int value); }
}
