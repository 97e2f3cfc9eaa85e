/*
 * Builds the Minecraft widgets for one settings category from the options registered in
 * CyvitecOptionRegistry. Each option is stacked vertically from a start Y and centred on a given
 * X. Each option becomes a slider or a button by its type, and options that have a description key
 * also get a small "?" button to the right that opens a help screen. Toggle buttons re-initialise
 * the whole current screen after flipping, so their labels are rebuilt from fresh state.
 * estimateHeight mirrors the vertical layout so callers can place content below the panel.
 */
package com.cyvitec.gui.option;

import com.cyvitec.engine.submod.SubModManager;
import com.cyvitec.gui.HelpScreen;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.function.DoubleConsumer;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.gui.widget.ExtendedSlider;

/**
 * 通用设置面板 — 从 {@link CyvitecOptionRegistry} 按分类动态渲染所有设置项。
 *
 * <p>每个 Tab 只需要调用 {@link #buildWidgets(int, int)} 即可。</p>
 *
 * <h3>用法</h3>
 * <pre>{@code
 * CyvitecOptionPanel panel = new CyvitecOptionPanel("video");
 * List<AbstractWidget> widgets = panel.buildWidgets(centerX, startY);
 * widgets.forEach(this::addRenderableWidget);
 * currentY = startY + CyvitecOptionPanel.estimateHeight("video");
 * }</pre>
 */
public class CyvitecOptionPanel {

    // ================================================================
    //  常量
    // ================================================================

    private static final int SLIDER_W = 200;
    private static final int SLIDER_H = 20;
    private static final int BTN_W = 200;
    private static final int BTN_H = 24;
    private static final int HELP_BTN_W = 18;
    private static final int HELP_BTN_H = 18;
    private static final int GAP = 6;
    private static final int HELP_GAP = 4;

    /**
     * The category key passed to the registry on every buildWidgets call, so options registered
     * after the panel is created still appear on the next build.
     */
    private final String category;

    public CyvitecOptionPanel(String category) {
        this.category = category;
    }

    /**
     * 构建该分类下所有设置项的 Widget 列表。
     *
     * @param cx      水平中心 X 坐标
     * @param startY  起始 Y 坐标
     * @return Widget 列表
     */
    public List<AbstractWidget> buildWidgets(int cx, int startY) {
        // Options come back in registration order, which is also the top-to-bottom order on
        // screen.
        List<CyvitecOption> options = CyvitecOptionRegistry.getByCategory(category);
        if (options.isEmpty()) {
            return new ArrayList<>();
        }

        List<AbstractWidget> result = new ArrayList<>();
        int y = startY;

        for (CyvitecOption opt : options) {
            AbstractWidget w = createWidget(opt, cx, y);
            // The widget is first placed centred on cx and is only shifted when a help button has
            // to fit beside it.
            if (w != null) {
                // 主 widget 居中偏左，右侧留出帮助按钮空间
                if (opt.descriptionKey != null) {
                    // Shifts the pair so widget plus gap plus help button is centred as a group.
                    // Example: cx=200 and width 200 gives x = 200-100-9-2 = 89, so the widget
                    // spans 89..289.
                    w.setX(cx - w.getWidth() / 2 - HELP_BTN_W / 2 - HELP_GAP / 2);
                }
                result.add(w);

                // Help buttons sit beside their widget, so only the main widget's height plus GAP
                // advances the row.
                y += w.getHeight() + GAP;

                // 有描述时在右侧添加帮助按钮
                if (opt.descriptionKey != null) {
                    // With the same example, helpX = 200+100-9+2 = 293, which leaves the 4-pixel
                    // HELP_GAP after the widget's right edge at 289.
                    int helpX = cx + w.getWidth() / 2 - HELP_BTN_W / 2 + HELP_GAP / 2;
                    // Centres the 18-pixel help button vertically: one pixel down for a 20-high
                    // slider, three pixels down for a 24-high button.
                    int helpY = w.getY() + (w.getHeight() - HELP_BTN_H) / 2;
                    Button helpBtn = Button.builder(
                            Component.literal("?"),
                            b -> {
                                Minecraft mc = Minecraft.getInstance();
                                // The screen shown when clicked becomes the help screen's parent,
                                // and the option's label is used as its title.
                                mc.setScreen(new HelpScreen(mc.screen, opt.label,
                                        opt.descriptionKey));
                            })
                            .bounds(helpX, helpY, HELP_BTN_W, HELP_BTN_H)
                            .build();
                    result.add(helpBtn);
                }
            }
        }

        return result;
    }

    /**
     * 构建返回按钮 Widget，放在面板底部。
     *
     * @param cx     水平中心
     * @param y      Y 坐标
     * @param parentScreen 返回时跳转的 Screen
     * @return 按钮
     */
    public static Button createBackButton(int cx, int y, Screen parentScreen) {
        // Fixed 100-wide button centred on cx, independent of the 200-wide option widgets.
        Minecraft mc = Minecraft.getInstance();
        return Button.builder(
                Component.translatable("cyvitec_engine.screen.settings.back"),
                b -> mc.setScreen(parentScreen)
        ).bounds(cx - 50, y, 100, BTN_H).build();
    }

    // ================================================================
    //  Widget 创建
    // ================================================================

    private AbstractWidget createWidget(CyvitecOption opt, int cx, int y) {
        // The switch covers every Type constant, so each registered option maps to exactly one
        // widget kind.
        return switch (opt.type) {
            case SLIDER -> createSlider(opt, cx, y);
            case TOGGLE -> createToggle(opt, cx, y);
            case ACTION -> createAction(opt, cx, y);
        };
    }

    private AbstractWidget createSlider(CyvitecOption opt, int cx, int y) {
        // Reads the live value once at build time; later changes made elsewhere show only after
        // the widgets are rebuilt.
        double currentVal = opt.getter.getAsDouble();
        // A stored value outside [min, max] is pulled to the nearest bound, so the slider never
        // starts off its track.
        currentVal = clamp(currentVal, opt.min, opt.max);

        Component prefix = Component.literal("").append(opt.label)
                .append(Component.literal(": ").withStyle(ChatFormatting.YELLOW));

        // A non-positive step falls back to 1.0 and a null suffix to an empty component. The
        // setter is handed straight to the slider, which calls it on every value change.
        return new CyvitecExtendedSlider(
                cx - SLIDER_W / 2, y, SLIDER_W, SLIDER_H,
                prefix,
                opt.suffix != null ? opt.suffix : Component.literal(""),
                opt.min, opt.max, currentVal,
                opt.step > 0 ? opt.step : 1.0,
                opt.precision,
                opt.setter
        );
    }

    private AbstractWidget createToggle(CyvitecOption opt, int cx, int y) {
        // The on/off text is fixed into the button label here, which is why clicking must rebuild
        // the screen to show the new state.
        boolean current = opt.toggleGetter.get();
        Component fullText = Component.literal("")
                .append(opt.label)
                .append(Component.literal(": "))
                .append(current ? opt.onLabel : opt.offLabel);

        // Navigation options use a narrower 100-wide button instead of the 200-wide default.
        int w = opt.isNavigation ? 100 : BTN_W;
        return Button.builder(fullText, btn -> {
            // A toggle without a toggler still rebuilds the screen, which simply redraws the same
            // state.
            if (opt.toggler != null) opt.toggler.run();
            // 刷新自身：重新构建整个界面以更新标签文本
            rebuildScreen();
        }).bounds(cx - w / 2, y, w, BTN_H).build();
    }

    private AbstractWidget createAction(CyvitecOption opt, int cx, int y) {
        int w = opt.isNavigation ? 100 : BTN_W;

        // submods 特殊处理：动态显示数量
        if ("submods".equals(opt.id)) {
            // The count is taken once per build, so the label shows the number of sub-mods at the
            // time the screen was last initialised.
            int count = SubModManager.getCount();
            Component label = count > 0
                    ? Component.translatable("cyvitec_engine.screen.info.submods_count", count)
                    : Component.literal("SubMods");
            return Button.builder(
                    label,
                    btn -> { if (opt.action != null) opt.action.run(); }
            ).bounds(cx - w / 2, y, w, BTN_H).build();
        }

        return Button.builder(
                opt.label,
                btn -> { if (opt.action != null) opt.action.run(); }
        ).bounds(cx - w / 2, y, w, BTN_H).build();
    }

    /**
     * 估算该面板渲染所需的 Y 高度。
     */
    public static int estimateHeight(String category) {
        // Mirrors buildWidgets' vertical step. Example: two toggles and one slider give (24+6)*2 +
        // (20+6) + 40 = 126. Help buttons add nothing because they sit on the same row.
        List<CyvitecOption> options = CyvitecOptionRegistry.getByCategory(category);
        int h = 0;
        for (CyvitecOption opt : options) {
            h += (opt.type == CyvitecOption.Type.SLIDER ? SLIDER_H : BTN_H) + GAP;
        }
        return h + 40; // 额外留空
    }

    // ================================================================
    //  内部滑动条实现
    // ================================================================

    /**
     * 包含内部值回调的 ExtendedSlider 子类。
     */
    private static class CyvitecExtendedSlider extends ExtendedSlider {

        /**
         * Receives the slider's current value each time applyValue runs, normally the option's
         * setter; a null value makes dragging change only the displayed value.
         */
        private final DoubleConsumer valueCallback;

        CyvitecExtendedSlider(int x, int y, int width, int height,
                             Component prefix, Component suffix,
                             double min, double max, double currentVal,
                             double stepSize, int precision,
                             DoubleConsumer callback) {
            super(x, y, width, height, prefix, suffix,
                    min, max, currentVal, stepSize, precision, true);
            this.valueCallback = callback;
        }

        /**
         * ExtendedSlider calls this when its value changes, so settings are written live while
         * dragging, not only on release.
         */
        @Override
        protected void applyValue() {
            if (valueCallback != null) {
                valueCallback.accept(getValue());
            }
        }
    }

    // ================================================================
    //  工具方法
    // ================================================================

    /**
     * 重建当前 Screen（刷新按钮文本等）。
     */
    private static void rebuildScreen() {
        // Screen's clearWidgets and init are not public, so they are reached by reflection; any
        // failure is swallowed and the screen keeps its old widgets.
        try {
            Minecraft mc = Minecraft.getInstance();
            Screen scr = mc.screen;
            if (scr == null) return;
            Class<?> screenCls = Screen.class;
            // Clearing first stops init from adding a second copy of every widget on top of the
            // old ones.
            Method clearM = screenCls.getDeclaredMethod("clearWidgets");
            clearM.setAccessible(true);
            clearM.invoke(scr);
            // init is looked up on Screen but invoked on the concrete screen, so the subclass's
            // override runs and rebuilds its panels.
            Method initM = screenCls.getDeclaredMethod("init");
            initM.setAccessible(true);
            initM.invoke(scr);
        } catch (Exception ignored) {}
    }

    /**
     * Example: clamp(40, 4, 32) = 32, clamp(2, 4, 32) = 4. It assumes min <= max.
     */
    private static double clamp(double v, double min, double max) {
        return Math.max(min, Math.min(max, v));
    }
}
