// Stand-in server for this project: the server console as a command sender.
package standin;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.command.ConsoleCommandSender;

public class StandInConsoleSender implements ConsoleCommandSender {

    @Override
    public void sendMessage(String message) {
        for (String line : String.valueOf(message).split("\n")) {
            Out.line("[CONSOLE] " + line);
        }
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    // The console may do everything.
    @Override
    public boolean hasPermission(String name) {
        return true;
    }

    public String getName() {
        return "CONSOLE";
    }
}
