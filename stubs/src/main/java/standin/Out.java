// Stand-in server for this project: the plain-text output of everything players and the log see.
package standin;

import java.util.ArrayList;
import java.util.List;

public final class Out {

    private static final List<String> LINES = new ArrayList<>();

    private Out() {
    }

    /** Prints the line without § colour codes and keeps it for lines(). */
    public static void line(String s) {
        String plain = String.valueOf(s).replaceAll("§.", "");
        synchronized (LINES) {
            LINES.add(plain);
            System.out.println(plain);
        }
    }

    public static List<String> lines() {
        synchronized (LINES) {
            return new ArrayList<>(LINES);
        }
    }

    public static void clear() {
        synchronized (LINES) {
            LINES.clear();
        }
    }
}
