// Stand-in of the host (NeoForge 21.1 for Minecraft 1.21.1): only what Cyvitec Engine and the launcher call.
package net.neoforged.neoforge.client.gui.widget;

import java.math.BigDecimal;
import java.math.RoundingMode;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/** A slider over min..max in steps of stepSize; its label is prefix + value (with precision decimals) + suffix. */
public class ExtendedSlider extends AbstractSliderButton {
    protected final Component prefix;
    protected final Component suffix;
    protected final double minValue;
    protected final double maxValue;
    protected final double stepSize;
    protected final int precision;
    protected final boolean drawString;

    public ExtendedSlider(int x, int y, int width, int height, Component prefix, Component suffix, double minValue, double maxValue,
            double currentValue, double stepSize, int precision, boolean drawString) {
        super(x, y, width, height, Component.empty(), 0);
        this.prefix = prefix;
        this.suffix = suffix;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.stepSize = Math.abs(stepSize);
        this.precision = precision;
        this.drawString = drawString;
        this.value = snapToNearest((currentValue - minValue) / (maxValue - minValue));
        updateMessage();
    }

    public double getValue() { return value * (maxValue - minValue) + minValue; }

    public int getValueInt() { return (int) Math.round(getValue()); }

    public String getValueString() {
        return precision <= 0 ? String.valueOf(getValueInt()) : BigDecimal.valueOf(getValue()).setScale(precision, RoundingMode.HALF_UP).toPlainString();
    }

    /** The slider position (0..1) of the step nearest to the given position. */
    private double snapToNearest(double position) {
        if (Double.isNaN(position)) return 0;
        // Steps here are counted from minValue, and a range whose minValue is above maxValue
        // clamps every value to minValue; NeoForge's slider rounds to multiples of stepSize and
        // supports such reversed ranges.
        double v = Math.max(minValue, Math.min(maxValue, position * (maxValue - minValue) + minValue));
        if (stepSize > 0) v = Math.min(maxValue, minValue + Math.round((v - minValue) / stepSize) * stepSize);
        return maxValue == minValue ? 0 : Math.max(0, Math.min(1, (v - minValue) / (maxValue - minValue)));
    }

    @Override
    protected void setValue(double newValue) { super.setValue(snapToNearest(newValue)); }

    /** The arrow keys move one step. */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (keyCode != GLFW.GLFW_KEY_RIGHT && keyCode != GLFW.GLFW_KEY_LEFT) return false;
        double step = (stepSize > 0 ? stepSize : (maxValue - minValue) / (width - 8)) / (maxValue - minValue);
        setValue(value + (keyCode == GLFW.GLFW_KEY_LEFT ? -step : step));
        return true;
    }

    @Override
    protected void updateMessage() {
        setMessage(drawString ? Component.literal("").append(prefix).append(getValueString()).append(suffix) : Component.empty());
    }

    @Override
    protected void applyValue() { }

    @Override
    protected String state() { return " value=" + getValueString(); }
}
