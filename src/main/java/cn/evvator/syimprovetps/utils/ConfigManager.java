/*
 * Wraps the plug-in's configuration and returns string, int, double and boolean values by path,
 * each falling back to the caller's default. reload swaps in whatever configuration the plug-in
 * holds at that moment.
 */
package cn.evvator.syimprovetps.utils;

import cn.evvator.syimprovetps.SyImproveTPS;

import org.bukkit.configuration.file.FileConfiguration;

/**
 * 配置管理器
 * 从插件已加载的 config.yml 读取配置
 */
public class ConfigManager {

    private final SyImproveTPS plugin;
    private FileConfiguration config;

    public ConfigManager(SyImproveTPS plugin) {
        this.plugin = plugin;
        this.config = plugin.getConfig();
    }

    /**
     * 重载配置：取插件刚重新加载的配置
     */
    public void reload() {
        // Reads nothing from disk itself, so new values appear only if the plug-in's config was
        // reloaded before this call.
        config = plugin.getConfig();
    }

    public String getString(String path, String def) {
        return config.getString(path, def);
    }

    public int getInt(String path, int def) {
        return config.getInt(path, def);
    }

    public double getDouble(String path, double def) {
        return config.getDouble(path, def);
    }

    public boolean getBoolean(String path, boolean def) {
        return config.getBoolean(path, def);
    }
}
