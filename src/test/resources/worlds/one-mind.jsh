// Writes the world folder worlds/one-mind/ (under the current directory) through the mod's own
// HiveWorldData save: the local player Dev (380df991-...) has the active mind "Mycel" in human
// form with 120 nutrient points, and 15 private points. Change the values to prepare another
// world. The mind's body stands beside the player (entities.dat, in the form the game saves
// entities): in worlds/one-mind/ its HumanoidMindEntity, and in worlds/one-mind-proto/, where
// Mycel has not changed yet (meta state 0), the Spore mod's proto, its registered, tracked body.
// Run from the project after `mvn -q compile`:
//     jshell --class-path target/classes src/test/resources/worlds/one-mind.jsh
import com.sx.sporeaimod.HiveWorldData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraft.nbt.NbtIo;
import java.io.File;
import java.nio.file.Path;
import java.util.UUID;

UUID dev = UUID.fromString("380df991-f603-344c-a090-369bad2a924a");
UUID mycel = UUID.fromString("b429247c-f6b6-4d82-877a-241cb6f46135");
var mind = new CompoundTag();
mind.m_128359_("Name", "Mycel");
mind.m_128405_("Points", 120);
mind.m_128405_("MetaState", 4);
mind.m_128379_("Primary", true);
mind.m_128362_("Favored", dev);
var player = new CompoundTag();
player.m_128362_("ActiveMind", mycel);
player.m_128405_("Points", 15);
var minds = new CompoundTag();
minds.m_128365_(mycel.toString(), mind);
var players = new CompoundTag();
players.m_128365_(dev.toString(), player);
var hive = new CompoundTag();
hive.m_128365_("Minds", minds);
hive.m_128365_("Players", players);
hive.m_128362_("FirstMaster", dev);
void write(String world, String type, UUID body) throws Exception {
    var storage = new DimensionDataStorage(Path.of(world, "data"));
    storage.m_164861_(HiveWorldData::load, () -> HiveWorldData.load(hive), "spore_ai_hive").m_77762_();
    storage.m_78151_();
    var data = new CompoundTag();
    data.m_128362_("spore_ai.mind", mycel);
    var entity = new CompoundTag();
    entity.m_128359_("id", type);
    entity.m_128362_("UUID", body);
    entity.m_128347_("X", 2.5);
    entity.m_128347_("Y", 64);
    entity.m_128347_("Z", 0.5);
    entity.m_128365_("ForgeData", data);
    var entities = new CompoundTag();
    entities.m_128365_(body.toString(), entity);
    var root = new CompoundTag();
    root.m_128365_("Entities", entities);
    NbtIo.writeCompressed(root, new File(world, "entities.dat"));
}
write("worlds/one-mind", "spore_ai:humanoid_mind", UUID.fromString("6f1d3c2e-5a4b-4c8d-9e0f-1a2b3c4d5e6f"));
UUID proto = UUID.fromString("0c9e8d7f-6b5a-4938-8271-605f4e3d2c1b");
mind.m_128405_("MetaState", 0);
mind.m_128362_("Body", proto);
mind.m_128379_("TrackedProto", true);
write("worlds/one-mind-proto", "spore:proto", proto);
/exit
