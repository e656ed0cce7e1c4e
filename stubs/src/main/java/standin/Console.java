// Stand-in server for this project: the console that starts the server and acts as its players.
package standin;

import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.entity.CreatureSpawnEvent;
import org.bukkit.inventory.ItemStack;

public final class Console {

    private static final String EOF = "\u0000eof";
    private static final String HELP = """
            [CONSOLE] Eine Zeile ohne Verb ist ein Konsolenbefehl (cc status, stop). Verben:
            [CONSOLE]   join <name> [op] | quit <name> | do <name> <befehl ohne /> | say <name> <text>
            [CONSOLE]   click <name> <slot> [right|shift] | close <name> | move <name> x y z | fall <name> y
            [CONSOLE]   break <name> x y z | place <name> x y z MATERIAL | hit <angreifer|mob-id> <opfer> [schaden]
            [CONSOLE]   die <name> [killer] | pearl <name> x y z | drop <name> <slot> | ping
            [CONSOLE]   spawn TYP x y z [natural|spawner|egg|command] | target <mob-id> <name> | explode x y z <crystal|tnt>
            [CONSOLE]   portal <name> end | hunger <name> | give <name> MATERIAL [anzahl] | boost <name>
            [CONSOLE]   show <name> | block x y z | wait <ticks> | help""";

    private final StandInServer server;

    private Console(StandInServer server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        File folder = new File("run");
        File plugin = new File("target/BraneVan-2.2.1.jar");
        boolean worldEdit = true;
        File profiles = null;
        int profilesPort = 0;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--server" -> folder = new File(args[++i]);
                case "--plugin" -> plugin = new File(args[++i]);
                case "--no-worldedit" -> worldEdit = false;
                case "--profiles" -> profiles = new File(args[++i]);
                case "--profiles-port" -> profilesPort = Integer.parseInt(args[++i]);
                default -> throw new IllegalArgumentException("Unbekannte Option: " + args[i]);
            }
        }
        if (profiles != null) {
            HttpServer http = ProfileService.start(profiles, profilesPort);
            Out.line("[LOG] INFO Profildienst: http://127.0.0.1:" + http.getAddress().getPort() + "/users/profiles/minecraft");
        }
        StandInServer server = StandInServer.start(folder, plugin, worldEdit);
        new Console(server).run();
        System.exit(0);
    }

    /** The main thread: 20 ticks a second, console lines between ticks, until the server stopped. */
    private void run() throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // The end of input stops the server like the end of a file does.
            }
            lines.add(EOF);
        }, "Console Reader");
        reader.setDaemon(true);
        reader.start();
        long waitTicks = 0;
        long next = System.nanoTime();
        while (!server.isStopped()) {
            server.tick();
            while (waitTicks == 0 && !server.isStopping()) {
                String line = lines.poll();
                if (line == null) {
                    break;
                }
                if (line.equals(EOF)) {
                    server.shutdown();
                    break;
                }
                try {
                    waitTicks = execute(line.trim());
                } catch (RuntimeException e) {
                    Out.line("[CONSOLE] Fehler: " + (e.getMessage() == null ? e.toString() : e.getMessage()));
                }
            }
            if (waitTicks > 0) {
                waitTicks--;
            }
            next += 50_000_000L;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                TimeUnit.NANOSECONDS.sleep(sleep);
            }
        }
    }

    /** Runs one console line; returns the ticks to wait before the next line. */
    private long execute(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return 0;
        }
        String[] a = line.split("\\s+");
        switch (a[0]) {
            case "join" -> server.join(a[1], a.length > 2 && a[2].equals("op"));
            case "quit" -> server.quit(player(a[1]));
            case "do" -> server.command(player(a[1]), rest(line, 2));
            case "say" -> server.chat(player(a[1]), rest(line, 2));
            case "click" -> {
                if (a.length > 3 && a[3].equals("shift")) server.shiftClick(player(a[1]), Integer.parseInt(a[2]));
                else server.click(player(a[1]), Integer.parseInt(a[2]), a.length > 3 && a[3].equals("right"));
            }
            case "close" -> server.closeMenu(player(a[1]));
            case "move" -> server.move(player(a[1]), at(player(a[1]), a, 2));
            case "fall" -> fall(player(a[1]), Double.parseDouble(a[2]));
            case "break" -> server.breakBlock(player(a[1]), i(a[2]), i(a[3]), i(a[4]));
            case "place" -> server.placeBlock(player(a[1]), i(a[2]), i(a[3]), i(a[4]), Material.valueOf(a[5].toUpperCase(Locale.ROOT)));
            case "hit" -> server.hit(server.getPlayerExact(a[1]) != null ? player(a[1]) : entity(a[1]), player(a[2]),
                    a.length > 3 ? Double.parseDouble(a[3]) : 1.0D);
            case "die" -> server.die(player(a[1]), a.length > 2 ? player(a[2]) : null);
            case "pearl" -> server.throwPearl(player(a[1]), at(player(a[1]), a, 2));
            case "drop" -> server.drop(player(a[1]), Integer.parseInt(a[2]));
            case "ping" -> server.ping();
            case "spawn" -> spawn(a);
            case "target" -> {
                if (!(entity(a[1]) instanceof StandInMob mob)) {
                    throw new IllegalArgumentException("Kein Monster: " + a[1]);
                }
                Out.line("[TARGET] " + mob.kind + " -> " + a[2] + ": " + (server.target(mob, player(a[2])) ? "erlaubt" : "verhindert"));
            }
            case "explode" -> server.explode(new Location(server.primaryWorld(), Double.parseDouble(a[1]),
                    Double.parseDouble(a[2]), Double.parseDouble(a[3])), a[4].equals("crystal"));
            case "portal" -> server.portal(player(a[1]), server.worlds().stream().filter(w -> w.getName().equals("world_the_" + a[2]))
                    .findFirst().orElseThrow(() -> new IllegalArgumentException("Keine Welt: " + a[2])));
            case "hunger" -> server.hunger(player(a[1]));
            case "give" -> server.give(player(a[1]), new ItemStack(Material.valueOf(a[2].toUpperCase(Locale.ROOT)),
                    a.length > 3 ? Integer.parseInt(a[3]) : 1));
            case "boost" -> server.boost(player(a[1]));
            case "show" -> show(player(a[1]));
            case "block" -> Out.line("[BLOCK] " + a[1] + " " + a[2] + " " + a[3] + ": "
                    + server.primaryWorld().typeAt(i(a[1]), i(a[2]), i(a[3])));
            case "wait" -> {
                return Long.parseLong(a[1]);
            }
            case "help" -> HELP.lines().forEach(Out::line);
            default -> server.dispatchCommand(server.getConsoleSender(), line);
        }
        return 0;
    }

    private Player player(String name) {
        Player player = server.getPlayerExact(name);
        if (player == null) {
            throw new IllegalArgumentException("Spieler ist nicht online: " + name);
        }
        return player;
    }

    /** An entity of any world by its id or the start of it. */
    private StandInEntity entity(String id) {
        for (StandInWorld world : server.worlds()) {
            for (StandInEntity entity : world.entities()) {
                if (entity.getUniqueId().toString().startsWith(id)) {
                    return entity;
                }
            }
        }
        throw new IllegalArgumentException("Kein Wesen mit der Id " + id);
    }

    private void spawn(String[] a) {
        CreatureSpawnEvent.SpawnReason reason = switch (a.length > 5 ? a[5] : "natural") {
            case "natural" -> CreatureSpawnEvent.SpawnReason.NATURAL;
            case "spawner" -> CreatureSpawnEvent.SpawnReason.SPAWNER;
            case "egg" -> CreatureSpawnEvent.SpawnReason.SPAWNER_EGG;
            case "command" -> CreatureSpawnEvent.SpawnReason.COMMAND;
            default -> throw new IllegalArgumentException("Unbekannter Grund: " + a[5]);
        };
        String type = a[1].toUpperCase(Locale.ROOT);
        StandInLivingEntity mob = server.spawnMob(type, new Location(server.primaryWorld(), Double.parseDouble(a[2]),
                Double.parseDouble(a[3]), Double.parseDouble(a[4])), reason);
        Out.line("[SPAWN] " + type + ": " + (mob == null ? "verhindert" : mob.getUniqueId()));
    }

    private static String rest(String line, int words) {
        return line.split("\\s+", words + 1)[words];
    }

    private static int i(String value) {
        return (int) Math.floor(Double.parseDouble(value));
    }

    private static Location at(Player player, String[] a, int from) {
        Location here = player.getLocation();
        return new Location(here.getWorld(), Double.parseDouble(a[from]), Double.parseDouble(a[from + 1]),
                Double.parseDouble(a[from + 2]), here.getYaw(), here.getPitch());
    }

    /** Falls block by block down to y, one move each, as a client sends them. */
    private void fall(Player player, double y) {
        while (player.isOnline() && player.getLocation().getY() > y) {
            Location at = player.getLocation();
            at.setY(Math.max(y, at.getY() - 1));
            server.move(player, at);
            if (player.getLocation().getY() != at.getY()) {
                return;
            }
        }
    }

    private void show(Player player) {
        Location l = player.getLocation();
        Out.line(String.format(Locale.ROOT, "[SHOW] %s: %s %.2f %.2f %.2f, %s, Leben %.1f, Hunger %d, Fallhoehe %.1f%s",
                player.getName(), l.getWorld().getName(), l.getX(), l.getY(), l.getZ(), player.getGameMode(),
                ((StandInPlayer) player).getHealth(), player.getFoodLevel(), player.getFallDistance(),
                player.isOnGround() ? ", am Boden" : ""));
        StandInWorld world = (StandInWorld) l.getWorld();
        StandInWorldBorder border = (StandInWorldBorder) world.getWorldBorder();
        Out.line(String.format(Locale.ROOT, "[SHOW] %s: Zeit %d (%s), Grenze %.1f %.1f Groesse %.1f", player.getName(),
                world.getTime(), world.advancesTime() ? "laeuft" : "steht", border.getCenterX(), border.getCenterZ(), border.getSize()));
        // The entities within 32 blocks that this player sees, dropped items with their stack. The server tracks
        // entities by horizontal distance; the slack absorbs rounding.
        for (StandInEntity entity : world.entities()) {
            double dx = entity.location.getX() - l.getX();
            double dz = entity.location.getZ() - l.getZ();
            if (entity != player && dx * dx + dz * dz <= 32 * 32 + 1.0E-6 && ((StandInPlayer) player).canSee(entity)) {
                String name = entity.getCustomName() != null ? entity.getCustomName() : entity instanceof Player p ? p.getName() : null;
                String stack = entity instanceof StandInItem item
                        ? " " + item.getItemStack().getType() + " x" + item.getItemStack().getAmount() : "";
                Location at = entity.getLocation();
                Out.line(String.format(Locale.ROOT, "[SHOW] %s sieht: %s%s%s %.1f %.1f %.1f %s", player.getName(), entity.kind,
                        stack, name == null ? "" : " \"" + name + "\"", at.getX(), at.getY(), at.getZ(), entity.getUniqueId()));
            }
        }
        ((StandInPlayer) player).takeParticles().forEach((particle, count) ->
                Out.line("[SHOW] " + player.getName() + " Partikel: " + particle + " x" + count));
        for (int slot = 0; slot < player.getInventory().getSize(); slot++) {
            ItemStack item = player.getInventory().getItem(slot);
            if (item != null && !item.getType().isAir()) {
                String name = item.getItemMeta() instanceof StandInItemMeta meta && meta.getDisplayName() != null
                        ? " " + meta.getDisplayName() : "";
                Out.line("[SHOW] " + player.getName() + " slot " + slot + ": " + item.getType() + " x" + item.getAmount() + name);
            }
        }
    }
}
