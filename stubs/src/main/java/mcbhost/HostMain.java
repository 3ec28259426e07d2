// Console host: does Forge's part for the mod (load, connect, 20 ticks/s) and turns console lines into chat, input and commands.
package mcbhost;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import com.flansmod.common.guns.ItemAttachment;
import com.flansmod.common.guns.ItemGun;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.entity.EntityPlayerSP;
import net.minecraft.client.gui.GuiChat;
import net.minecraft.client.gui.GuiScreen;
import net.minecraft.client.gui.ScaledResolution;
import net.minecraft.client.gui.ScreenInput;
import net.minecraft.client.gui.inventory.GuiChest;
import net.minecraft.client.gui.inventory.GuiCrafting;
import net.minecraft.client.gui.inventory.GuiInventory;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.client.network.NetHandlerPlayClient;
import net.minecraft.client.settings.KeyBinding;
import net.minecraft.inventory.Container;
import net.minecraft.inventory.ContainerChest;
import net.minecraft.inventory.ContainerWorkbench;
import net.minecraft.inventory.Slot;
import net.minecraft.item.Item;
import net.minecraft.item.ItemStack;
import net.minecraft.network.NetworkManager;
import net.minecraft.network.play.client.C01PacketChatMessage;
import net.minecraft.util.ChatComponentText;
import net.minecraft.util.ResourceLocation;
import net.minecraft.util.Session;
import net.minecraftforge.client.ClientCommandHandler;
import net.minecraftforge.client.event.ClientChatReceivedEvent;
import net.minecraftforge.client.event.GuiScreenEvent;
import net.minecraftforge.client.event.RenderWorldLastEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.world.WorldEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.common.event.FMLInitializationEvent;
import net.minecraftforge.fml.common.event.FMLPreInitializationEvent;
import net.minecraftforge.fml.common.eventhandler.EventBus;
import net.minecraftforge.fml.common.gameevent.InputEvent;
import net.minecraftforge.fml.common.gameevent.TickEvent;
import net.minecraftforge.fml.common.network.FMLNetworkEvent;
import org.apache.logging.log4j.LogManager;
import org.lwjgl.input.Keyboard;
import org.lwjgl.input.Mouse;
import org.lwjgl.opengl.Display;

/**
 * Usage: {@code java mcbhost.HostMain [--gamedir DIR] [--user NAME] [--server HOST[:PORT]] [--manual-ticks]}.
 * In a test: {@code HostMain h = HostMain.start(args, out); h.line(...); h.tick(n);} on one thread, which becomes
 * the client thread. One host per JVM (the mod, the event bus and the commands are static).
 */
public final class HostMain {
    private static final String END = new String("end of input");
    private static final EventBus BUS = MinecraftForge.EVENT_BUS;

    private final PrintStream out;
    private final boolean manualTicks;
    private final Minecraft mc;
    private final GameProfile profile;
    private final BlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private NetworkManager network;
    private String shownScreen = "none";
    private String shownChatText;
    private boolean running = true;
    private boolean releaseInput;
    private int nextWindowId = 1;

    public static void main(String[] args) throws Exception {
        System.exit(run(args, System.in, System.out));
    }

    /** Starts the host and runs it on this thread until :quit or the end of in. */
    public static int run(String[] args, InputStream in, PrintStream out) throws Exception {
        HostMain host = start(args, out);
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                for (String l; (l = r.readLine()) != null; ) host.queue.add(l);
            } catch (Exception ignored) {
            }
            host.queue.add(END);
        }, "console input");
        reader.setDaemon(true);
        reader.start();
        host.loop();
        return 0;
    }

    /** Creates the client on this thread, loads the mod and connects; ticks come from {@link #tick} or {@link #run}. */
    public static HostMain start(String[] args, PrintStream out) throws Exception {
        Map<String, String> opt = new HashMap<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--manual-ticks")) opt.put("manual-ticks", "");
            else if (args[i].startsWith("--") && i + 1 < args.length) opt.put(args[i].substring(2), args[++i]);
            else throw new IllegalArgumentException("unknown argument " + args[i]);
        }
        File gameDir = new File(opt.getOrDefault("gamedir", "run")).getAbsoluteFile();
        new File(gameDir, "config").mkdirs();
        System.setProperty("mcbhost.gamedir", gameDir.getPath());
        return new HostMain(opt, gameDir, out);
    }

    private HostMain(Map<String, String> opt, File gameDir, PrintStream out) throws Exception {
        this.out = out;
        manualTicks = opt.containsKey("manual-ticks");
        String user = opt.getOrDefault("user", "Player");
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + user).getBytes(StandardCharsets.UTF_8));
        profile = new GameProfile(id, user);
        mc = new Minecraft(gameDir, new Session(user, id.toString().replace("-", "")));
        mc.hostOut = this::print;

        Class<?> modClass = Class.forName("com.melsalor.mcbtools.MCBToolsMod");
        Object mod = modClass.getDeclaredConstructor().newInstance();
        // Only the pre-init and init events are dispatched here, each to every public
        // @Mod.EventHandler method whose single parameter is exactly that event class. Real FML
        // also fires later phases such as FMLPostInitializationEvent, which the mod never receives
        // in this host.
        for (Object event : new Object[] {new FMLPreInitializationEvent(), new FMLInitializationEvent()}) {
            for (Method m : modClass.getMethods()) {
                if (m.isAnnotationPresent(Mod.EventHandler.class) && m.getParameterCount() == 1
                        && m.getParameterTypes()[0] == event.getClass()) m.invoke(mod, event);
            }
        }
        connect(opt.getOrDefault("server", "localhost:25565"));
    }

    private void connect(String address) throws Exception {
        int colon = address.lastIndexOf(':');
        String host = colon > 0 ? address.substring(0, colon) : address;
        int port = colon > 0 ? Integer.parseInt(address.substring(colon + 1)) : 25565;
        network = new NetworkManager(new InetSocketAddress(InetAddress.getByName(host), port));
        NetHandlerPlayClient net = new NetHandlerPlayClient(network);
        mc.func_71351_a(new ServerData("Server", address));
        BUS.post(new FMLNetworkEvent.ClientConnectedToServerEvent(network));
        WorldClient world = new WorldClient();
        EntityPlayerSP player = new EntityPlayerSP(mc, world, net, profile);
        // The player is placed at a fixed spot in a fresh WorldClient with no login or join
        // packets. The real client gets its world and position from the server after logging in.
        player.func_70107_b(0.5, 64, 0.5);
        world.field_72996_f.add(player);
        mc.field_71441_e = world;
        mc.field_71439_g = player;
        BUS.post(new WorldEvent.Load(world));
        print("[host] connected to " + address + " as " + profile.getName());
    }

    private void loop() throws InterruptedException {
        long next = System.nanoTime();
        while (running) {
            long wait = next - System.nanoTime();
            String l = manualTicks ? queue.take() : wait > 0 ? queue.poll(wait, TimeUnit.NANOSECONDS) : null;
            if (l == END) return;
            if (l != null) {
                line(l);
            } else {
                tick(1);
                next += 50_000_000L;
                if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime();
            }
        }
    }

    /** Prints one line of the player's view (thread-safe). */
    public void print(String s) {
        synchronized (out) {
            out.println(s);
            out.flush();
        }
    }

    /** Runs n client ticks, each in the game's order: scheduled tasks and packets, the client tick, then one render frame. */
    public void tick(int n) {
        for (int i = 0; i < n && running; i++) {
            try {
                tickOnce();
            } catch (Throwable t) {
                error(t);
            }
            showScreen();
        }
    }

    private void tickOnce() {
        mc.runScheduledTasks();
        if (network != null) network.runPendingTasks();
        BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (mc.field_71462_r != null) mc.field_71462_r.func_73876_c();
        mc.field_71456_v.func_73831_a();
        if (mc.field_71439_g != null) mc.field_71439_g.func_70071_h_();
        BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
        if (network != null) {
            for (Object p : network.flushOutbound()) {
                if (p instanceof C01PacketChatMessage) print("-> server: " + ((C01PacketChatMessage) p).func_149439_c());
            }
        }
        // Each tick is followed by exactly one render pass, always with partial ticks 0. The game
        // renders as often as it can between ticks and passes a partial-tick value from 0 to 1.
        BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.START, 0F));
        if (mc.field_71441_e != null) BUS.post(new RenderWorldLastEvent(0F));
        GuiScreen screen = mc.field_71462_r;
        if (screen != null) {
            ScaledResolution sr = new ScaledResolution(mc);
            int mx = Mouse.getX() * sr.func_78326_a() / mc.field_71443_c;
            int my = sr.func_78328_b() - Mouse.getY() * sr.func_78328_b() / mc.field_71440_d - 1;
            screen.func_73863_a(mx, my, 0F);
        }
        BUS.post(new TickEvent.RenderTickEvent(TickEvent.Phase.END, 0F));
        if (releaseInput) {
            Keyboard.releaseAll();
            Mouse.releaseAll();
            releaseInput = false;
        }
    }

    /** Handles one console line on this (the client) thread. */
    public void line(String s) {
        try {
            if (s.startsWith(":")) hostCommand(s.substring(1).trim().split(" +", 2));
            else if (s.startsWith("/")) typed(s);
            else if (!s.trim().isEmpty()) fromServer(s);
        } catch (Throwable t) {
            error(t);
        }
        showScreen();
    }

    /** A line typed into chat: a client command, else sent to the server; then chat closes. */
    private void typed(String s) {
        EntityPlayerSP player = needPlayer();
        if (ClientCommandHandler.instance.executeCommand(player, s) == 0) player.func_71165_d(s);
        mc.func_147108_a(null);
    }

    /** A chat line from the server ("!0 text" / "!2 text" for types 0 and 2); shown unless cancelled. */
    private void fromServer(String s) {
        byte type = 1;
        if (s.length() > 2 && s.charAt(0) == '!' && "012".indexOf(s.charAt(1)) >= 0 && s.charAt(2) == ' ') {
            type = (byte) (s.charAt(1) - '0');
            s = s.substring(3);
        }
        ClientChatReceivedEvent event = new ClientChatReceivedEvent(type, new ChatComponentText(s));
        // printChat is given no message type, so a type 2 line is printed like any other. The game
        // shows type 2 messages above the hotbar instead of in chat.
        if (!BUS.post(event) && event.message != null) mc.field_71456_v.printChat(event.message);
    }

    private void hostCommand(String[] c) {
        String[] a = c.length > 1 ? c[1].split(" +") : new String[0];
        switch (c[0]) {
            case "say": needPlayer().func_71165_d(c.length > 1 ? c[1] : ""); break;
            case "key": key(a); break;
            case "click":
                mouseAt(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                mouseButton(a.length > 2 ? Integer.parseInt(a[2]) : 0, true);
                releaseInput = true;
                break;
            case "mouse":
                mouseAt(Integer.parseInt(a[0]), Integer.parseInt(a[1]));
                if (a.length > 2) mouseButton(0, a[2].equals("down"));
                break;
            case "scroll":
                Mouse.setWheel(Integer.parseInt(a[0]) * 120);
                screenMouseInput();
                BUS.post(new InputEvent.MouseInputEvent());
                Mouse.setWheel(0);
                break;
            case "open": open(a, c[1]); break;
            case "close": mc.func_147108_a(null); break;
            case "give": give(a); break;
            case "attach": attach(a); break;
            case "inv": inv(); break;
            case "tooltip": tooltip(Integer.parseInt(a[0]), a.length > 1 && a[1].equals("raw")); break;
            case "title": {
                String[] t = (c.length > 1 ? c[1] : "").split("\\|", 2);
                mc.field_71456_v.func_175178_a(t[0].trim(), t.length > 1 ? t[1].trim() : null, 10, 70, 20);
                break;
            }
            case "focus": Display.setActive(a.length > 0 && a[0].equals("on")); break;
            case "disconnect": disconnect(); break;
            case "tick": tick(a.length > 0 ? Integer.parseInt(a[0]) : 1); break;
            case "quit": running = false; break;
            default: print("[host] unknown command :" + c[0]);
        }
    }

    private void key(String[] a) {
        String name = a[0].toUpperCase();
        name = name.equals("ENTER") ? "RETURN" : name.equals("ESC") ? "ESCAPE" : name.equals("BACKSPACE") ? "BACK" : name;
        int code = name.matches("\\d{2,3}") ? Integer.parseInt(name) : Keyboard.getKeyIndex(name);
        if (code == 0) {
            print("[host] unknown key " + a[0]);
            return;
        }
        char ch = 0;
        if (a.length > 1) ch = a[1].charAt(0);
        else if (name.length() == 1) ch = Character.toLowerCase(name.charAt(0));
        else if (name.equals("SPACE")) ch = ' ';
        else if (name.equals("RETURN")) ch = '\r';
        else if (name.equals("BACK")) ch = '\b';
        Keyboard.setKeyDown(code, true);
        if (mc.field_71462_r != null) ScreenInput.keyTyped(mc.field_71462_r, ch, code);
        else KeyBinding.func_74507_a(code);
        BUS.post(new InputEvent.KeyInputEvent());
        releaseInput = true;
    }

    /** Moves the mouse to GUI coordinates (x right, y down). */
    private void mouseAt(int x, int y) {
        ScaledResolution sr = new ScaledResolution(mc);
        Mouse.setPosition(x * mc.field_71443_c / sr.func_78326_a(), (sr.func_78328_b() - y - 1) * mc.field_71440_d / sr.func_78328_b());
    }

    private void mouseButton(int button, boolean down) {
        Mouse.setButton(button, down);
        screenMouseInput();
        BUS.post(new InputEvent.MouseInputEvent());
    }

    /** The open screen handles the mouse event unless a GuiScreenEvent.MouseInputEvent.Pre listener cancels it. */
    private void screenMouseInput() {
        if (mc.field_71462_r != null && !BUS.post(new GuiScreenEvent.MouseInputEvent.Pre())) ScreenInput.mouseInput(mc.field_71462_r);
    }

    private void open(String[] a, String rest) {
        EntityPlayerSP player = needPlayer();
        switch (a[0]) {
            case "chest": {
                ContainerChest chest = new ContainerChest(player.field_71071_by, a.length > 1 ? Integer.parseInt(a[1]) : 3);
                chest.field_75152_c = nextWindowId();
                mc.func_147108_a(new GuiChest(chest));
                break;
            }
            case "workbench": {
                ContainerWorkbench bench = new ContainerWorkbench(player.field_71071_by);
                bench.field_75152_c = nextWindowId();
                mc.func_147108_a(new GuiCrafting(bench));
                break;
            }
            case "inventory": mc.func_147108_a(new GuiInventory(player)); break;
            case "chat": mc.func_147108_a(new GuiChat(rest.length() > 4 ? rest.substring(5) : "")); break;
            default: print("[host] unknown window " + a[0]);
        }
    }

    private int nextWindowId() {
        int id = nextWindowId;
        nextWindowId = nextWindowId % 100 + 1;
        return id;
    }

    /** :give ITEM [COUNT] [SLOT] - SLOT is a slot of the open container, else the stack goes into the inventory. */
    private void give(String[] a) {
        EntityPlayerSP player = needPlayer();
        Item item = a[0].matches("\\d+") ? Item.func_150899_d(Integer.parseInt(a[0]))
                : Item.field_150901_e.func_82594_a(new ResourceLocation(a[0]));
        if (item == null) {
            print("[host] unknown item " + a[0]);
            return;
        }
        ItemStack stack = new ItemStack(item, a.length > 1 ? Integer.parseInt(a[1]) : 1, 0);
        print("[host] gave " + describe(stack));
        Container open = player.field_71070_bA;
        if (a.length > 2) {
            open.func_75139_a(Integer.parseInt(a[2])).func_75215_d(stack);
            open.func_75142_b();
        } else if (!player.field_71071_by.func_70441_a(stack)) {
            print("[host] inventory full, " + stack.field_77994_a + " not given");
        }
    }

    /** :attach SLOT ITEM - fits the attachment ITEM (e.g. flansmod:redDot) to the gun in SLOT of the open container. */
    private void attach(String[] a) {
        ItemStack gun = needPlayer().field_71070_bA.func_75139_a(Integer.parseInt(a[0])).func_75211_c();
        Item item = Item.field_150901_e.func_82594_a(new ResourceLocation(a[1]));
        if (gun == null || !(gun.func_77973_b() instanceof ItemGun) || !(item instanceof ItemAttachment)) {
            print("[host] :attach needs a gun in slot " + a[0] + " and an attachment item");
            return;
        }
        ((ItemGun) gun.func_77973_b()).GetType().addAttachment(gun, ((ItemAttachment) item).type);
        print("[host] attached " + ((ItemAttachment) item).type.name + " to " + describe(gun));
    }

    private void inv() {
        EntityPlayerSP player = needPlayer();
        Container open = player.field_71070_bA;
        print("[inv] " + open.getClass().getSimpleName() + " window " + open.field_75152_c);
        for (Slot s : open.field_75151_b) {
            if (s.func_75216_d()) print("[inv] " + s.field_75222_d + ": " + describe(s.func_75211_c()));
        }
        ItemStack cursor = player.field_71071_by.func_70445_o();
        if (cursor != null) print("[inv] cursor: " + describe(cursor));
    }

    private static String describe(ItemStack s) {
        String meta = s.func_77960_j() == 0 ? "" : ":" + s.func_77960_j();
        return s.func_82833_r() + " x" + s.field_77994_a + " (" + Item.field_150901_e.func_177774_c(s.func_77973_b()) + meta + ")";
    }

    /** :tooltip SLOT [raw] - raw keeps the colour codes (e.g. the gun ammo line's). */
    private void tooltip(int slot, boolean raw) {
        EntityPlayerSP player = needPlayer();
        ItemStack stack = player.field_71070_bA.func_75139_a(slot).func_75211_c();
        if (stack == null) {
            print("[host] slot " + slot + " is empty");
            return;
        }
        for (String l : stack.func_82840_a(player, mc.field_71474_y.field_82882_x)) print("[tooltip] " + (raw ? l : l.replaceAll("\u00a7.?", "")));
    }

    private void disconnect() {
        if (network == null) {
            print("[host] not connected");
            return;
        }
        mc.func_147108_a(null);
        BUS.post(new FMLNetworkEvent.ClientDisconnectionFromServerEvent(network));
        network.func_150718_a(null);
        network = null;
        mc.field_71441_e = null;
        mc.field_71439_g = null;
        mc.func_71351_a(null);
        print("[host] disconnected");
    }

    private EntityPlayerSP needPlayer() {
        if (mc.field_71439_g == null) throw new IllegalStateException("not in a world");
        return mc.field_71439_g;
    }

    private void showScreen() {
        GuiScreen s = mc.field_71462_r;
        String name = s == null ? "none" : s.getClass().getSimpleName().isEmpty() ? s.getClass().getName() : s.getClass().getSimpleName();
        if (!name.equals(shownScreen)) {
            shownScreen = name;
            print("[screen] " + name);
        }
        String text = s instanceof GuiChat ? ScreenInput.chatText((GuiChat) s) : null;
        if (text != null && !text.equals(shownChatText)) print("[chatbox] " + text);
        shownChatText = text;
    }

    private void error(Throwable t) {
        LogManager.getLogger("Host").error("Host step failed", t);
        print("[error] " + t);
    }
}
