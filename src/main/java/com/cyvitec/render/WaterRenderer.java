/*
 * Draws translucent, untextured coloured quads over nearby water to fake waves, sun glints,
 * underwater caustic light and shoreline foam. onRenderLevel narrows the level render event to one
 * stage per frame and asks shouldSkipFrame whether the frame rate allows drawing. It then runs
 * each pass that ModConfig enables. Each pass samples a disc of block columns around the camera on
 * a fixed grid, emits one quad per accepted sample into a single Tesselator buffer, and draws that
 * buffer once. The FPS sample that shouldSkipFrame writes is read by getRadiusScale, so the skip
 * check must run before any pass in the frame.
 */
package com.cyvitec.render;

import com.cyvitec.config.ModConfig;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * 水面增强渲染器
 * 包含：波浪、高光、透明度增强、焦散光、泡沫等效果
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class WaterRenderer {

    /**
     * Public, and also set through setEnabled; drawing needs both this flag and
     * ModConfig.waterEnhancement to be true.
     */
    public static boolean enabled = true;
    private static final Random RAND = new Random(42);

    // 性能门控：追踪帧率以跳过帧
    private static int frameCounter = 0;
    /**
     * Frame rate captured at most once per second and read by getRadiusScale. It lags the live
     * rate by up to a second, so a frame that passes the skip check at 25 fps may still be scaled
     * by a sample below 20.
     */
    private static int lastFpsSample = 60;
    /**
     * Wall-clock millis of the last sample; starting at 0 makes the very first shouldSkipFrame
     * call take a sample.
     */
    private static long lastFpsTime = 0;

    /**
     * 判断本帧是否应跳过渲染（低帧率时跳过部分帧）
     * FPS >= 45: 每帧渲染
     * FPS 30-45: 每2帧渲染1帧
     * FPS 20-30: 每4帧渲染1帧
     * FPS < 20: 完全跳过
     */
    private static boolean shouldSkipFrame() {
        // The skip decision uses this live rate, not lastFpsSample, so it reacts at once while the
        // radius scale changes at most once a second.
        int fps = Minecraft.getInstance().getFps();
        long now = System.currentTimeMillis();
        // 每秒采样一次
        if (now - lastFpsTime > 1000) {
            lastFpsTime = now;
            lastFpsSample = fps;
        }
        // The counter advances only on calls that reach here, which is once per AFTER_WEATHER
        // stage that passed the enable checks; after int overflow its low bits keep cycling the
        // same way.
        frameCounter++;
        if (fps >= 45) return false;
        // Odd counts are skipped, so at 35 fps counts 2, 4 and 6 draw while 1, 3 and 5 do not.
        if (fps >= 30) return (frameCounter & 1) != 0;   // 每2帧渲染1帧
        // Any nonzero low two bits skip, so only counts 4, 8, 12 draw: one frame in four.
        if (fps >= 20) return (frameCounter & 3) != 0;   // 每4帧渲染1帧
        return true;                                       // < 20fps: 完全跳过
    }

    /**
     * 根据FPS缩放渲染半径
     */
    private static float getRadiusScale() {
        // Tiers match shouldSkipFrame but use the once-per-second sample; the result multiplies
        // the base radius of the specular, caustics and foam passes, and the wave intensity.
        int fps = lastFpsSample;
        if (fps >= 45) return 1.0f;
        if (fps >= 30) return 0.6f;
        if (fps >= 20) return 0.35f;
        return 0.2f;
    }

    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!enabled || !ModConfig.waterEnhancement) {
            return;
        }

        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.player == null) {
            return;
        }

        // 每帧只有 AFTER_WEATHER 阶段计入帧计数
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_WEATHER) {
            // The event fires once per render stage, so without this return the skip counter and
            // every pass would run several times per frame.
            return;
        }

        // 低帧率时跳过部分帧
        if (shouldSkipFrame()) {
            return;
        }

        Level level = mc.level;
        Vec3 camPos = mc.gameRenderer.getMainCamera().getPosition();
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(true);
        long gameTime = level.getGameTime();

        // 渲染增强的水面效果
        if (ModConfig.waterWaveIntensity > 0.01f) {
            // Each pass opens and closes its own buffer and render state, so the passes are
            // independent and their order only sets which overlapping quads blend on top.
            renderWaterWaves(event, level, camPos, gameTime, partialTick);
        }

        if (ModConfig.waterSpecular) {
            renderWaterSpecular(event, level, camPos, gameTime, partialTick);
        }

        if (ModConfig.underwaterCaustics) {
            renderUnderwaterCaustics(event, level, camPos, gameTime);
        }

        if (ModConfig.waterEdgeFoam) {
            renderWaterEdgeFoam(event, level, camPos, gameTime);
        }
    }

    /**
     * 渲染增强的水面波浪效果
     */
    private static void renderWaterWaves(RenderLevelStageEvent event, Level level, Vec3 camPos, long gameTime, float partialTick) {
        event.getProjectionMatrix();
        // The wave disc keeps a fixed 32-block radius; frame-rate scaling instead lowers
        // waveIntensity, which dims alpha and flattens the wave offsets.
        int radius = 32;
        int cx = Mth.floor(camPos.x);
        int cy = Mth.floor(camPos.y);
        int cz = Mth.floor(camPos.z);

        float waveIntensity = ModConfig.waterWaveIntensity * getRadiusScale();
        // Game time advances 20 per second, so this phase moves one radian per second.
        float time = gameTime * 0.05f;
        float transparency = ModConfig.waterTransparency;
        // Example: intensity 1.0, transparency 1.0 and full scale give 40; at the 0.35 tier it
        // becomes (int)(40*0.35) = 14.
        int alpha = (int) (40 * transparency * waveIntensity);
        int quadCount = 0;

        Tesselator tes = Tesselator.getInstance();
        BufferBuilder buf = null;

        // A step of 4 over -32..32 gives 17 by 17 = 289 candidate columns before the circular cut.
        for (int dx = -radius; dx <= radius; dx += 4) {
            for (int dz = -radius; dz <= radius; dz += 4) {
                int wx = cx + dx;
                int wz = cz + dz;
                double distSq = dx * dx + dz * dz;
                if (distSq > radius * radius) continue;

                // The scan starts two blocks above the camera, so water higher than that is not
                // found for this column.
                BlockPos pos = findWaterSurface(level, wx, cy + 2, wz);
                if (pos == null) continue;
                // Requiring air directly above keeps only the top water layer; under deep water,
                // the first water found has water above it and is skipped.
                if (!level.getBlockState(pos.above()).isAir()) continue;

                float y = pos.getY();
                float dist = (float) Math.sqrt(distSq);
                // fade falls linearly from 1 at the camera to 0 at the rim; dist 16 of radius 32
                // gives 0.5, and the 0.05 cut drops samples beyond 30.4 blocks.
                float fade = 1.0f - (dist / radius);
                if (fade < 0.05f) continue;

                // Render state and buffer are set up lazily on the first quad, so a frame with no
                // visible water changes no GL state.
                if (buf == null) {
                    RenderSystem.enableBlend();
                    RenderSystem.disableCull();
                    RenderSystem.depthMask(false);
                    RenderSystem.setShader(GameRenderer::getPositionColorShader);
                    buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                }

                // 多层波浪叠加
                float wave1 = (float) Math.sin(wx * 0.3f + time) * waveIntensity * 0.3f;
                float wave2 = (float) Math.cos(wz * 0.25f + time * 1.3f) * waveIntensity * 0.2f;
                // The two waves have amplitudes 0.3 and 0.2 times waveIntensity, so the quad bobs
                // within ±0.5*waveIntensity around 0.1 above the water block's base coordinate.
                float waveY = y + 0.1f + wave1 + wave2;

                float size = 1.8f;
                // At the camera with alpha 40, waveAlpha is 20, about 8% of full opacity.
                int waveAlpha = (int) (alpha * fade * 0.5f);
                // 相对相机的坐标 (level 阶段以相机为原点)
                float rx = (float) (wx - camPos.x), ry = (float) (waveY - camPos.y), rz = (float) (wz - camPos.z);

                // 蓝绿色渐变增强
                int r = (int) (30 * fade * transparency);
                int g = (int) (80 * fade * transparency);
                int b = (int) (160 * fade * transparency);

                // Each quad is 3.6 blocks square, centred on the block corner (wx, wz), so samples
                // 4 apart leave 0.4-block gaps; corners alternate between the base and a
                // brightened colour for a diagonal gradient.
                buf.addVertex(rx - size, ry, rz - size).setColor(r, g, b, waveAlpha);
                buf.addVertex(rx + size, ry, rz - size).setColor(r + 20, g + 30, b + 10, waveAlpha);
                buf.addVertex(rx + size, ry, rz + size).setColor(r, g, b, waveAlpha);
                buf.addVertex(rx - size, ry, rz + size).setColor(r + 20, g + 30, b + 10, waveAlpha);

                quadCount++;
            }
        }

        // buf becomes non-null only in an iteration that also adds a quad, so this restores blend,
        // cull and depth writes exactly when they were changed; without it, later rendering would
        // inherit that state.
        if (buf != null && quadCount > 0) {
            MeshData mesh = buf.buildOrThrow();
            BufferUploader.drawWithShader(mesh);
            // Closed after drawing to release the mesh's vertex buffer.
            mesh.close();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * 渲染水面镜面高光
     * 模拟太阳在水面的反射
     */
    private static void renderWaterSpecular(RenderLevelStageEvent event, Level level, Vec3 camPos, long gameTime, float partialTick) {
        event.getProjectionMatrix();
        Tesselator tes = Tesselator.getInstance();
        BufferBuilder buf = null;
        int quadCount = 0;

        // 获取时间信息
        float dayAngle = level.getDayTime() * 0.0001f;
        // Sun direction is approximated from day time as dayTime*0.0001 radians with a fixed 0.3 z
        // tilt.
        float sunDirX = (float) Math.cos(dayAngle);
        float sunDirY = (float) Math.sin(dayAngle);
        float sunDirZ = 0.3f;

        // 归一化太阳方向
        float sunLen = Mth.sqrt(sunDirX * sunDirX + sunDirY * sunDirY + sunDirZ * sunDirZ);
        sunDirX /= sunLen;
        sunDirY /= sunLen;
        sunDirZ /= sunLen;

        // Radius by tier after the int cast: 48, 28, 16 or 9 blocks.
        int radius = (int) (48 * getRadiusScale());
        int cx = Mth.floor(camPos.x);
        int cy = Mth.floor(camPos.y);
        int cz = Mth.floor(camPos.z);

        float transparency = ModConfig.waterTransparency;

        // 计算相机到太阳的方向（只计算一次）
        float camToLightX = sunDirX;
        float camToLightY = sunDirY;
        float camToLightZ = sunDirZ;

        for (int dx = -radius; dx <= radius; dx += 6) {
            for (int dz = -radius; dz <= radius; dz += 6) {
                int wx = cx + dx;
                int wz = cz + dz;
                double distSq = dx * dx + dz * dz;
                if (distSq > radius * radius) continue;

                BlockPos pos = findWaterSurface(level, wx, cy + 2, wz);
                if (pos == null) continue;
                if (!level.getBlockState(pos.above()).isAir()) continue;

                float y = pos.getY() + 0.15f;
                float dist = (float) Math.sqrt(distSq);
                float fade = 1.0f - (dist / radius);
                if (fade < 0.05f) continue;

                // 计算视线到表面点的方向
                float viewToSurfaceX = wx - (float) camPos.x;
                float viewToSurfaceY = y - (float) camPos.y;
                float viewToSurfaceZ = wz - (float) camPos.z;
                float viewLen = Mth.sqrt(viewToSurfaceX * viewToSurfaceX +
                        viewToSurfaceY * viewToSurfaceY +
                        viewToSurfaceZ * viewToSurfaceZ);
                // Skips a sample at the camera, where normalising would divide by nearly zero.
                if (viewLen < 0.01f) continue;

                viewToSurfaceX /= viewLen;
                viewToSurfaceY /= viewLen;
                viewToSurfaceZ /= viewLen;

                // 简化的高光计算
                float reflectedX = camToLightX;
                // Flipping only Y mirrors the sun vector in the horizontal water plane. The vector
                // is already unit length, so the renormalisation below leaves it unchanged, and it
                // is the same for every sample.
                float reflectedY = -camToLightY;
                float reflectedZ = camToLightZ;

                float reflLen = Mth.sqrt(reflectedX * reflectedX +
                        reflectedY * reflectedY +
                        reflectedZ * reflectedZ);
                if (reflLen > 0.01f) {
                    reflectedX /= reflLen;
                    reflectedY /= reflLen;
                    reflectedZ /= reflLen;
                }

                // This is the cosine between the camera-to-point ray and the mirrored sun ray, so
                // only points seen along the reflection glow.
                float specDot = viewToSurfaceX * reflectedX +
                        viewToSurfaceY * reflectedY +
                        viewToSurfaceZ * reflectedZ;

                float specIntensity = Mth.clamp(specDot, 0.0f, 1.0f);
                // The 16th power together with the 0.02 cut below keeps only samples whose cosine
                // exceeds about 0.78 (0.78^16 ≈ 0.019).
                specIntensity = (float) Math.pow(specIntensity, 16.0); // 高光集中度

                if (specIntensity < 0.02f) continue;

                // 镜面高光颜色（暖金色）
                float animSpec = specIntensity * (0.7f + 0.3f * (float) Math.sin(gameTime * 0.1f + wx * 0.5f + wz * 0.3f));
                // animSpec flickers between 70% and 100% of specIntensity, with a phase that
                // varies by position; specIntensity 1, fade 1 and transparency 1 give an alpha
                // between 56 and 80.
                int specAlpha = (int) (animSpec * 80 * fade * transparency);

                // Near-invisible quads are dropped before they can open the buffer.
                if (specAlpha < 3) continue;

                if (buf == null) {
                    RenderSystem.enableBlend();
                    RenderSystem.disableCull();
                    RenderSystem.depthMask(false);
                    RenderSystem.setShader(GameRenderer::getPositionColorShader);
                    buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                }

                float size = 1.2f;
                // The warm colour scales with the same animSpec and fade as alpha, so faint glints
                // are also darker.
                int specR = (int) (255 * animSpec * fade);
                int specG = (int) (250 * animSpec * fade);
                int specB = (int) (220 * animSpec * fade);
                float rx = (float) (wx - camPos.x), ry = (float) (y - camPos.y), rz = (float) (wz - camPos.z);

                buf.addVertex(rx - size, ry, rz - size).setColor(specR, specG, specB, specAlpha);
                buf.addVertex(rx + size, ry, rz - size).setColor(specR, specG, specB, specAlpha);
                buf.addVertex(rx + size, ry, rz + size).setColor(specR, specG, specB, specAlpha);
                buf.addVertex(rx - size, ry, rz + size).setColor(specR, specG, specB, specAlpha);

                quadCount++;
            }
        }

        if (buf != null && quadCount > 0) {
            MeshData mesh = buf.buildOrThrow();
            BufferUploader.drawWithShader(mesh);
            mesh.close();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * 渲染水下焦散光（caustics）
     */
    private static void renderUnderwaterCaustics(RenderLevelStageEvent event, Level level, Vec3 camPos, long gameTime) {
        // Caustics run only when the block containing the camera holds water, waterlogged blocks
        // included.
        BlockPos cameraBlock = BlockPos.containing(camPos);
        if (!level.getFluidState(cameraBlock).is(FluidTags.WATER)) return;

        float time = gameTime * 0.08f;
        event.getProjectionMatrix();
        // Radius by tier: 20, 12, 7 or 4 blocks, never zero, so the fade division below is
        // defined.
        int radius = (int) (20 * getRadiusScale());
        int cx = Mth.floor(camPos.x);
        int cy = Mth.floor(camPos.y);
        int cz = Mth.floor(camPos.z);

        // The camera block was just found to be water and the scan starts at that same y. This
        // returns cy unless cy is at or below the minimum build height; there the loop does not
        // run, and MIN_VALUE ends the pass.
        int surfaceY = findWaterSurfaceY(level, cx, cy, cz);
        if (surfaceY == Integer.MIN_VALUE) return;

        Tesselator tes = Tesselator.getInstance();
        BufferBuilder buf = null;
        int quadCount = 0;

        // Unlike the surface passes, columns are not checked for water, so the pattern fills the
        // whole disc at one height.
        for (int dx = -radius; dx <= radius; dx += 3) {
            for (int dz = -radius; dz <= radius; dz += 3) {
                int wx = cx + dx;
                int wz = cz + dz;
                double distSq = dx * dx + dz * dz;
                if (distSq > radius * radius) continue;

                float dist = (float) Math.sqrt(distSq);
                float fade = 1.0f - (dist / radius);
                if (fade < 0.05f) continue;

                // 复杂的caustics图案（叠加多个sin/cos）
                float c1 = (float) Math.sin(wx * 0.4f + time * 1.2f) *
                           (float) Math.cos(wz * 0.35f + time * 0.8f);
                float c2 = (float) Math.sin(wx * 0.25f - time * 0.9f + wz * 0.3f) * 0.6f;
                float c3 = (float) Math.cos(wx * 0.5f + wz * 0.4f + time * 1.5f) * 0.4f;

                // c1, c2 and c3 peak at 1, 0.6 and 0.4, so the scaled sum is at most 0.66. The
                // clamp only removes negatives, and the 0.15 cut needs a raw sum above about 0.45.
                float causticValue = (c1 + c2 + c3) * 0.33f;
                causticValue = Mth.clamp(causticValue, 0.0f, 1.0f);

                if (causticValue < 0.15f) continue;

                if (buf == null) {
                    RenderSystem.enableBlend();
                    RenderSystem.disableCull();
                    RenderSystem.depthMask(false);
                    RenderSystem.setShader(GameRenderer::getPositionColorShader);
                    buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                }

                // The height is the same for every sample, 0.2 above surfaceY.
                float y = surfaceY + 0.2f;
                float size = 1.0f;

                // caustics颜色：青蓝色高光
                int causticAlpha = (int) (causticValue * 100 * fade);
                // Alpha and colour share causticValue*fade; value 0.5 at fade 1 gives alpha 50 and
                // colour (90, 110, 127), with +30/+20 on alternate corners.
                int causticR = (int) (180 * causticValue * fade);
                int causticG = (int) (220 * causticValue * fade);
                int causticB = (int) (255 * causticValue * fade);
                float rx = (float) (wx - camPos.x), ry = (float) (y - camPos.y), rz = (float) (wz - camPos.z);

                buf.addVertex(rx - size, ry, rz - size).setColor(causticR, causticG, causticB, causticAlpha);
                buf.addVertex(rx + size, ry, rz - size).setColor(causticR + 30, causticG + 20, causticB, causticAlpha);
                buf.addVertex(rx + size, ry, rz + size).setColor(causticR, causticG, causticB, causticAlpha);
                buf.addVertex(rx - size, ry, rz + size).setColor(causticR + 30, causticG + 20, causticB, causticAlpha);

                quadCount++;
            }
        }

        if (buf != null && quadCount > 0) {
            MeshData mesh = buf.buildOrThrow();
            BufferUploader.drawWithShader(mesh);
            mesh.close();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /**
     * 渲染水面边缘泡沫
     */
    private static void renderWaterEdgeFoam(RenderLevelStageEvent event, Level level, Vec3 camPos, long gameTime) {
        event.getProjectionMatrix();
        Tesselator tes = Tesselator.getInstance();
        BufferBuilder buf = null;
        int quadCount = 0;

        // Radius by tier: 24, 14, 8 or 4; the step of 2 gives the densest grid of the four passes.
        int radius = (int) (24 * getRadiusScale());
        int cx = Mth.floor(camPos.x);
        int cy = Mth.floor(camPos.y);
        int cz = Mth.floor(camPos.z);
        float transparency = ModConfig.waterTransparency;

        for (int dx = -radius; dx <= radius; dx += 2) {
            for (int dz = -radius; dz <= radius; dz += 2) {
                int wx = cx + dx;
                int wz = cz + dz;
                double distSq = dx * dx + dz * dz;
                if (distSq > radius * radius) continue;

                // There is no air-above check here, so submerged water that touches a non-water
                // side also gets foam.
                BlockPos pos = findWaterSurface(level, wx, cy + 2, wz);
                if (pos == null) continue;

                // 检查是否在水域边缘（旁边有非水方块）
                if (!isWaterEdge(level, pos)) continue;

                float dist = (float) Math.sqrt(distSq);
                float fade = 1.0f - (dist / radius);
                if (fade < 0.05f) continue;

                float y = pos.getY() + 0.12f;

                // 泡沫颜色：白色半透明
                float foamIntensity = getFoamIntensity(level, pos);
                // foamIntensity is a quarter per exposed side, and this animation swings between
                // 0.2 and 1.0. One exposed side at the camera, with animation 1 and transparency
                // 1, gives 0.25*0.6 = 0.15, which becomes alpha 27.
                float foamAnim = 0.6f + 0.4f * (float) Math.sin(gameTime * 0.1f + wx * 0.7f + wz * 0.5f);
                float foamAlpha = foamIntensity * foamAnim * fade * 0.6f * transparency;

                // Below 0.02 the quad would get an alpha of 3 or less, so it is dropped before the
                // buffer opens.
                if (foamAlpha < 0.02f) continue;

                if (buf == null) {
                    RenderSystem.enableBlend();
                    RenderSystem.disableCull();
                    RenderSystem.depthMask(false);
                    RenderSystem.setShader(GameRenderer::getPositionColorShader);
                    buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);
                }

                int alpha = (int) (foamAlpha * 180);
                float size = 0.8f;
                int foamR = 240;
                int foamG = 245;
                int foamB = 255;
                float rx = (float) (wx - camPos.x), ry = (float) (y - camPos.y), rz = (float) (wz - camPos.z);

                buf.addVertex(rx - size, ry, rz - size).setColor(foamR, foamG, foamB, alpha);
                buf.addVertex(rx + size, ry, rz - size).setColor(foamR, foamG, foamB, alpha);
                buf.addVertex(rx + size, ry, rz + size).setColor(foamR, foamG, foamB, alpha);
                buf.addVertex(rx - size, ry, rz + size).setColor(foamR, foamG, foamB, alpha);

                quadCount++;
            }
        }

        if (buf != null && quadCount > 0) {
            MeshData mesh = buf.buildOrThrow();
            BufferUploader.drawWithShader(mesh);
            mesh.close();
            RenderSystem.depthMask(true);
            RenderSystem.enableCull();
            RenderSystem.disableBlend();
        }
    }

    /** 寻找水面 */
    private static BlockPos findWaterSurface(Level level, int x, int startY, int z) {
        // Scans downward from startY while y stays above the minimum build height, so that lowest
        // layer is never tested; returns the first water block met.
        for (int y = startY; y > level.getMinBuildHeight(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            if (level.getFluidState(pos).is(FluidTags.WATER)) {
                return pos;
            }
            // 如果是固体方块且不是水，就不是水面
            if (level.getBlockState(pos).isSolid() &&
                    !level.getFluidState(pos).is(FluidTags.WATER)) {
                // A solid block ends the scan with null, while non-solid blocks such as air are
                // passed through.
                return null;
            }
        }
        // Also null when the scan reaches the minimum build height without finding water.
        return null;
    }

    /** 寻找水面的Y坐标 */
    private static int findWaterSurfaceY(Level level, int x, int startY, int z) {
        // Unlike findWaterSurface, solid blocks do not stop this scan, and only the y is returned.
        for (int y = startY; y > level.getMinBuildHeight(); y--) {
            if (level.getFluidState(new BlockPos(x, y, z)).is(FluidTags.WATER)) {
                return y;
            }
        }
        // MIN_VALUE is the not-found marker that the caller checks.
        return Integer.MIN_VALUE;
    }

    /** 检查是否为水域边缘 */
    private static boolean isWaterEdge(Level level, BlockPos pos) {
        // 检查四周是否有空气或非水方块
        return isSideExposed(level, pos.north()) ||
               isSideExposed(level, pos.south()) ||
               isSideExposed(level, pos.east()) ||
               isSideExposed(level, pos.west());
    }

    /** 获取泡沫强度 */
    private static float getFoamIntensity(Level level, BlockPos pos) {
        // Counts the same four neighbours that isWaterEdge tests, so an edge block scores 0.25 to
        // 1.0; a water block with land on two sides scores 0.5.
        int exposed = 0;
        if (isSideExposed(level, pos.north())) exposed++;
        if (isSideExposed(level, pos.south())) exposed++;
        if (isSideExposed(level, pos.east())) exposed++;
        if (isSideExposed(level, pos.west())) exposed++;
        return Mth.clamp(exposed / 4.0f, 0.0f, 1.0f);
    }

    /** 检查侧面是否暴露 */
    private static boolean isSideExposed(Level level, BlockPos pos) {
        // A neighbour counts as exposed when its fluid is not water, which covers air and land
        // alike; waterlogged blocks count as water.
        return level.getBlockState(pos).isAir() ||
               !level.getFluidState(pos).is(FluidTags.WATER);
    }

    public static boolean isEnabled() {
        return enabled;
    }

    /**
     * The config flag must also be on for drawing to resume.
     */
    public static void setEnabled(boolean value) {
        enabled = value;
    }
}
