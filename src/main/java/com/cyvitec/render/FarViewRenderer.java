/*
 * Draws flat, coloured quads for chunks beyond the vanilla render distance. It is client-only and
 * runs once per frame at the after-sky stage. Each frame it may sync the radius from config (first
 * frame only) and re-tune quality from the FPS (at most once a second). It then fills a
 * chunk-height cache along rays within a time budget, and walks the LOD tiers outward, drawing one
 * quad per sampled chunk. Drawing reads heights only from the cache, so the incremental update
 * must run before the tier loop. The frustum planes must also be extracted before any visibility
 * test. All state is static and shared by the render callback, the cache helpers and the public
 * setters.
 */
package com.cyvitec.render;

import com.cyvitec.config.ModConfig;
import com.cyvitec.input.KeyHandler;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joml.Matrix4f;
import org.joml.Vector4f;

/**
 * 远景视觉渲染器
 *
 * 1. boolean enabled 总开关
 * 2. 渲染距离从 ModConfig.modRenderDistance 同步或用户设置
 * 3. 大气渐变：远处颜色混向天空色
 * 4. LOD 分层：越远采样步长越大 → 减少绘制
 * 5. 放大镜模式：按缩放倍数减小 LOD 步长
 *
 * 渲染时机: RenderLevelStageEvent.AFTER_SKY
 * 深度策略: depthMask(false) + disableCull()
 */
@EventBusSubscriber(modid = "cyvitec_engine", value = Dist.CLIENT)
public class FarViewRenderer {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec_FarView");

    // ═══════════════════════════════════════
    // 常量
    // ═══════════════════════════════════════
    // LOD精度: {startDist(chunks), step(chunks), visualAlpha%, importance}
    private static final int[][] LOD = {
            { 0,    1,  100, 10 },  // 0~16c: 原版区, 100%, 全不透明, 最高
            { 16,   2,   95,  9 },  // 16~48c: 原版外, 1/2精度, 95%
            { 48,   4,   85,  7 },  // 48~96c: 中远层, 1/4精度, 85%
            { 96,   8,   75,  5 },  // 96~192c: 远层, 1/8精度, 75%
            { 192, 16,  65,  3 },   // 192~384c: 超远层, 1/16精度, 65%
            { 384, 32,  55,  2 },   // 384~768c: 极远层, 1/32精度, 55%
            { 768, 64,   40, 1 },   // 768~1536c: 地平线层, 粗采样, 40%
            { 1536, 128, 30, 1 },   // 1536~3072c: 超远景层, 128步疏链, 30%透
            { 3072, 256, 20, 0 },   // 3072c+: 极远景层, 256步最疏, 20%透, 近乎背景
    };

    // 帧预算 & 上限
    private static final int    MAX_DRAW_CALLS           = 2000;
    private static final int    MAX_CACHE_SIZE           = 50000;
    /**
     * Hard ceiling in chunks on the effective radius. Both the tier loop and the height scan use
     * min(lodRadius, VISUAL_CAP).
     */
    private static final int    VISUAL_CAP               = 4096;
    /**
     * A fraction of a 60 fps frame (16.67 ms). At 0.10 the height scan gets about 1,667,000 ns per
     * frame.
     */
    private static final double FRAME_BUDGET_RATIO       = 0.10;
    /**
     * Rewritten by adaptiveCheck, between 0.05 and 0.10. incrementalHeightUpdate reads it to set
     * its scan deadline.
     */
    private static double       currentBudgetRatio       = FRAME_BUDGET_RATIO;  // 自适应注入
    /**
     * With the default radius of 96 chunks, the quadratic fog fade starts at 67.2 chunks.
     */
    private static final float  FOG_START_RATIO          = 0.7f;  // 70%处开始雾化
    /**
     * Lower bound for geoAlpha inside the fog zone, applied before the tier's alpha percentage
     * scales it down further.
     */
    private static final float  MIN_ALPHA                = 0.06f; // 雾区最低透明度

    // ── 全局开关 ──
    private static boolean enabled = true;
    /**
     * Measured in chunks. It sets the outer edge of drawing and scanning, and lodRadius/3 is the
     * movement threshold that resets the height cache.
     */
    private static int lodRadius = 96;

    // ── 调试统计 ──
    private static long lastRenderTimeNs = 0;
    /**
     * Holds the number of quads emitted in the last frame, not vertices or points.
     */
    private static int  lastDrawnPoints  = 0;

    // ── 自适应性能: 根据FPS动态调整 ──
    private static int    adaptiveLevel      = 0;    // 0=原画质, 1=减缓, 2=降级, 3=应急
    /**
     * Per-frame quad cap checked inside the ring loops. adaptiveCheck sets it to 300, 500, 900,
     * 1400 or 2000.
     */
    private static int    targetMaxDrawCalls  = MAX_DRAW_CALLS;
    /**
     * Starts at 0, so the first adaptiveCheck always runs.
     */
    private static long   lastFpsCheckTime   = 0;
    private static final long   FPS_CHECK_INTERVAL  = 1000; // 每1秒检查一次FPS

    // ── 性能优化: 直接映射哈希表缓存chunk高度 ──
    private static final int CBUF_CAPACITY = 65536;
    /**
     * The capacity is a power of two, so hash & mask always yields a slot in 0..65535.
     */
    private static final int CBUF_MASK  = CBUF_CAPACITY - 1;
    // 时签法: 不用Arrays.fill整个generation数组，只用标记代替
    // 无需判断槽空值，cbufGet直接比对generation，旧值自动失效
    private static final long[]  cbufKeys       = new long[CBUF_CAPACITY];
    /**
     * The three arrays are indexed by the same hash slot. There is no probing, so a colliding
     * chunk simply overwrites the slot's previous owner.
     */
    private static final int[]   cbufValues     = new int[CBUF_CAPACITY];
    private static final int[]   cbufGeneration = new int[CBUF_CAPACITY];  // 每个槽记录写入时的generation
    private static int cbufHead   = 0;
    /**
     * Counts writes that replaced a different key during the current generation. Reaching capacity
     * bumps the generation, and a value of 0 makes the next height update clear the cache.
     */
    private static int cbufCount  = 0;
    /**
     * Any slot stamped with an older generation reads as a miss, so clearing never has to touch
     * the arrays.
     */
    private static int cbufCurrentGen = 0;   // 当前有效的generation
    /**
     * Player chunk as of the previous frame. The far-off initial value makes the first movement
     * test exceed any threshold.
     */
    private static long cachedCX = Integer.MIN_VALUE;
    private static long cachedCZ = Integer.MIN_VALUE;

    // 渐进扫描角度 — 分帧扫描，避免单帧时间爆炸
    private static double nextScanAngle = 0.0;
    /**
     * The table spans Y -64..512 in 16-block bands. (512 - -64)/16 + 1 = 37 entries, which matches
     * COLOR_TABLE_SIZE.
     */
    private static final int    COLOR_TABLE_MIN_Y = -64;
    private static final int    COLOR_TABLE_MAX_Y = 512;
    private static final int    COLOR_TABLE_SIZE  = 37;
    private static final int[]  colorTableR = new int[COLOR_TABLE_SIZE];
    private static final int[]  colorTableG = new int[COLOR_TABLE_SIZE];
    private static final int[]  colorTableB = new int[COLOR_TABLE_SIZE];

    static {
        for (int i = 0; i < COLOR_TABLE_SIZE; i++) {
            // Each entry takes the colour of its band's lower bound. For Y=60 the index is
            // (60+64)/16 = 7, whose base Y is 48, so it gets the water colour even though 60 is
            // above the 56 threshold.
            int y = COLOR_TABLE_MIN_Y + i * 16;
            float[] col = computeColorForHeight(y);
            colorTableR[i] = floatTo255(col[0]);
            colorTableG[i] = floatTo255(col[1]);
            colorTableB[i] = floatTo255(col[2]);
        }
    }

    // ── 视锥体裁剪: 6个平面，绕Y轴旋转到世界方向，仅前4个有效 ──
    private static final Vector4f[] frustumPlanes = new Vector4f[6];
    /**
     * Until the first extraction, isVisibleInFrustum treats everything as visible.
     */
    private static boolean frustumValid = false;
    static { for (int i = 0; i < 6; i++) frustumPlanes[i] = new Vector4f(); }
    private static final float[] scratchVec3   = new float[3];
    /**
     * Reused target for JOML's column-major export, avoiding an allocation each frame.
     */
    private static final float[] projMatBuffer = new float[16];

    // ── 同步状态标记 ──
    private static boolean configSynced = false;
    /**
     * Default sky tint. getGameFogColor overwrites it in place and keeps the old values if reading
     * the sky colour throws.
     */
    private static final float[] cachedFogColor = new float[]{0.6f, 0.7f, 0.85f};

    private static int floatTo255(float f) {
        // Rounds half up, then clamps. For example, 0.18 becomes 45.9 + 0.5 = 46.4, which
        // truncates to 46.
        return Math.min(255, Math.max(0, (int)(f * 255.0f + 0.5f)));
    }

    // ═══════════════════════════════════════════
    // 事件回调
    // ═══════════════════════════════════════════
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        if (!enabled) return;
        // The event fires for several stages, and only AFTER_SKY draws.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_SKY) return;

        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null || mc.level == null) return;

        // The sync runs once, on the first frame that has a player and level. setLodRadius also
        // sets this flag, so a manual radius is not overwritten later.
        if (!configSynced) {
            configSynced = true;
            syncFromConfig();
        }

        // 自适应性能检查
        adaptiveCheck();

        // Start time for lastRenderTimeNs. It covers the height scan as well as drawing.
        long t0 = System.nanoTime();
        // 每帧动态预算: 使用自适应帧比率
        long budgetNs = (long)(16_670_000.0 * currentBudgetRatio);

        LocalPlayer player = mc.player;
        ClientLevel level  = mc.level;
        // Floor before the cast, so negative positions map to the right chunk. X=-1 gives -0.0625,
        // which floors to chunk -1 rather than 0.
        int pcx = (int) Math.floor(player.getX() / 16);
        int pcz = (int) Math.floor(player.getZ() / 16);

        // 时空分片: 渐进扫描, 每帧填充部分chunk高度
        incrementalHeightUpdate(level, pcx, pcz);
        // Stored after the scan, so the next frame's movement test compares against this frame's
        // chunk.
        cachedCX = pcx;
        cachedCZ = pcz;

        Vec3 camPos = event.getCamera().getPosition();
        float camYaw = event.getCamera().getYRot();
        float camPitch = event.getCamera().getXRot();

        // 状态设置
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.disableCull();
        // Depth writes are off so these quads never occlude terrain drawn later. Culling is off so
        // they show from below as well. The finally block restores both.
        RenderSystem.depthMask(false);
        RenderSystem.setShader(GameRenderer::getPositionColorShader);

        // 从event获取投影矩阵
        Matrix4f projMat = event.getProjectionMatrix();

        // 提取视锥体裁剪平面
        extractFrustumPlanes(projMat, camYaw, camPitch);

        int maxQuads = Math.min(targetMaxDrawCalls * 4, 8192);

        var tes = Tesselator.getInstance();
        // The builder must be built on every path (drawn or discarded) before the next begin. The
        // branch after the loops does this.
        var buf = tes.begin(VertexFormat.Mode.QUADS, DefaultVertexFormat.POSITION_COLOR);

        // The vanilla render distance in chunks is the inner edge. No layer starts closer than
        // visDist + 1.
        int visDist  = mc.options.renderDistance().get();
        int radius = Math.min(lodRadius, VISUAL_CAP);
        float zoomFactor = getZoomFactor(mc);

        int drawn = 0;   // 已绘制的QUAD数

        float fogStartDist = radius * FOG_START_RATIO;
        float[] fogColor = getGameFogColor(mc);

        // 性能降级时跳过LOD最外几层,大幅降低绘制
        int maxTier = adaptiveLevel >= 3 ? Math.max(1, LOD.length - 3)
                    : adaptiveLevel >= 2 ? LOD.length - 2
                    : adaptiveLevel >= 1 ? LOD.length - 1
                    : LOD.length;

        // 玩家水平朝向用于视线权重
        float playerDirX = (float) -Math.sin(Math.toRadians(camYaw));
        // Horizontal forward vector from yaw. Yaw 0 gives (0, 1), facing +Z, and yaw 90 gives (-1,
        // 0).
        float playerDirZ = (float) Math.cos(Math.toRadians(camYaw));

        // QUAD顶点直接写入BufferBuilder,减少中间数组分配
        // 颜色缓冲复用,减少GC
        int[] colBuf = new int[3];

        // try/finally ensures blend, cull and depth-mask state are reset even if building or
        // uploading throws.
        try {
        // 按距离分层从里到外扫描,近处优先
        outer:
        for (int tierIdx = 0; tierIdx < maxTier; tierIdx++) {
            int[] lodData = LOD[tierIdx];
            int tierStart  = lodData[0];
            int tierStep   = lodData[1];
            int alphaPercent = lodData[2];
            int baseImportance = lodData[3];

            // With visDist 12, tier 0 starts at 13 instead of 0, while tier 1 still starts at 16.
            int layerStart = Math.max(tierStart, visDist + 1);
            // 这层的终点=下一层的起点,或兜底到渲染上限
            int layerEnd = tierIdx + 1 < LOD.length ? LOD[tierIdx + 1][0] : radius + 1;
            // The +1 lets d reach exactly radius. A tier whose start is beyond the radius ends up
            // empty and is skipped.
            layerEnd = Math.min(layerEnd, radius + 1);

            if (layerStart >= layerEnd) continue;

            // Zoom shrinks the radial step. A factor of 2.2 turns tier step 8 into (int)3.63 = 3,
            // and step 1 never goes below 1.
            int effectiveStep = Math.max(1, (int) (tierStep / Math.max(1.0f, zoomFactor)));
            // 角度步长
            double angStep = Math.max(0.08, 0.4 / Math.max(layerStart, 8));

            // angStep always resolves to 0.08 rad, because 0.4/max(layerStart, 8) is at most 0.05.
            // Each ring therefore gets about 79 samples, and at d=100 neighbouring samples are
            // about 8 chunks apart.
            for (int d = layerStart; d < layerEnd; d += effectiveStep) {
                // 达到绘制上限即停止
                if (drawn >= targetMaxDrawCalls) break outer;

                for (double a = 0; a < Math.PI * 2; a += angStep) {
                    if (drawn >= targetMaxDrawCalls) break outer;

                    // Offsets are truncated toward zero, so the sampled chunk can sit slightly
                    // closer than d.
                    int cx = pcx + (int) (Math.cos(a) * d);
                    int cz = pcz + (int) (Math.sin(a) * d);

                    int dx = cx - pcx, dz = cz - pcz;
                    double dist = Math.sqrt((double) dx * dx + (double) dz * dz);
                    // dist is recomputed from the truncated offsets and refiltered. The frustum
                    // test below uses the chunk's corner relative to the camera and is skipped
                    // within 4 chunks of visDist.
                    if (dist < visDist || dist > radius) continue;

                    // 视锥体裁剪 — 只检测侧平面
                    if (dist > visDist + 4 && !isVisibleInFrustum(
                            (float) (cx * 16 - camPos.x), (float) (cz * 16 - camPos.z), (float) dist)) continue;

                    // 高度缓存未命中则跳过
                    int hy = cbufGet(cx, cz);
                    // Catches the Integer.MIN_VALUE that cbufGet returns on a miss and that the
                    // scan stores for unavailable chunks.
                    if (hy < -3_000_0000) continue;

                    // chunk未加载则跳过
                    if (!level.getChunkSource().hasChunk(cx, cz)) continue;

                    // 重要性采样 — 朝向玩家视线的chunk权重更高
                    float chunkDirX = (float) (dx / dist);
                    float chunkDirZ = (float) (dz / dist);
                    float facingDot = chunkDirX * playerDirX + chunkDirZ * playerDirZ;
                    // Tier 4 (base 3) facing directly away gives 3 - 5 = -2 and is skipped, while
                    // sideways (dot 0) keeps 3. Tiers 0, 3 and 6 are never skipped this way.
                    float importance = baseImportance + facingDot * 5.0f;
                    // 低重要性chunk跳过(略过不画,省更多顶点)
                    if (importance < 2.0f && (tierIdx % 3) != 0) continue;

                    // QUAD起点(相对相机)
                    float wx = (float) ((cx << 4) - camPos.x);
                    float wy = (float) (hy - camPos.y);
                    float wz = (float) ((cz << 4) - camPos.z);
                    // Quad side in blocks equals the radial spacing of this tier's rings. A step
                    // of 4 gives a 64-block square.
                    float s = effectiveStep * 16f;

                    float normD = (float)(dist / radius);
                    float geoAlpha;
                    if (dist > fogStartDist) {
                        // 雾化开始后: 二次衰减, 越远越透明
                        float fogT = (float)(dist - fogStartDist) / (radius - fogStartDist);
                        float fogRate = fogT * fogT;
                        geoAlpha = Math.max(MIN_ALPHA, 1.0f - fogRate);
                    } else {
                        // 未到雾化距离: 随距离缓慢衰减
                        geoAlpha = (float) Math.max(0.15f, Math.pow(1.0f - normD * 0.5f, 1.15f));
                    }
                    geoAlpha *= alphaPercent / 100.0f;

                    // 按高度查表上色
                    lookupColor(hy, dist, colBuf);
                    // Beyond 768 chunks, quads sit 0.2 blocks above the surface height instead of
                    // 0.6.
                    boolean isHorizon = dist >= 768;

                    // 相机相对坐标按相机旋转(模型视图矩阵)变换, 投影由着色器完成
                    drawTerrainQuad(buf, event.getModelViewMatrix(), wx, wy, wz, s,
                            colBuf, geoAlpha, isHorizon, fogColor, normD);
                    drawn++;
                }
            }
        }

        // 构建并上传mesh — 无QUAD时只丢弃缓冲
        if (drawn > 0) {
            // buildOrThrow is reached only when at least one quad was written. The empty case uses
            // build(), which may return null.
            MeshData mesh = buf.buildOrThrow();
            BufferUploader.drawWithShader(mesh);
            mesh.close();
        } else {
            MeshData discard = buf.build();
            if (discard != null) discard.close();
        }
        } finally {
        // Restores fixed values (depth writes on, culling on, blending off), not whatever state
        // was active before.
        RenderSystem.depthMask(true);
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        }

        // lastDrawnPoints counts quads that passed every filter in this frame.
        lastRenderTimeNs = System.nanoTime() - t0;
        lastDrawnPoints  = drawn;
    }

    // ═══════════════════════════════════════════
    // 视锥体裁剪 — 平面提取自投影矩阵
    // ═══════════════════════════════════════════

    private static void extractFrustumPlanes(Matrix4f projMat, float camYaw, float camPitch) {
        // JOML Matrix4f: 导出到float数组而非直接访问m00()等
        projMat.get(projMatBuffer);

        // 列主序 OpenGL: m[0..3]=列0, m[4..7]=列1, etc
        frustumFromRow(projMatBuffer, 0,  1, frustumPlanes[0]); // 左
        // Each plane is row 3 plus or minus row 0, 1 or 2 of the projection matrix. Plus gives the
        // left, bottom and near planes; minus gives the right, top and far planes.
        frustumFromRow(projMatBuffer, 0, -1, frustumPlanes[1]); // 右
        frustumFromRow(projMatBuffer, 1,  1, frustumPlanes[2]); // 底
        frustumFromRow(projMatBuffer, 1, -1, frustumPlanes[3]); // 顶
        frustumFromRow(projMatBuffer, 2,  1, frustumPlanes[4]); // 近
        frustumFromRow(projMatBuffer, 2, -1, frustumPlanes[5]); // 远

        // 按camYaw旋转前4个平面使其在世界空间有效: 视图空间→世界空间即绕Y轴转 -(camYaw+180°)
        float sinYaw = (float) Math.sin(Math.toRadians(-camYaw - 180));
        float cosYaw = (float) Math.cos(Math.toRadians(-camYaw - 180));
        // Only the four side planes are turned, and only about Y using yaw, so pitch does not
        // affect them. The near and far planes stay in view space, and isVisibleInFrustum does not
        // read them.
        for (int i = 0; i < 4; i++) {
            Vector4f p = frustumPlanes[i];
            float nx = p.x * cosYaw + p.z * sinYaw;
            float nz = -p.x * sinYaw + p.z * cosYaw;
            p.x = nx;
            p.z = nz;
        }
        frustumValid = true;
    }


    private static void frustumFromRow(float[] m, int rowIdx, int sign, Vector4f out) {
        // In column-major order, row r lives at indices r, r+4, r+8 and r+12, and row 3 at 3, 7,
        // 11 and 15. rowIdx is clamped to 0..2 so row 3 is never combined with itself.
        if (m == null || m.length < 16) return;
        rowIdx = Math.max(0, Math.min(2, rowIdx));
        int row3_0 = 3, row3_1 = 7, row3_2 = 11, row3_3 = 15;
        int row_0 = rowIdx, row_1 = rowIdx + 4, row_2 = rowIdx + 8, row_3 = rowIdx + 12;
        out.x = m[row3_0] + sign * m[row_0];
        out.y = m[row3_1] + sign * m[row_1];
        out.z = m[row3_2] + sign * m[row_2];
        out.w = m[row3_3] + sign * m[row_3];
        // 归一化防除零
        float len = (float) Math.sqrt(out.x * out.x + out.y * out.y + out.z * out.z);
        // Dividing all four components by the normal's length makes w a signed distance in block
        // units. A near-zero normal leaves the plane unnormalized instead of dividing by ~0.
        if (len > 1e-6f) { out.x /= len; out.y /= len; out.z /= len; out.w /= len; }
    }

    /** 检测相对坐标(relX, relZ)是否在视锥体内 */
    private static boolean isVisibleInFrustum(float relX, float relZ, float chunkDist) {
        // Chunks more than 512 chunks away are always treated as visible.
        if (!frustumValid) return true;
        // 距离超过512不做裁剪
        if (chunkDist > 512) return true;
        // 侧平面留16格余量, 减少误裁
        for (int i = 0; i < 4; i++) {
            Vector4f p = frustumPlanes[i];
            // The y term is dropped, so height never culls. A chunk is rejected only when it lies
            // more than 16 blocks behind a side plane.
            if (p.x * relX + p.z * relZ + p.w < -16.0f) return false;
        }
        return true;
    }

    // ═══════════════════════════════════════════
    // QUAD 绘制 — 顶面水平矩形
    // ═══════════════════════════════════════════
    private static void drawTerrainQuad(BufferBuilder buf, Matrix4f mat,
                                        float x, float y, float z, float size,
                                        int[] col, float alpha, boolean horizon,
                                        float[] fogColor, float normDist) {
        float h = horizon ? 0.2f : 0.6f;
        // 雾化触底: 距离>80%时颜色渐变到雾色
        float fogBlend = 0.0f;
        if (normDist > 0.80f) {
            // Above 80% of the radius, the colour mixes linearly toward the fog colour. At normD
            // 0.9 the mix is 0.5, and at 1.0 it is fully fog-coloured.
            fogBlend = (normDist - 0.80f) / 0.20f;  // 80%~100% → 0~1
        }
        int baseR = col[0], baseG = col[1], baseB = col[2];
        // 颜色在写入顶点前一次算好(避免每顶点重复floatTo255)
        int fogR = floatTo255(fogColor[0]);
        int fogG = floatTo255(fogColor[1]);
        int fogB = floatTo255(fogColor[2]);
        int r = (int)(baseR * (1 - fogBlend) + fogR * fogBlend);
        int g = (int)(baseG * (1 - fogBlend) + fogG * fogBlend);
        int b = (int)(baseB * (1 - fogBlend) + fogB * fogBlend);
        int ir = Math.min(255, Math.max(0, r));
        int ig = Math.min(255, Math.max(0, g));
        int ib = Math.min(255, Math.max(0, b));
        int ia = Math.min(255, Math.max(0, (int)(alpha * 255.0f + 0.5f)));
        // 硬编码顶点数据, 避免循环 + 数组分配
        buf.addVertex(mat, x, y + h, z).setColor(ir, ig, ib, ia);
        buf.addVertex(mat, x + size, y + h, z).setColor(ir, ig, ib, ia);
        buf.addVertex(mat, x + size, y + h, z + size).setColor(ir, ig, ib, ia);
        buf.addVertex(mat, x, y + h, z + size).setColor(ir, ig, ib, ia);
    }

    // ═══════════════════════════════════════════
    // 高度色彩 — 按高度分段: 水面、草地、高地、山地、雪峰
    // ═══════════════════════════════════════════

    private static float[] computeColorForHeight(int y) {
        float r, g, b;
        // Bands by surface Y are: below 56, 56-71, 72-95, 96-129, 130-199, and 200 or above. Each
        // band gets a fixed RGB.
        if (y < 56) {
            r = 0.08f; g = 0.18f; b = 0.35f;
        } else if (y < 72) {
            r = 0.22f; g = 0.48f; b = 0.15f;
        } else if (y < 96) {
            r = 0.42f; g = 0.52f; b = 0.18f;
        } else if (y < 130) {
            r = 0.50f; g = 0.42f; b = 0.28f;
        } else if (y < 200) {
            r = 0.55f; g = 0.50f; b = 0.48f;
        } else {
            r = 0.82f; g = 0.87f; b = 0.92f;
        }
        // 去饱和系数为0 — 完全由颜色本身决定,不做灰度化
        float lum = r * 0.2126f + g * 0.7152f + b * 0.0722f;
        r += (lum - r) * 0f;
        g += (lum - g) * 0f;
        b += (0.65f - b) * 0f;
        return new float[]{r, g, b};
    }

    private static void lookupColor(int y, double dist, int[] out) {
        int clampedY = Math.max(COLOR_TABLE_MIN_Y, Math.min(COLOR_TABLE_MAX_Y, y));
        // After clamping, idx stays within 0..36. Y=512 maps to (512+64)/16 = 36, the last entry.
        int idx = (clampedY - COLOR_TABLE_MIN_Y) / 16;
        int baseR = colorTableR[idx];
        int baseG = colorTableG[idx];
        int baseB = colorTableB[idx];
        // 近距离(<200c)不做大气色偏移,保留地形色
        if (dist > 200) {
            // Desaturation grows linearly to full at 2000 chunks. At 1000 chunks, R and G move 25%
            // toward luminance and B moves 15% toward 0.65.
            float desat = Math.min(1.0f, (float) (dist / 2000.0));
            float fr = baseR / 255.0f, fg = baseG / 255.0f, fb = baseB / 255.0f;
            float lum = fr * 0.2126f + fg * 0.7152f + fb * 0.0722f;
            fr += (lum - fr) * desat * 0.5f;
            fg += (lum - fg) * desat * 0.5f;
            fb += (0.65f - fb) * desat * 0.3f;
            out[0] = floatTo255(fr);
            out[1] = floatTo255(fg);
            out[2] = floatTo255(fb);
        } else {
            out[0] = baseR; out[1] = baseG; out[2] = baseB;
        }
    }

    // ═══════════════════════════════════════════
    // 远景雾颜色 — 匹配游戏天空颜色
    // ═══════════════════════════════════════════
    private static float[] getGameFogColor(Minecraft mc) {
        try {
            ClientLevel level = mc.level;
            if (level != null && mc.player != null) {
                // Sky colour is sampled at the player's eye using the current partial tick, so it
                // tracks time of day and biome each frame.
                Vec3 skyCol = level.getSkyColor(
                        new Vec3(mc.player.getX(), mc.player.getEyeY(), mc.player.getZ()),
                        mc.getTimer().getGameTimeDeltaPartialTick(true));
                cachedFogColor[0] = (float) skyCol.x;
                cachedFogColor[1] = (float) skyCol.y;
                cachedFogColor[2] = (float) skyCol.z;
            }
        } catch (Exception e) { /* 保留缓存 */ }
        return cachedFogColor;
    }

    // ═══════════════════════════════════════════
    // 放大镜模式适配
    // ═══════════════════════════════════════════
    private static float getZoomFactor(Minecraft mc) {
        if (!ModConfig.zoomEnabled) return 1.0f;
        try {
            if (!KeyHandler.isZoomActive()) return 1.0f;
            float zoom = KeyHandler.getZoomLevel();
            // Only the part of the zoom above 1 counts, at 60%. Zoom 5 gives 3.4, and zoom below 1
            // clamps to 1.
            return Math.max(1.0f, (zoom - 1.0f) * 0.6f + 1.0f);
        } catch (Exception e) {
            return 1.0f;
        }
    }

    // ═══════════════════════════════════════════
    // 配置同步
    // ═══════════════════════════════════════════
    public static void syncFromConfig() {
        int mrd = ModConfig.modRenderDistance;
        // 距离过短时修正为默认值
        if (mrd < 4) {
            // Any value under 4, including 0 and negatives, is replaced by 16 and written back to
            // ModConfig.
            LOGGER.warn("[FarView] modRenderDistance={} 异常，强制修正为 16", mrd);
            mrd = 16;
            ModConfig.modRenderDistance = 16;
        }
        if (mrd > 0) {
            // The config value is used directly as the radius in chunks, with no doubling or
            // clamping here.
            lodRadius = mrd;
            LOGGER.info("lodRadius synced from modRenderDistance={}", mrd);
        } else {
            try {
                int vanilla = Minecraft.getInstance().options.renderDistance().get();
                if (vanilla < 4) vanilla = 16;
                lodRadius = Math.max(96, vanilla * 2);
                LOGGER.info("lodRadius defaulted to vanilla*2={} (vanilla={})", lodRadius, vanilla);
            } catch (Exception e) {
                lodRadius = 96;
            }
        }
    }

    // ═══════════════════════════════════════════
    // LOD
    // ═══════════════════════════════════════════

    /** 根据距离查找对应的 LOD 层级 */
    private static int[] lodTier(double dist) {
        for (int i = LOD.length - 1; i >= 0; i--) {
            // Scans from the outermost tier inward and returns the first whose start is at or
            // below dist. A dist of 100 gives tier 3 (step 8), and negative dist falls back to
            // tier 0.
            if (dist >= LOD[i][0]) return LOD[i];
        }
        return LOD[0];
    }

    public static int stepFor(double dist) {
        return lodTier(dist)[1];  // 格网步长字段(index 1)
    }

    public static int calcLODLevel(int chunkDist) {
        // 返回0~(LOD.length-1)的精度等级
        for (int i = 0; i < LOD.length; i++) {
            // Returns the index before the first tier that starts beyond chunkDist. 50 gives 2,
            // and negative values give 0. Anything at or above 3072 gets the last index.
            if (chunkDist < LOD[i][0]) return Math.max(0, i - 1);
        }
        return LOD.length - 1;
    }

    // ═══════════════════════════════════════════
    // 高度系统: 直接映射哈希表
    // ═══════════════════════════════════════════

    /**
     * MurmurHash3 64位混合函数 — 低碰撞率
     */
    private static int cbufHash(long key) {
        long h = key ^ (key >>> 33);
        h *= 0xFF51afd7_ed558ccdL;
        h ^= (h >>> 33);
        h *= 0xC4ceb9fe_1a85ec53L;
        h ^= (h >>> 33);
        // After the two multiply-xorshift rounds, only the low 16 bits are kept as the slot index.
        return (int) (h & CBUF_MASK);
    }

    /** O(1) 查询缓存, 失败返回 Integer.MIN_VALUE */
    private static int cbufGet(int cx, int cz) {
        long key = chunkKey(cx, cz);
        int idx = cbufHash(key);
        // 时签法 — key与generation都匹配才命中
        if (cbufKeys[idx] == key && cbufGeneration[idx] == cbufCurrentGen) {
            return cbufValues[idx];
        }
        return Integer.MIN_VALUE;
    }

    /** O(1) 插入/更新缓存, 计数满时整体失效 */
    private static void cbufPut(int cx, int cz, int value) {
        long key = chunkKey(cx, cz);
        int idx = cbufHash(key);
        // The count grows whenever the slot held a different key, including collision overwrites.
        // It can therefore reach capacity and wipe everything before the table is actually full.
        if (cbufKeys[idx] != key) {
            if (cbufCount >= CBUF_CAPACITY) {
                // 时签法 — 递增generation, 所有旧槽立即失效
                cbufCurrentGen++;
                cbufCount = 0;
            }
            cbufCount++;
        }
        cbufKeys[idx]   = key;
        cbufValues[idx] = value;
        // Stamping the current generation revives a slot that matched the key but was stale.
        cbufGeneration[idx] = cbufCurrentGen;
    }

    /** 缓存中是否存在指定chunk */
    private static boolean cbufContains(int cx, int cz) {
        // Stored Integer.MIN_VALUE entries count as absent, so unloaded chunks are probed again on
        // every scan pass.
        return cbufGet(cx, cz) > Integer.MIN_VALUE;
    }

    /** 清空缓存 */
    private static void cbufClear() {
        cbufCount = 0;
        cbufCurrentGen++;   // 递增generation使全部槽失效
    }

    /**
     * 按帧预算分片采集chunk高度
     * 沿角度逐条射线向外扫描, 超出预算即停, 下一帧继续
     */
    private static void incrementalHeightUpdate(Level level, int pcx, int pcz) {
        // 缓存为空或玩家移动超过半径1/3 → 清空缓存
        if (cbufCount == 0 || Math.abs(pcx - cachedCX) > lodRadius / 3
                            || Math.abs(pcz - cachedCZ) > lodRadius / 3) {
            // With radius 96, moving more than 32 chunks on either axis resets the cache. A radius
            // below 3 gives threshold 0, so any chunk change resets it.
            cbufClear();
            nextScanAngle = 0;  // 角度归零重扫
        }

        // Uses the same ratio as adaptiveCheck. At 0.05 the deadline is about 833,000 ns after
        // this point.
        long budgetNs = (long)(16_670_000.0 * currentBudgetRatio);
        long deadline = System.nanoTime() + budgetNs;
        int r = Math.min(lodRadius, VISUAL_CAP);

        // 从nextScanAngle开始扫描一整圈, 时间不够时提前停止
        double angStep = Math.max(0.02, 0.2 / Math.max(r, 64));
        // angStep always resolves to 0.02 rad, because 0.2/max(r, 64) is at most 0.003125. A full
        // turn is therefore about 315 rays, each walked from the player's chunk outward.
        double endAngle = nextScanAngle + Math.PI * 2;
        double a;
        for (a = nextScanAngle; a < endAngle; a += angStep) {
            if (System.nanoTime() >= deadline) break;
            // 距离步长随距离增大: 近处密远处稀
            for (int d = 0; d <= r; d += Math.max(1, 1 + d / 16)) {
                // The deadline is checked per sample as well as per ray, so a long ray is cut off
                // mid-way. Samples closer in on the next ray are still covered later.
                if (System.nanoTime() >= deadline) break;
                // The radial step is 1 + d/16: single steps up to d=15, then 2 from d=16, 3 from
                // d=32, and so on.
                int cx = pcx + (int) (Math.cos(a) * d);
                int cz = pcz + (int) (Math.sin(a) * d);
                if (cbufContains(cx, cz)) continue;

                try {
                    // getChunkNow does not load chunks. A null result is stored as the miss
                    // sentinel rather than blocking.
                    var ca = level.getChunkSource().getChunkNow(cx, cz);
                    if (ca != null) {
                        cbufPut(cx, cz, getHighestYFast(ca));
                    } else {
                        cbufPut(cx, cz, Integer.MIN_VALUE);
                    }
                } catch (Exception e) {
                    cbufPut(cx, cz, Integer.MIN_VALUE);
                }
            }
        }
        // 下一帧从本帧停下的角度继续
        nextScanAngle = a % (Math.PI * 2);
    }

    /**
     * 快速取表面Y — 使用MOTION_BLOCKING_NO_LEAVES heightmap
     * heightmap无效时回退到 minBuildHeight+64
     */
    public static int getHighestYFast(ChunkAccess chunk) {
        if (chunk == null) return Integer.MIN_VALUE;
        try {
            int maxH = Integer.MIN_VALUE;
            // 遍历16×16列, 取最大高度
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    // Takes the maximum over all 256 columns of the MOTION_BLOCKING_NO_LEAVES
                    // heightmap, so a single tall column raises the whole chunk's quad.
                    int h = chunk.getHeight(
                            Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                            x, z);
                    if (h > maxH) maxH = h;
                }
            }
            // A result near Integer.MIN_VALUE is rejected. Both that case and a heightmap
            // exception fall through to minBuildHeight + 64, which is 0 for a -64 floor.
            if (maxH > Integer.MIN_VALUE + 1000) return maxH;
        } catch (Exception ignored) {}

        // heightmap 失败时的回退值
        return chunk.getMinBuildHeight() + 64;
    }

    public static int getHighestY(ChunkAccess chunk) {
        // Same result as getHighestYFast, including its fallback.
        return getHighestYFast(chunk);
    }

    // ═══════════════════════════════════════════
    // 缓存 Key — cx占高32位, cz占低32位
    // ═══════════════════════════════════════════
    private static long chunkKey(int cx, int cz) {
        // cz is masked so a negative value cannot sign-extend into cx's bits. For example, (1, -1)
        // becomes 0x00000001_FFFFFFFF.
        return ((long) cx) << 32 ^ (cz & 0xFFFFFFFFL);
    }

    // ═══════════════════════════════════════════
    // Getter / Setter
    // ═══════════════════════════════════════════
    public static boolean isEnabled() { return enabled; }
    /**
     * Read at the top of each render event. Disabling does not clear the height cache.
     */
    public static void setEnabled(boolean v) { enabled = v; }

    public static int  getLodRadius()    { return lodRadius; }
    /**
     * The radius is clamped to at least 2. Setting configSynced stops the first-frame sync from
     * replacing it, and the cache is left intact.
     */
    public static void setLodRadius(int r) { lodRadius = Math.max(2, r); configSynced = true; }

    /**
     * Integer division, so any render under 1 ms reports 0.
     */
    public static long getLastRenderTimeMs()  { return lastRenderTimeNs / 1_000_000; }
    public static int  getLastDrawnPoints()   { return lastDrawnPoints; }

    // 自适应状态查询
    public static int getAdaptiveLevel()     { return adaptiveLevel; }
    public static int getTargetDrawCalls()   { return targetMaxDrawCalls; }

    /**
     * 根据当前FPS自动调整渲染参数
     * FPS >= 45: 原画质(maxDrawCalls=2000)
     * FPS 30~45: 0级(maxDrawCalls=1400)
     * FPS 20~30: 1级(maxDrawCalls=900, 去掉最外1层)
     * FPS 15~20: 2级(maxDrawCalls=500, 去掉最外2层)
     * FPS < 15: 3级应急(maxDrawCalls=300, 去掉最外3层)
     */
    private static void adaptiveCheck() {
        long now = System.currentTimeMillis();
        // Uses wall-clock milliseconds, so quality changes at most once per second regardless of
        // frame rate.
        if (now - lastFpsCheckTime < FPS_CHECK_INTERVAL) return;
        lastFpsCheckTime = now;

        int fps = Minecraft.getInstance().getFps();
        int oldLevel = adaptiveLevel;

        // Levels 1, 2 and 3 drop the outermost 1, 2 and 3 of the 9 tiers. Both upper branches set
        // level 0 and differ only in quad cap and budget.
        if (fps < 15) {
            adaptiveLevel = 3;  // 应急模式
            targetMaxDrawCalls = 300;
            currentBudgetRatio = 0.05; // 5%帧预算
        } else if (fps < 20) {
            adaptiveLevel = 2;  // 降级模式
            targetMaxDrawCalls = 500;
            currentBudgetRatio = 0.07;
        } else if (fps < 30) {
            adaptiveLevel = 1;  // 稍微减缓
            targetMaxDrawCalls = 900;
            currentBudgetRatio = 0.08;
        } else if (fps < 45) {
            adaptiveLevel = 0;  // >=30fps保持0级
            targetMaxDrawCalls = 1400;
            currentBudgetRatio = 0.10;
        } else {
            adaptiveLevel = 0;  // 原画质
            targetMaxDrawCalls = MAX_DRAW_CALLS;
            currentBudgetRatio = FRAME_BUDGET_RATIO;
        }

        if (adaptiveLevel != oldLevel) {
            LOGGER.debug("Adaptive quality: level={} (FPS={}, maxDrawCalls={})",
                    adaptiveLevel, fps, targetMaxDrawCalls);
        }
    }

    public static void clearCache() {
        // Resetting the angle makes the next scan start at 0. The count of 0 also makes that
        // update clear the cache once more.
        cbufClear();
        nextScanAngle = 0;
    }
}
