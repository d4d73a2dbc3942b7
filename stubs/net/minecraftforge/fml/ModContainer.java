/* Stand-in for Forge (host program): an installed mod. */
package net.minecraftforge.fml;

import net.minecraftforge.forgespi.language.IModInfo;
import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

/**
 * Built from a version string, unlike Forge's, from IModInfo.
 */
public class ModContainer {
    private final IModInfo info;

    public ModContainer(String version) {
        DefaultArtifactVersion parsed = new DefaultArtifactVersion(version);
        info = () -> parsed;
    }

    public IModInfo getModInfo() { return info; }
}
