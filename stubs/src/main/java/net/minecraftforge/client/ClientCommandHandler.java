// Stand-in for Forge's ClientCommandHandler: client commands by name and alias (any case), run from a typed "/name args" line.
package net.minecraftforge.client;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.command.ICommand;
import net.minecraft.command.ICommandSender;
import net.minecraft.util.ChatComponentText;
import org.apache.logging.log4j.LogManager;

public class ClientCommandHandler {
    public static final ClientCommandHandler instance = new ClientCommandHandler();
    private final Map<String, ICommand> commands = new ConcurrentHashMap<>();

    /** registerCommand: the name and every alias */
    public ICommand func_71560_a(ICommand command) {
        commands.put(command.func_71517_b().toLowerCase(), command);
        if (command.func_71514_a() != null) {
            for (String alias : command.func_71514_a()) commands.putIfAbsent(alias.toLowerCase(), command);
        }
        return command;
    }

    /** Runs "/name args" if name is a client command: 1 if it was one (even if it failed), 0 if not. */
    public int executeCommand(ICommandSender sender, String line) {
        line = line.trim();
        if (!line.startsWith("/")) return 0;
        String[] parts = line.substring(1).split(" ");
        ICommand command = commands.get(parts[0].toLowerCase());
        if (command == null) return 0;
        try {
            if (command.func_71519_b(sender)) {
                command.func_71515_b(sender, Arrays.copyOfRange(parts, 1, parts.length));
            } else {
                sender.func_145747_a(new ChatComponentText("\u00a7cYou do not have permission to use this command."));
            }
        } catch (Throwable t) {
            LogManager.getLogger("ClientCommandHandler").error("Command failed: {}", line, t);
            sender.func_145747_a(new ChatComponentText("\u00a7cAn error occurred while running this command."));
        }
        return 1;
    }
}
