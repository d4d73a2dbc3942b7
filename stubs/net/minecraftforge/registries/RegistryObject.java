/* Stand-in for Forge (host program): a thing a deferred register registers, once it is registered. */
package net.minecraftforge.registries;

import java.util.function.Supplier;

public final class RegistryObject<T> implements Supplier<T> {
    private T value;

    void set(T value) { this.value = value; }

    @Override
    public T get() {
        if (value == null) throw new IllegalStateException("Registry object not present");
        return value;
    }
}
