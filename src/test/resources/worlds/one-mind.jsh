// Writes the world folder worlds/one-mind/ (under the current directory) through the mod's own
// HiveWorldData save: the local player Dev (380df991-...) has the active mind "Mycel" in human
// form with 120 nutrient points, and 15 private points. Change the values to prepare another
// world. Run from the project after `mvn -q compile`:
//     jshell --class-path target/classes src/test/resources/worlds/one-mind.jsh
import com.sx.sporeaimod.HiveWorldData;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.storage.DimensionDataStorage;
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
var storage = new DimensionDataStorage(Path.of("worlds/one-mind/data"));
storage.m_164861_(HiveWorldData::load, () -> HiveWorldData.load(hive), "spore_ai_hive").m_77762_();
storage.m_78151_();
/exit
