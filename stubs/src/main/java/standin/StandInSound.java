// Stand-in server for this project: a sound constant, named like its field.
package standin;

import org.bukkit.Sound;

public record StandInSound(String name) implements Sound {
    @Override
    public String toString() {
        return name;
    }
}
