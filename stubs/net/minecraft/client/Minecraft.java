/*
 * Stand-in for Minecraft (host program): the client: its screen in a window of 640x360 GUI units,
 * its connection, level and player while joined; its main thread runs queued work.
 */
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.resources.language.LanguageManager;

import net.minecraft.util.thread.BlockableEventLoop;

import java.io.File;

public class Minecraft extends BlockableEventLoop {
    public static final int WIDTH = 640, HEIGHT = 360;
    private static Minecraft instance;

    public final Font f_91062_ = new Font();
    public final File f_91069_;
    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public Screen f_91080_;
    private ClientPacketListener connection;
    private final LanguageManager languages = new LanguageManager();

    public Minecraft(File gameDirectory) {
        this.f_91069_ = gameDirectory;
        instance = this;
    }

    public static Minecraft m_91087_() { return instance; }

    public ClientPacketListener m_91403_() { return connection; }

    public LanguageManager m_91102_() { return languages; }

    /** Joins (or, with null, leaves) a server. */
    public void join(ClientPacketListener connection, ClientLevel level, LocalPlayer player) {
        this.connection = connection;
        f_91073_ = level;
        f_91074_ = player;
    }

    public void m_91152_(Screen screen) {
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, WIDTH, HEIGHT);
    }
}
