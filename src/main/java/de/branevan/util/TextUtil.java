/*
 * Cleans up display text for chat and item names: it reverses text that was UTF-8 misread as
 * windows-1252, rewrites German ae/oe/ue spellings and a few broken forms into umlaut words, then
 * turns '&' color codes into Bukkit colors. color and colorList run every string through
 * normalizeVisibleText first, so all callers get the same repair.
 */
package de.branevan.util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;

public final class TextUtil {

    private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");

    private TextUtil() {
    }

    /**
     * Null becomes an empty string, so callers never receive null.
     */
    public static String color(String text) {
        if (text == null) {
            return "";
        }

        return ChatColor.translateAlternateColorCodes('&', normalizeVisibleText(text));
    }

    /**
     * Always returns a new list, empty for null input; a null entry inside the list becomes ""
     * through color.
     */
    public static List<String> colorList(List<String> lines) {
        List<String> colored = new ArrayList<>();

        if (lines == null) {
            return colored;
        }

        for (String line : lines) {
            colored.add(color(line));
        }

        return colored;
    }

    public static String normalizeVisibleText(String input) {
        if (input == null || input.isEmpty()) {
            return "";
        }

        String current = input;

        // Each pass re-encodes the text as windows-1252 bytes and decodes them as UTF-8, undoing
        // one layer of misreading, so up to four passes can unwind text damaged several times. A
        // pass is kept only if it strictly lowers the suspicious count, and the loop stops at zero
        // or as soon as a pass fails to help.
        for (int attempt = 0; attempt < 4; attempt++) {
            int before = suspiciousScore(current);

            if (before == 0) {
                break;
            }

            // getBytes replaces characters windows-1252 cannot encode, which is one reason the
            // score comparison decides whether the candidate is kept.
            String candidate = new String(current.getBytes(WINDOWS_1252), StandardCharsets.UTF_8);
            int after = suspiciousScore(candidate);

            if (after >= before) {
                break;
            }

            current = candidate;
        }

        // The fixed replacements run in this order after decoding; for example "Bossbar zeigt
        // Teams uebrig." first becomes "...übrig." through the "uebrig" rule, which lets the
        // full-sentence rule further down match. Any U+FFFD left at the end is shown as "?".
        current = current
                .replace("\u00c3\u00bc", "ü")
                .replace("\u00c3\u00b6", "ö")
                .replace("\u00c3\u00a4", "ä")
                .replace("\u00c3\u0178", "ß")
                .replace("\u00c3\u0153", "Ü")
                .replace("\u00c3\u2013", "Ö")
                .replace("\u00c3\u201e", "Ä")
                .replace("Zurueck", "Zurück")
                .replace("zurueck", "zurück")
                .replace("Uebersicht", "Übersicht")
                .replace("uebersicht", "übersicht")
                .replace("Waehlen", "Wählen")
                .replace("waehlen", "wählen")
                .replace("Ausgewaehlt", "Ausgewählt")
                .replace("ausgewaehlt", "ausgewählt")
                .replace("Eingefuegt", "Eingefügt")
                .replace("eingefuegt", "eingefügt")
                .replace("Einfuegen", "Einfügen")
                .replace("einfuegen", "einfügen")
                .replace("Fuer", "Für")
                .replace("fuer", "für")
                .replace("Gueltig", "Gültig")
                .replace("gueltig", "gültig")
                .replace("Ungueltig", "Ungültig")
                .replace("ungueltig", "ungültig")
                .replace("Pruefen", "Prüfen")
                .replace("pruefen", "prüfen")
                .replace("Bloecke", "Blöcke")
                .replace("Bloecken", "Blöcken")
                .replace("Groesse", "Größe")
                .replace("groesser", "größer")
                .replace("GrÖße", "Größe")
                .replace("GrÖsse", "Größe")
                .replace("EingefÜgt", "Eingefügt")
                .replace("Hoehe", "Höhe")
                .replace("Naechste", "Nächste")
                .replace("naechste", "nächste")
                .replace("Oeffnen", "Öffnen")
                .replace("oeffnen", "öffnen")
                .replace("Loeschen", "Löschen")
                .replace("loeschen", "löschen")
                .replace("Koennen", "Können")
                .replace("koennen", "können")
                .replace("Wueste", "Wüste")
                .replace("Laeuft", "Läuft")
                .replace("laeuft", "läuft")
                .replace("Uebrig", "Übrig")
                .replace("uebrig", "übrig")
                .replace("Bossbar zeigt Teams übrig.", "Die Bossbar zeigt verbleibende Teams.")
                .replace("\uFFFD", "?");

        return current;
    }

    /**
     * Each 'Â', 'Ã', 'â' or U+FFFD adds one, so a string holding two 'Ã' and one U+FFFD scores 3.
     */
    private static int suspiciousScore(String text) {
        int score = 0;

        for (int index = 0; index < text.length(); index++) {
            char character = text.charAt(index);

            if (
                    character == 'Â'
                            || character == 'Ã'
                            || character == 'â'
                            || character == '\uFFFD'
            ) {
                score++;
            }
        }

        return score;
    }
}
