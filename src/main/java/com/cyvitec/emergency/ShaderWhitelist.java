package com.cyvitec.emergency;

import com.cyvitec.config.ModConfig;

import java.util.List;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 光影白名单——仅在白名单光影包下启用 Vulkan 快速模式。
 *
 * <h3>白名单列表</h3>
 * <ul>
 *   <li>BSL Shaders</li>
 *   <li>SEUS PTGI</li>
 *   <li>Complementary Shaders</li>
 *   <li>Sildur's Vibrant Shaders</li>
 *   <li>AstraLex</li>
 * </ul>
 *
 * <h3>降级流程</h3>
 * <ol>
 *   <li>检测 Iris / Oculus 当前光影包名</li>
 *   <li>不在白名单 → 设置 force_opengl → 聊天栏提示重启</li>
 * </ol>
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class ShaderWhitelist {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/Shader");

    /** 白名单——小写匹配，子串检查 */
    private static final Set<String> WHITELIST = Set.of(
            "bsl shaders", "bsl",
            "bsl_v8",      "bsl_v7",
            "seus ptgi",   "seus ptgi hrr", "seus",
            "complementary shaders", "complementary",
            "complementary reimagined", "complementary unbound",
            "sildur's vibrant shaders", "sildurs vibrant shaders",
            "sildur's", "sildurs",
            "astralex",    "astralex shaders"
    );

    private static final Component MSG_RESTART = Component.literal(
            "\u26A0 OpenGL 降级模式已生效，请重启游戏以完成切换");

    private static volatile boolean restartRequired = false;

    // ---- 白名单检测 ----------------------------------------------------------------

    /**
     * 检查给定光影包名是否在白名单中。
     *
     * @param shaderName 光影包显示名称
     * @return 是否白名单（空名称视为白名单）
     */
    public static boolean isWhitelisted(String shaderName) {
        // A null or blank name counts as whitelisted, so having no shader pack never triggers the
        // OpenGL fallback.
        if (shaderName == null || shaderName.isBlank()) return true;
        // The name is lowercased because every key is stored in lowercase.
        String lower = shaderName.toLowerCase().trim();
        for (String keyword : WHITELIST) {
            if (lower.contains(keyword)) return true;
        }
        return false;
    }

    /**
     * 检测当前 Iris 光影包并决定渲染后端。
     *
     * @return true=白名单（保持 Vulkan），false=非白名单（降级 OpenGL）
     */
    public static boolean checkCurrentShader() {
        String shader = getCurrentShaderPack();
        // A missing or unreadable pack name keeps Vulkan.
        if (shader == null || shader.isBlank()) return true;  // 无光影

        if (isWhitelisted(shader)) {
            LOGGER.info("[Shader] 白名单光影 '{}'，启用 Vulkan", shader);
            return true;
        }

        LOGGER.warn("[Shader] 非白名单光影 '{}'，降级 OpenGL", shader);
        return false;
    }

    /**
     * 获取当前 Iris 光影包名。
     *
     * @return 光影包名，无光影或获取失败返回 null
     */
    public static String getCurrentShaderPack() {
        try {
            // 反射调用 Iris API（避免编译时依赖）
            Class<?> irisApi = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            // getInstance is static, so it is invoked with a null receiver.
            Object instance = irisApi.getMethod("getInstance").invoke(null);
            return (String) irisApi.getMethod("getCurrentShaderpackName")
                    .invoke(instance);
        } catch (Exception e1) {
            try {
                Class<?> oculusApi = Class.forName("net.coderbot.iris.Iris");
                Object irisConfig = oculusApi.getMethod("getIrisConfig").invoke(null);
                Object packName = irisConfig.getClass().getMethod("getShaderPackName").invoke(irisConfig);
                // The pack name is converted with toString, so any non-String result is still
                // turned into a name.
                return packName != null ? packName.toString() : null;
            } catch (Exception e2) {
                return null;
            }
        }
    }

    // ---- 降级执行 ------------------------------------------------------------------

    /**
     * 触发 Vulkan → OpenGL 降级，写入配置并标记需要重启。
     */
    public static void triggerOpenGLFallback() {
        // The flag is written to both config stores so that either one read at the next launch
        // selects OpenGL. Nothing changes until a restart.
        ModConfig.forceOpengl = true;
        ModConfig.save();
        VersionedConfigManager.setBoolean("force_opengl", true);
        VersionedConfigManager.save();
        restartRequired = true;
        LOGGER.warn("[Shader] force_opengl=true，需重启生效");
    }

    /**
     * 客户端 Tick——检查是否需要显示重启提示。
     */
    @SubscribeEvent
    public static void onClientTick(ClientTickEvent.Post event) {
        if (!restartRequired) return;

        // The flag stays set while no player exists, so a fallback triggered outside a world shows
        // the message once the player is in one.
        Minecraft mc = Minecraft.getInstance();
        if (mc.player != null) {
            restartRequired = false;  // 只显示一次
            mc.player.displayClientMessage(MSG_RESTART, false);
        }
    }

    /**
     * 获取白名单显示名称列表。
     */
    public static List<String> getWhitelistDisplay() {
        // These display names are kept apart from WHITELIST, so both must be updated together.
        return List.of("BSL Shaders", "SEUS PTGI", "Complementary Shaders",
                "Sildur's Vibrant Shaders", "AstraLex");
    }

    /**
     * 是否需要重启。
     */
    public static boolean isRestartRequired() {
        // Stays true until the next client tick in a world shows the prompt and clears it.
        return restartRequired;
    }
}
