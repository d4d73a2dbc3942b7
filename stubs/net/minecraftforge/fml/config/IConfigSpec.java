/* Stand-in for Forge (host program): a config's layout, which takes the loaded file data. */
package net.minecraftforge.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec<T> {
    void acceptConfig(CommentedConfig data);
}
