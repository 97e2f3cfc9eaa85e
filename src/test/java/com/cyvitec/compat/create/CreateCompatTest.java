/*
 * Drives the Create render handler directly with two synthetic stage events and checks the render
 * state each one leaves behind: depth test and depth writes off after the solid block stage, and
 * both back on after the translucent stage.
 */
package com.cyvitec.compat.create;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage;
import org.junit.jupiter.api.Test;

/** The Create handler runs at the solid and translucent block stages. */
class CreateCompatTest {

    @Test
    void handlerSetsAndRestoresDepthAtItsStages() {
        // Marks the current thread as the render thread before any RenderSystem state is touched.
        RenderSystem.initRenderThread();
        CreateCompat.CreateRenderHandler handler = new CreateCompat.CreateRenderHandler();
        // Order matters: the second event is expected to undo what the first one set.
        handler.onRenderLevel(new RenderLevelStageEvent(Stage.AFTER_SOLID_BLOCKS, null, null, null, null));
        assertTrue(RenderSystem.describeState().contains("depthTest=false depthMask=false"), RenderSystem.describeState());
        handler.onRenderLevel(new RenderLevelStageEvent(Stage.AFTER_TRANSLUCENT_BLOCKS, null, null, null, null));
        assertTrue(RenderSystem.describeState().contains("depthTest=true depthMask=true"), RenderSystem.describeState());
    }
}
