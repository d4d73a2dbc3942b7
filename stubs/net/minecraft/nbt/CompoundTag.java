/*
 * Stand-in for Minecraft (host program): named values of saved data; a UUID is kept as four ints.
 * Its file form (NbtIo, gzip-compressed): the entry count as an int, then per entry a type byte
 * (1 text, 2 int array, 3 compound, 4 int, 5 long, 6 boolean, 7 double), the name (Java modified
 * UTF-8) and the value: text as UTF, an int array as its length and ints, an int, long or double as
 * such, a boolean as one byte, a compound in this same form.
 */
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class CompoundTag {
    final Map<String, Object> values = new LinkedHashMap<>();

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

    public void m_128365_(String key, CompoundTag value) { values.put(key, value); }

    public CompoundTag m_128469_(String key) { return values.get(key) instanceof CompoundTag tag ? tag : new CompoundTag(); }

    public void m_128405_(String key, int value) { values.put(key, value); }

    public int m_128451_(String key) { return values.get(key) instanceof Integer i ? i : 0; }

    public void m_128356_(String key, long value) { values.put(key, value); }

    public long m_128454_(String key) { return values.get(key) instanceof Long l ? l : 0L; }

    public void m_128379_(String key, boolean value) { values.put(key, value); }

    public boolean m_128471_(String key) { return values.get(key) instanceof Boolean b && b; }

    public void m_128347_(String key, double value) { values.put(key, value); }

    public double m_128459_(String key) { return values.get(key) instanceof Double d ? d : 0; }

    public boolean m_128441_(String key) { return values.containsKey(key); }

    /** Whether the key holds a value of the type, by the host's type ids (10 is a compound). */
    public boolean m_128425_(String key, int type) {
        Object value = values.get(key);
        return value != null && type == (value instanceof String ? 8 : value instanceof int[] ? 11 : value instanceof CompoundTag
                ? 10 : value instanceof Integer ? 3 : value instanceof Long ? 4 : value instanceof Double ? 6 : 1);
    }

    /** Puts the other's values into this one, a compound merged into the compound under its key. */
    public CompoundTag m_128391_(CompoundTag other) {
        other.values.forEach((key, value) -> values.put(key,
                value instanceof CompoundTag tag && values.get(key) instanceof CompoundTag own ? own.m_128391_(tag) : value));
        return this;
    }

    /** A deep copy. */
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        values.forEach((k, v) -> copy.values.put(k, v instanceof CompoundTag tag ? tag.m_6426_() : v instanceof int[] ints ? ints.clone() : v));
        return copy;
    }

    void write(DataOutput out) throws IOException {
        out.writeInt(values.size());
        for (Map.Entry<String, Object> entry : values.entrySet()) {
            Object value = entry.getValue();
            out.writeByte(value instanceof String ? 1 : value instanceof int[] ? 2 : value instanceof CompoundTag ? 3
                    : value instanceof Integer ? 4 : value instanceof Long ? 5 : value instanceof Double ? 7 : 6);
            out.writeUTF(entry.getKey());
            if (value instanceof String s) out.writeUTF(s);
            else if (value instanceof int[] ints) {
                out.writeInt(ints.length);
                for (int i : ints) out.writeInt(i);
            } else if (value instanceof CompoundTag tag) tag.write(out);
            else if (value instanceof Integer i) out.writeInt(i);
            else if (value instanceof Long l) out.writeLong(l);
            else if (value instanceof Double d) out.writeDouble(d);
            else out.writeBoolean((Boolean) value);
        }
    }

    static CompoundTag read(DataInput in) throws IOException {
        CompoundTag tag = new CompoundTag();
        for (int n = in.readInt(); n > 0; n--) {
            int type = in.readByte();
            String key = in.readUTF();
            tag.values.put(key, switch (type) {
                case 1 -> in.readUTF();
                case 2 -> {
                    int[] ints = new int[in.readInt()];
                    for (int i = 0; i < ints.length; i++) ints[i] = in.readInt();
                    yield ints;
                }
                case 3 -> read(in);
                case 4 -> in.readInt();
                case 5 -> in.readLong();
                case 6 -> in.readBoolean();
                case 7 -> in.readDouble();
                default -> throw new IOException("unknown tag type " + type);
            });
        }
        return tag;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof CompoundTag tag && tag.values.keySet().equals(values.keySet()) && values.keySet()
                .stream().allMatch(k -> Arrays.deepEquals(new Object[] {values.get(k)}, new Object[] {tag.values.get(k)}));
    }

    @Override
    public int hashCode() { return values.keySet().hashCode(); }
}
