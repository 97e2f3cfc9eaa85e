/*
 * Runs a shader compile task on the common ForkJoinPool and waits up to ten seconds for it,
 * turning timeouts and failures into a false return after logging. For the duration of the task,
 * the pool thread is renamed after the shader, so log lines and thread dumps show which shader is
 * compiling.
 */
package com.cyvitec.emergency;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * 着色器编译看门狗——编译超时自动降级。
 * <ul>
 *   <li>编译超过 10 秒即放弃等待，返回失败，由调用方降级使用原版渲染</li>
 *   <li>编译异常同样返回失败并记录日志</li>
 * </ul>
 */
public class ShaderCompileGuard {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/Emergency/Shader");

    /** 编译超时时间(ms) */
    private static final long TIMEOUT_MS = 10_000;

    /**
     * 光影编译包装器。
     * <p>
     * 使用 {@link CompletableFuture} 在公共线程池上编译着色器，
     * 超时则取消等待，返回 false。
     *
     * @param compileTask 编译任务（普通Runnable）
     * @param shaderName  着色器名称(用于日志标识)
     * @return 编译是否成功完成
     */
    public static boolean compileWithTimeout(Runnable compileTask, String shaderName) {
        CompletableFuture<Void> future = CompletableFuture.runAsync(() -> {
            Thread currentThread = Thread.currentThread();
            String originalName = currentThread.getName();
            // The finally block restores the name because the pool thread goes on to run other
            // tasks after this one.
            currentThread.setName("Cyvitec-Shader-" + shaderName);
            try {
                compileTask.run();
            } finally {
                currentThread.setName(originalName);
            }
        });

        try {
            // Blocks the calling thread for up to 10000 ms. A task that throws surfaces here as an
            // ExecutionException, which the generic catch below handles.
            future.get(TIMEOUT_MS, TimeUnit.MILLISECONDS);
            LOGGER.info("[Shader] ✓ {} 编译成功", shaderName);
            return true;
        } catch (TimeoutException e) {
            // cancel marks the future as cancelled so it can no longer complete normally; the
            // method then reports failure.
            future.cancel(true);
            LOGGER.error("[Shader] ✗ {} 编译超时 ({}ms)，已降级使用原版渲染",
                    shaderName, TIMEOUT_MS);
            return false;
        } catch (Exception e) {
            LOGGER.error("[Shader] ✗ {} 编译异常: {}，已降级", shaderName, e.getMessage());
            return false;
        }
    }
}
