// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.extent;

public interface Extent {
}
