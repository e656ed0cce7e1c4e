// Stand-in of the Paper/WorldEdit API, written for this project.
package com.sk89q.worldedit.extent.clipboard.io;

import java.io.IOException;
import java.io.InputStream;

public interface ClipboardFormat {

    ClipboardReader getReader(InputStream inputStream) throws IOException;
}
