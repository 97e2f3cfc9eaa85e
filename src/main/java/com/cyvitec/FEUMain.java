/*
 * Static helpers that give other code the mod id and version, the running side, the active
 * renderer name, the effective render distance and whether far-view LOD is on.
 */
package com.cyvitec;

import com.cyvitec.config.ModConfig;
import com.cyvitec.render.CyvitecRenderer;
import com.cyvitec.render.FarViewRenderer;

import net.minecraft.client.Minecraft;
import net.neoforged.fml.loading.FMLLoader;

public class FEUMain {
    public static final String MOD_ID = "cyvitec_engine";
    public static final String MOD_VERSION = "1.1.0";

    // 引擎核心对象（当前为空）
    public static final Object ENGINE = null;

    public static boolean isClient() {
        return FMLLoader.getDist().isClient();
    }

    public static String getCurrentRendererName() {
        return CyvitecRenderer.getCurrentRendererName();
    }

    public static int getRenderDistance() {
        // A positive mod override wins; at 0 or below the vanilla client option is read, so 0 with
        // a vanilla setting of 12 returns 12, and that branch needs the client Minecraft instance.
        return ModConfig.modRenderDistance > 0
            ? ModConfig.modRenderDistance
            : Minecraft.getInstance().options.renderDistance().get();
    }

    public static boolean isLodEnabled() {
        return FarViewRenderer.isEnabled();
    }
}
