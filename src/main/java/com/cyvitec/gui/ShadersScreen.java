/*
 * Lets the player switch shaders on or off and pick a pack from the game folder's shaderpacks
 * directory, storing both choices through VersionedConfigManager. Each init reloads the two saved
 * values, rescans the directory into a sorted list, then builds the widgets. The visible rows are
 * real buttons, so buildWidgets is rerun whenever the scroll offset or the selection changes. The
 * toggle, a row click, Done, Escape and closing all save the config. Picking a pack that
 * ShaderWhitelist does not accept opens ShaderCompatScreen on top of this one.
 */
package com.cyvitec.gui;

import com.cyvitec.emergency.ShaderWhitelist;
import com.cyvitec.emergency.VersionedConfigManager;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Checkbox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.loading.FMLLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.lwjgl.glfw.GLFW;

public class ShadersScreen extends Screen {

    private static final Logger LOGGER = LogManager.getLogger("Cyvitec/ShadersUI");

    private final Screen parent;
    private static final int LIST_TOP = 64;
    private static final int ITEM_HEIGHT = 28;
    private static final int VISIBLE_ITEMS = 12;

    private Checkbox masterToggle;
    private Button doneButton;
    /**
     * Sorted by name. A row's index minus scrollOffset gives its slot in the panel, so the order
     * must stay the same between rebuilds.
     */
    private List<ShaderEntry> shaderEntries = new ArrayList<>();
    private String selectedName = "";
    private boolean shadersEnabled;
    private int scrollOffset = 0;

    private int listPanelW = 280;
    private int listPanelX, listPanelY, listPanelH;

    public ShadersScreen(Screen parent) {
        super(Component.literal("Shaders"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        loadConfig();
        scanShaderPacks();
        buildWidgets();
    }

    private void loadConfig() {
        shadersEnabled = VersionedConfigManager.getBoolean("shaders_enabled", false);
        selectedName = VersionedConfigManager.getString("shader_pack", "");
    }

    private void saveConfig() {
        VersionedConfigManager.setBoolean("shaders_enabled", shadersEnabled);
        VersionedConfigManager.setString("shader_pack", selectedName);
        VersionedConfigManager.save();
    }

    /**
     * If the directory is missing it is created and the list stays empty. A failure to create it
     * is ignored, so the screen simply shows the empty-folder hint.
     */
    private void scanShaderPacks() {
        shaderEntries.clear();
        Path shaderDir = FMLLoader.getGamePath().resolve("shaderpacks");
        if (!Files.exists(shaderDir)) {
            try { Files.createDirectories(shaderDir); } catch (IOException e) { /* ignore */ }
            return;
        }
        try (DirectoryStream<Path> ds = Files.newDirectoryStream(shaderDir, p ->
                Files.isDirectory(p) || p.getFileName().toString().endsWith(".zip"))) {
            for (Path p : ds) {
                shaderEntries.add(new ShaderEntry(p.getFileName().toString(), p));
            }
        } catch (IOException e) {
            // On a read error, any entries already collected are kept and still sorted below.
            LOGGER.error("[ShadersUI] 扫描 shaderpacks 失败: {}", e.getMessage());
        }
        shaderEntries.sort(Comparator.comparing(ShaderEntry::name, String.CASE_INSENSITIVE_ORDER));
    }

    private void buildWidgets() {
        // buildWidgets runs again on every scroll step and every selection, so the old buttons
        // must be removed first or they would pile up.
        clearWidgets();
        int cx = width / 2;
        int top = 36;

        masterToggle = Checkbox.builder(Component.literal("光影启用"), font)
                .pos(cx - 80, top)
                .selected(shadersEnabled)
                .maxWidth(160)
                .onValueChange((cb, val) -> { shadersEnabled = val; saveConfig(); })
                .build();
        addRenderableWidget(masterToggle);

        listPanelW = 280;
        listPanelX = cx - listPanelW / 2;
        listPanelY = LIST_TOP;
        // 列表高度按屏幕高度取整行，底部留出"当前"文字和完成按钮；最多 VISIBLE_ITEMS 行
        listPanelH = Math.min(VISIBLE_ITEMS, (height - LIST_TOP - 48) / ITEM_HEIGHT) * ITEM_HEIGHT;

        // For example, 20 packs in a 336-pixel panel show 12 rows, so maxScroll is 8. The offset
        // is clamped because the list may have shrunk since the last scan.
        int maxScroll = Math.max(0, shaderEntries.size() - listPanelH / ITEM_HEIGHT);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        for (int i = 0; i < shaderEntries.size(); i++) {
            // For example, with i = 5 and scrollOffset = 3, the row sits two slots down at 64 + 2
            // * 28 = 120.
            int btnY = listPanelY + (i - scrollOffset) * ITEM_HEIGHT;
            // Shows only rows that fit in the panel: 336 / 28 = 12 rows at most, fewer on a low
            // screen (height 300 gives 6).
            if (btnY < listPanelY || btnY > listPanelY + listPanelH - ITEM_HEIGHT) continue;

            ShaderEntry entry = shaderEntries.get(i);
            // The selection is matched by file or folder name only, so the marker follows whatever
            // entry now has the saved name.
            boolean isSelected = entry.name.equals(selectedName);
            String label = (isSelected ? "§a▶ " : "  ") + entry.name;
            Button btn = Button.builder(Component.literal(label), b -> {
                selectedName = entry.name;
                saveConfig();
                // The rebuild moves the green marker to the new row before any compat screen opens
                // over this one.
                buildWidgets();
                // 非白名单光影：询问是否降级 OpenGL
                if (!ShaderWhitelist.isWhitelisted(entry.name)) minecraft.setScreen(new ShaderCompatScreen(this, entry.name));
            }).bounds(listPanelX + 4, btnY, listPanelW - 8, ITEM_HEIGHT - 2).build();
            addRenderableWidget(btn);
        }

        doneButton = Button.builder(Component.literal("完成"), b -> {
            saveConfig();
            minecraft.setScreen(parent);
        }).bounds(cx - 50, height - 28, 100, 22).build();
        addRenderableWidget(doneButton);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        g.fill(0, 0, width, height, 0xCC0A0A0A);
        int cx = width / 2;

        g.drawCenteredString(font, Component.literal("§e光影 (Shaders)"), cx, 12, 0xFFFFFF);

        g.fill(listPanelX - 1, listPanelY - 1,
                listPanelX + listPanelW + 1, listPanelY + listPanelH + 1, 0x44FFFFFF);
        g.fill(listPanelX, listPanelY, listPanelX + listPanelW, listPanelY + listPanelH, 0xCC111111);

        if (shaderEntries.isEmpty()) {
            // The hint is drawn halfway down the panel whenever the scan found nothing.
            g.drawCenteredString(font, Component.literal("§7shaderpacks 文件夹为空，请放入光影包"), cx, listPanelY + listPanelH / 2 - 8, 0xFF888888);
        }

        if (!selectedName.isEmpty()) {
            g.drawCenteredString(font, Component.literal("§7当前: §f" + selectedName), cx, height - 44, 0xFFCCCCCC);
        }

        super.render(g, mouseX, mouseY, pt);
    }

    /**
     * Each wheel event moves the list by exactly one row, whatever the scroll amount. The event is
     * always reported as handled, even at either end of the list.
     */
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, shaderEntries.size() - listPanelH / ITEM_HEIGHT);
        if (scrollY > 0 && scrollOffset > 0) {
            scrollOffset--;
            buildWidgets();
        } else if (scrollY < 0 && scrollOffset < maxScroll) {
            scrollOffset++;
            buildWidgets();
        }
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Escape saves the config before going back to the parent.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) { saveConfig(); minecraft.setScreen(parent); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void onClose() {
        // Saves here as well, so closes that do not pass through Done or Escape keep the current
        // choice.
        saveConfig();
        super.onClose();
    }

    private record ShaderEntry(String name, Path path) {}
}
