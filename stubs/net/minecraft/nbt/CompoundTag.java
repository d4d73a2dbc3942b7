/* Stand-in for Minecraft (host program): named values of saved data; a UUID is kept as four ints. */
package net.minecraft.nbt;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public Set<String> m_128431_() { return values.keySet(); }

    public void m_128359_(String key, String value) { values.put(key, value); }

    public String m_128461_(String key) { return values.get(key) instanceof String s ? s : ""; }

    public void m_128362_(String key, UUID id) {
        long most = id.getMostSignificantBits(), least = id.getLeastSignificantBits();
        values.put(key, new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least});
    }

    public boolean m_128403_(String key) { return values.get(key) instanceof int[] ints && ints.length == 4; }

    public UUID m_128342_(String key) {
        int[] ints = m_128403_(key) ? (int[]) values.get(key) : new int[4];
        return new UUID((long) ints[0] << 32 | ints[1] & 0xFFFFFFFFL, (long) ints[2] << 32 | ints[3] & 0xFFFFFFFFL);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.values.keySet().equals(values.keySet()) && values.keySet()
                .stream().allMatch(k -> Arrays.deepEquals(new Object[] {values.get(k)}, new Object[] {tag.values.get(k)}));
    }

    @Override
    public int hashCode() { return values.keySet().hashCode(); }
}
