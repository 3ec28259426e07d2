// Stand-in for Minecraft 1.8.9's client main class: the state the mod reads, the client-thread task queue and screen switching.
package net.minecraft.client;

import java.io.File;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;

import com.mojang.authlib.minecraft.MinecraftSessionService;
import net.minecraft.client.audio.SoundHandler;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.FontRenderer;
import net.minecraft.client.gui.GuiIngame;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.multiplayer.PlayerControllerMP;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.renderer.entity.RenderItem;
import net.minecraft.client.resources.SkinManager;
import net.minecraft.client.settings.GameSettings;
import net.minecraft.util.Session;
import org.apache.logging.log4j.LogManager;

public class Minecraft {
    private static Minecraft instance;

    /** display size in raw pixels */
    public int field_71443_c = 854;
    public int field_71440_d = 480;
    /** game directory */
    public final File field_71412_D;
    public EntityPlayerSP field_71439_g;
    public WorldClient field_71441_e;
    public GuiScreen field_71462_r;
    public final FontRenderer field_71466_p = new FontRenderer();
    public final GuiIngame field_71456_v = new GuiIngame(this);
    public final PlayerControllerMP field_71442_b = new PlayerControllerMP();
    public final GameSettings field_71474_y = new GameSettings();
    /** Console host: where lines the player would see (chat, sounds, drops) are printed. */
    public volatile Consumer<String> hostOut = System.out::println;

    private final Session session;
    private final Thread clientThread = Thread.currentThread();
    private final Queue<FutureTask<Object>> scheduledTasks = new ConcurrentLinkedQueue<>();
    private final SoundHandler soundHandler = new SoundHandler();
    private final RenderItem renderItem = new RenderItem();
    private final SkinManager skinManager = new SkinManager();
    private final MinecraftSessionService sessionService = (profile, secure) -> profile;
    private ServerData currentServerData;

    /** The thread that creates the client is its client thread. */
    public Minecraft(File gameDir, Session session) {
        field_71412_D = gameDir;
        this.session = session;
        instance = this;
    }

    public static Minecraft func_71410_x() { return instance; }

    public boolean func_71356_B() { return false; }

    public Session func_110432_I() { return session; }

    public MinecraftSessionService func_152347_ac() { return sessionService; }

    public SoundHandler func_147118_V() { return soundHandler; }

    public RenderItem func_175599_af() { return renderItem; }

    public SkinManager func_152342_ad() { return skinManager; }

    public ServerData func_147104_D() { return currentServerData; }

    public void func_71351_a(ServerData data) { currentServerData = data; }

    public NetHandlerPlayClient func_147114_u() { return field_71439_g == null ? null : field_71439_g.field_71174_a; }

    /** isCallingFromMinecraftThread */
    public boolean func_152345_ab() { return Thread.currentThread() == clientThread; }

    /** addScheduledTask: runs at once on the client thread, else at the start of the next tick */
    public Future<Object> func_152344_a(Runnable task) {
        FutureTask<Object> f = new FutureTask<>(task, null);
        if (func_152345_ab()) runTask(f);
        else scheduledTasks.add(f);
        return f;
    }

    /** Console host: runs the tasks scheduled from other threads. */
    public void runScheduledTasks() {
        for (FutureTask<Object> f; (f = scheduledTasks.poll()) != null; ) runTask(f);
    }

    private static void runTask(FutureTask<Object> f) {
        f.run();
        try {
            f.get();
        } catch (ExecutionException | InterruptedException e) {
            LogManager.getLogger("Minecraft").error("Error executing task", e.getCause());
        }
    }

    /** displayGuiScreen: the old screen's onGuiClosed, then the new one gets mc, font, size and initGui */
    public void func_147108_a(GuiScreen screen) {
        if (field_71462_r != null) field_71462_r.func_146281_b();
        field_71462_r = screen;
        if (screen != null) {
            ScaledResolution sr = new ScaledResolution(this);
            screen.func_146280_a(this, sr.func_78326_a(), sr.func_78328_b());
        }
    }
}
