package com.cyvitec.input;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cyvitec.FakeClient;
import com.cyvitec.config.ModConfig;
import java.nio.file.Path;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.ViewportEvent;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Issue 5.4: zoom magnifies from the first press, within the configured zoomMin..zoomMax. */
class KeyHandlerZoomTest {

    @Test
    void zoomUsesTheConfiguredRangeFromTheFirstPress(@TempDir Path dir) throws Exception {
        FakeClient.install(dir);
        ModConfig.zoomMin = 2.0F;
        ModConfig.zoomMax = 3.0F;
        KeyHandler.ZOOM_KEY.setDown(true); // C held
        assertEquals(35.0, fov(), 0.01, "first press: 70 / zoomMin");
        for (int i = 0; i < 5; i++) KeyHandler.onMouseScroll(new InputEvent.MouseScrollingEvent(1.0));
        assertEquals(70.0 / 3, fov(), 0.01, "wheel up stops at zoomMax");
        for (int i = 0; i < 5; i++) KeyHandler.onMouseScroll(new InputEvent.MouseScrollingEvent(-1.0));
        assertEquals(35.0, fov(), 0.01, "wheel down stops at zoomMin");
    }

    private static double fov() {
        ViewportEvent.ComputeFov event = new ViewportEvent.ComputeFov(70.0);
        KeyHandler.onComputeFov(event);
        return event.getFOV();
    }
}
