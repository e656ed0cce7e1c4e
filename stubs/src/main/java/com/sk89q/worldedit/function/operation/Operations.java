// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.function.operation;

public final class Operations {

    private Operations() {
    }

    /** Runs the operation to its end on the calling thread. */
    public static void complete(Operation operation) {
        if (operation instanceof PasteOperation paste) {
            paste.run();
        }
    }
}
