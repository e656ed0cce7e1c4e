// Stand-in of the Paper/WorldEdit API, written for this project.
package org.bukkit;

import standin.StandInSound;

public interface Sound {
    Sound BLOCK_NOTE_BLOCK_PLING = new StandInSound("BLOCK_NOTE_BLOCK_PLING");
    Sound ENTITY_FIREWORK_ROCKET_LAUNCH = new StandInSound("ENTITY_FIREWORK_ROCKET_LAUNCH");
    Sound ENTITY_FIREWORK_ROCKET_TWINKLE = new StandInSound("ENTITY_FIREWORK_ROCKET_TWINKLE");
    Sound UI_TOAST_CHALLENGE_COMPLETE = new StandInSound("UI_TOAST_CHALLENGE_COMPLETE");
}
