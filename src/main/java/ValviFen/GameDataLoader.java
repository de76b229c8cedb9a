/*
 * Reads fixed-layout binary tables from classpath resources under /Configs, decoding them with
 * DataInputStream into stations, ship and station parts, agents, systems, items, ships and name
 * lists. Each loader opens its resource through a lazily cached Class object, reads records in
 * file order, and some stop early once the wanted record is found. IOException is caught and
 * printed, so callers get null or a partly filled array rather than an exception. parseShips
 * decodes the ship layout from a byte array instead of a resource.
 */
package ValviFen;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class GameDataLoader
{
  // cached java.lang.Class reference used to open the config resources
  private static Class classCache;

  /**
   * Loads one station by index through loadStations; the result is null if the index is not among
   * the 100 records.
   */
  public static ItemDef getStation(int id)
  {
    return loadStations(new short[] { (short)id })[0];
  }

  /**
   * Scans all 100 station records, each a UTF name and four ints, and copies those whose index is
   * in ids. Output follows file order, not ids order: ids {5, 2} gives records 2 then 5. A
   * repeated id yields a copy for each repeat, and unmatched slots stay null.
   */
  private static ItemDef[] loadStations(short[] ids)
  {
    ItemDef[] dst = null;
    try
    {
      // The leading slash makes the resource path absolute on the classpath.
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/stations.HCs");
      DataInputStream dis = new DataInputStream(is);
      dst = new ItemDef[ids.length];
      int index = 0;

      for (int h = 0; h < 100; h++)
      {
        String name = dis.readUTF();
        int module = dis.readInt();
        int subtype = dis.readInt();
        int cost = dis.readInt();
        int slots = dis.readInt();

        for (int i = 0; i < ids.length; i++)
        {
          if (ids[i] != h)
            continue;

          dst[(index++)] = new ItemDef(name, module, subtype, cost, slots);
        }
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static int[] loadShipParts(int ship_id)
  {
    int[] dst = null;
    try
    {
      // The file holds up to 37 records, each a byte id, a byte entry count and that many entries;
      // an empty stream before a match returns null.
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/shipparts_jsr.HCs");
      DataInputStream dis = new DataInputStream(is);

      for (int h = 0; h < 37; h++)
      {
        if (dis.available() == 0)
          return null;

        byte id = dis.readByte();
        // Ten values per entry: a short, three ints, then six shorts; for example, a count of 3
        // gives a 30-long array.
        dst = new int[dis.readByte() * 10];
        for (int i = 0; i < dst.length; i += 10)
        {
          dst[i] = dis.readShort();
          dst[(i + 1)] = dis.readInt();
          dst[(i + 2)] = dis.readInt();
          dst[(i + 3)] = dis.readInt();
          dst[(i + 4)] = dis.readShort();
          dst[(i + 5)] = dis.readShort();
          dst[(i + 6)] = dis.readShort();
          dst[(i + 7)] = dis.readShort();
          dst[(i + 8)] = dis.readShort();
          dst[(i + 9)] = dis.readShort();
        }

        // Stored ids are one-based, so ship 0 matches stored id 1.
        if (id == ship_id + 1) {
          dis.close();
          return dst;
        }
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static int[] loadStationParts(int station_id, int engine_type)
  {
    int[] dst = null;
    // Engine type 1 always loads record 100, whatever station_id is.
    int id = engine_type == 1 ? 100 : station_id;
    try {
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/stationparts.HCs");
      DataInputStream dis = new DataInputStream(is);
      for (int h = 0; h < 101; h++)
      {
        if (dis.available() == 0)
          return null;

        byte _id = dis.readByte();
        short itemModule = dis.readShort();

        // One extra seven-int entry is reserved at the front, so a count of 2 gives 21 ints; it
        // holds the record's module value, then zeros with 2048 in its sixth place.
        dst = new int[(dis.readByte() + 1) * 7];
        dst[0] = itemModule;
        dst[1] = 0;
        dst[2] = 0;
        dst[3] = 0;
        dst[4] = 0;
        dst[5] = 2048;
        dst[6] = 0;

        for (int i = 7; i < dst.length; i += 7)
        {
          // Each stored entry is a short, three ints, then three shorts.
          dst[i] = dis.readShort();
          dst[(i + 1)] = dis.readInt();
          dst[(i + 2)] = dis.readInt();
          dst[(i + 3)] = dis.readInt();
          dst[(i + 4)] = dis.readShort();
          dst[(i + 5)] = dis.readShort();
          dst[(i + 6)] = dis.readShort();
        }

        // As with ship parts, stored station ids are one-based.
        if (_id == id + 1) {
          dis.close();
          return dst;
        }
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  /**
   * Uses the same record layout as loadStations, but takes the wanted indices from info and stops
   * reading as soon as every slot is filled.
   */
  public static ItemDef[] loadStationsFor(ItemInfo info)
  {
    ItemDef[] dst = null;
    try
    {
      int[] ids = info.getMembers();

      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/stations.HCs");
      DataInputStream dis = new DataInputStream(is);
      dst = new ItemDef[ids.length];
      int index = 0;
      for (int h = 0; h < 100; h++)
      {
        String name = dis.readUTF();
        int module = dis.readInt();
        int subtype = dis.readInt();
        int cost = dis.readInt();
        int slots = dis.readInt();

        for (int i = 0; i < ids.length; i++)
        {
          if (ids[i] == h) {
            dst[(index++)] = new ItemDef(name, module, subtype, cost, slots);
          }
          if (index == ids.length) {
            dis.close();
            return dst;
          }
        }
      }
      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static Mission[] loadAgents()
  {
    Mission[] dst = null;
    try
    {
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/agents.HCs");
      DataInputStream dis = new DataInputStream(is);
      // The file holds exactly 16 agent records, each a UTF name and eight ints followed by a
      // length-prefixed byte block.
      dst = new Mission[16];

      int h = 0;
      while (h < dst.length)
      {
        String name = dis.readUTF();
        int level = dis.readInt();
        int ship_id = dis.readInt();
        int gender = dis.readInt();
        int portait = dis.readInt();
        // Only a stored 1 counts as true; any other value is false.
        boolean repatable = dis.readInt() == 1;
        int item = dis.readInt();
        int reward = dis.readInt();
        int require_rank = dis.readInt();
        dst[(h++)] = new Mission(level, name, ship_id, gender, portait, repatable, item, reward, require_rank);
        int dataLen;
        // A zero or negative length leaves the agent without parts; setParts targets the record
        // just stored, hence h - 1.
        if ((dataLen = dis.readInt()) > 0)
        {
          byte[] data = new byte[dataLen];
          for (int i = 0; i < data.length; i++)
          {
            data[i] = dis.readByte();
          }

          dst[(h - 1)].setParts(data);
        }
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static ItemInfo[] loadSystems()
  {
    ItemInfo[] dst = null;
    try
    {
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/systems.HCs");
      DataInputStream dis = new DataInputStream(is);
      // There are 22 system records; each has a UTF name, eight ints, two length-prefixed int
      // lists, and an optional third list that stays null when its length is not positive.
      dst = new ItemInfo[22];

      for (int h = 0; h < dst.length; h++)
      {
        String name = dis.readUTF();
        int module = dis.readInt();
        // As with agents, only a stored 1 marks a class.
        boolean isClass = dis.readInt() == 1;
        int subtype = dis.readInt();
        int slot = dis.readInt();
        int cost = dis.readInt();
        int require_rank = dis.readInt();
        int length = dis.readInt();
        int capacity = dis.readInt();

        int[] req = new int[dis.readInt()];
        for (int i = 0; i < req.length; i++)
        {
          req[i] = dis.readInt();
        }

        int[] rep = new int[dis.readInt()];
        for (int i = 0; i < rep.length; i++)
        {
          rep[i] = dis.readInt();
        }

        int[] opt = null;
        int optlen;
        if ((optlen = dis.readInt()) > 0)
        {
          opt = new int[optlen];
          for (int i = 0; i < opt.length; i++)
          {
            opt[i] = dis.readInt();
          }
        }

        int namesLen;
        if ((namesLen = dis.readInt()) > 0)
        {
          int[] names = new int[namesLen];
          for (int i = 0; i < names.length; i++)
          {
            names[i] = dis.readInt();
          }

        }

        // The array index is passed along as the first constructor argument.
        dst[h] = new ItemInfo(h, name, module, isClass, subtype, slot, cost, require_rank, length, capacity, req, rep, opt);
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static ItemStack[] loadItems()
  {
    ItemStack[] dst = null;
    try
    {
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/items.HCs");
      DataInputStream dis = new DataInputStream(is);
      // There are 176 item records, each holding three length-prefixed int lists; a list with a
      // non-positive length is passed as null.
      dst = new ItemStack[176];

      int[] upgrades = null;
      int[] parts = null;
      int[] mod = null;

      for (int h = 0; h < dst.length; h++)
      {
        int numUpgrades;
        if ((numUpgrades = dis.readInt()) > 0)
        {
          upgrades = new int[numUpgrades];
          for (int i = 0; i < numUpgrades; i++)
          {
            upgrades[i] = dis.readInt();
          }

        }

        int numParts;
        if ((numParts = dis.readInt()) > 0)
        {
          parts = new int[numParts];
          for (int i = 0; i < numParts; i++)
          {
            parts[i] = dis.readInt();
          }

        }

        int numSystems;
        if ((numSystems = dis.readInt()) > 0)
        {
          mod = new int[numSystems];
          for (int i = 0; i < numSystems; i++)
          {
            mod[i] = dis.readInt();
          }

        }

        dst[h] = new ItemStack(upgrades, parts, mod);

        // Resetting to null keeps an empty list in the next record from reusing this record's
        // array.
        upgrades = null;
        parts = null;
        mod = null;
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static ItemInstance[] parseShips(byte[] data)
  {
    ItemInstance[] dst = null;
    try
    {
      ByteArrayInputStream bis = new ByteArrayInputStream(data);
      DataInputStream dis = new DataInputStream(bis);

      // Decodes the ship table from memory, with the same record layout that loadShips reads from
      // its resource.
      dst = new ItemInstance[37];

      for (int h = 0; h < dst.length; h++)
      {
        dst[h] = new ItemInstance(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static ItemInstance[] loadShips()
  {
    ItemInstance[] dst = null;
    try
    {
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream("/Configs/ships.HCs");
      DataInputStream dis = new DataInputStream(is);

      // There are 37 ship records of nine ints each.
      dst = new ItemInstance[37];

      for (int h = 0; h < dst.length; h++)
      {
        dst[h] = new ItemInstance(dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt(), dis.readInt());
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  public static String[] loadNames(int race_id, boolean male, boolean vofield)
  {
    String[] dst = null;
    String file;
    // The file depends on race and vofield; male matters only for race 0 with vofield set. Races 3
    // and 8 pick terran or nivelian at random, races 5 and 7 have only a vofield list and give
    // null otherwise, and unknown races give null.
    switch (race_id)
    {
    case 0:
      file = vofield ? male ? "names_terran_0_m.HCs" : "names_terran_0_w.HCs" : "names_terran_1.HCs";
      break;
    case 1:
      file = vofield ? "names_vossk_0.HCs" : "names_vossk_1.HCs";
      break;
    case 2:
      file = vofield ? "names_nivelian_0.HCs" : "names_nivelian_1.HCs";
      break;
    case 3:
      if (vofield)
        file = Game.random.nextInt(2) == 0 ? "names_terran_0_m.HCs" : "names_nivelian_0.HCs";
      else {
        file = Game.random.nextInt(2) == 0 ? "names_terran_1.HCs" : "names_nivelian_1.HCs";
      }

      break;
    case 4:
      file = vofield ? "names_multipod_0.HCs" : "names_multipod_1.HCs";
      break;
    case 5:
      if (!vofield)
        return null;

      file = "names_cyborg_0.HCs";
      break;
    case 6:
      file = vofield ? "names_bobolan_0.HCs" : "names_bobolan_1.HCs";
      break;
    case 7:
      if (!vofield)
        return null;

      file = "names_grey_0.HCs";
      break;
    case 8:
      if (vofield)
        file = Game.random.nextInt(2) == 0 ? "names_terran_0_m.HCs" : "names_nivelian_0.HCs";
      else
        file = Game.random.nextInt(2) == 0 ? "names_terran_1.HCs" : "names_nivelian_1.HCs";
      break;
    default:
      return null;
    }

    try
    {
      file = new StringBuffer("/Configs/").append(file).toString();
      InputStream is = (classCache == null ? classCache = classForName("java.lang.Class") : classCache).getResourceAsStream(file);
      DataInputStream dis = new DataInputStream(is);
      // A name file is an int count followed by that many UTF strings.
      dst = new String[dis.readInt()];
      for (int i = 0; i < dst.length; i++)
      {
        dst[i] = dis.readUTF();
      }

      dis.close();
    }
    catch (IOException e)
    {
      e.printStackTrace();
    }
    return dst;
  }

  /**
   * Wraps ClassNotFoundException in NoClassDefFoundError so callers need not catch a checked
   * exception.
   */
  private static Class classForName(String className) {
    try {
      return Class.forName(className);
    } catch (ClassNotFoundException localClassNotFoundException) {
      throw new NoClassDefFoundError(localClassNotFoundException.getMessage());
    }
  }
}
