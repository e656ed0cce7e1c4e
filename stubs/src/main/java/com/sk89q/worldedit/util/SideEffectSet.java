// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.util;

public final class SideEffectSet {

    private static final SideEffectSet NONE = new SideEffectSet();

    private SideEffectSet() {
    }

    public static SideEffectSet none() {
        return NONE;
    }
}
