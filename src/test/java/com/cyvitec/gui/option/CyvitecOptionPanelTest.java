/*
 * Registers options in two categories, builds the panel for one of them, and checks the widgets'
 * labels, positions and estimated height. It then clicks the widgets to check that they call back
 * into the test's own values. The panel reads the shared CyvitecOptionRegistry, so every option
 * must be registered before buildWidgets is called.
 */
package com.cyvitec.gui.option;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.network.chat.Component;
import org.junit.jupiter.api.Test;

/** Job 31: options another mod registers become the widgets of their category's panel, and drive its callbacks. */
class CyvitecOptionPanelTest {

    @Test
    void registeredOptionsAppearInTheirPanelAndWork() {
        // One-element arrays let the option lambdas read and change values that the assertions
        // check afterwards.
        double[] speed = {3};
        boolean[] glow = {false};
        int[] resets = {0};
        // The slider's value of 3 shows as "Speed: 3 m/s", with the suffix component added after
        // the number. It has a description key, so the panel also gives it a "?" button.
        CyvitecOptionRegistry.register(CyvitecOption.slider("t_speed", Component.literal("Speed"), 0, 10, 1, 0,
                () -> speed[0], v -> speed[0] = v, Component.literal(" m/s"), "testmod", "testmod.speed.desc"));
        // With a null description, the toggle gets no "?" button, so it adds just one widget.
        CyvitecOptionRegistry.register(CyvitecOption.toggle("t_glow", Component.literal("Glow"), () -> glow[0],
                () -> glow[0] = !glow[0], Component.literal("On"), Component.literal("Off"), "testmod", null));
        // This entry has a null callback, and its "Reset" label never appears because the later
        // registration with the same id takes its place.
        CyvitecOptionRegistry.register(CyvitecOption.action("t_reset", Component.literal("Reset"), null, false, "testmod", null));
        // The "othermod" category keeps this option out of the "testmod" panel, so only four
        // widgets are expected.
        CyvitecOptionRegistry.register(CyvitecOption.action("t_else", Component.literal("Elsewhere"), null, false, "othermod", null));
        // the same id again replaces the first one
        CyvitecOptionRegistry.register(CyvitecOption.action("t_reset", Component.literal("Reset all"), () -> resets[0]++, false, "testmod", null));

        // The panel is centred on x 300, and its first row is at y 40.
        List<AbstractWidget> w = new CyvitecOptionPanel("testmod").buildWidgets(300, 40);
        assertEquals(List.of("Speed: 3 m/s", "?", "Glow: Off", "Reset all"), w.stream().map(x -> x.getMessage().getString()).toList());
        // slider shifted left so it and its help button are centred on 300; rows 26 and 30 high
        assertEquals(List.of(189, 393, 200, 200), w.stream().map(AbstractWidget::getX).toList());
        // Rows start at 40, 66 and 96, so the slider row is 26 high and the toggle row 30 high.
        // The "?" button sits one pixel below its slider.
        assertEquals(List.of(40, 41, 66, 96), w.stream().map(AbstractWidget::getY).toList());
        // The last row starts at 96 and is 30 high; adding 40 spare and subtracting the start y of
        // 40 gives 126.
        assertEquals(96 + 30 + 40 - 40, CyvitecOptionPanel.estimateHeight("testmod"), "the rows built plus 40 spare");

        AbstractWidget slider = w.get(0);
        // A click on the slider's last pixel column moves it to the end of its range, 10.
        slider.mouseClicked(slider.getX() + slider.getWidth() - 1, slider.getY() + 5, 0);
        assertEquals(10, speed[0], "dragging to the end sets the maximum");
        // The toggle's click runs its lambda, which flips glow from false to true. The action's
        // click runs the replacing callback, which adds one to resets.
        w.get(2).mouseClicked(w.get(2).getX() + 1, w.get(2).getY() + 1, 0);
        w.get(3).mouseClicked(w.get(3).getX() + 1, w.get(3).getY() + 1, 0);
        assertTrue(glow[0]);
        assertEquals(1, resets[0]);

        // A category with no registered options builds no widgets.
        assertTrue(new CyvitecOptionPanel("nothing").buildWidgets(0, 0).isEmpty());
    }
}
