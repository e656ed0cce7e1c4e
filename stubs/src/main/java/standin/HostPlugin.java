// Stand-in server for this project: a plug-in entry of the host (the stand-in "WorldEdit").
package standin;

import org.bukkit.plugin.Plugin;

public class HostPlugin implements Plugin {

    private final String name;
    private boolean enabled = true;

    public HostPlugin(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
