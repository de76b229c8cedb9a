package ValviFen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Persists game data in MIDP record stores: options in "GF2_Options", each save slot in "GF2_"
 * plus the slot number, its summary in "GF2_Preview_" plus the slot number, and single values in
 * "GF2_C" plus the slot number. Every writer deletes the store and recreates it with one record,
 * so every reader fetches the record with the highest id. The binary layout has no version tag or
 * field names, so any field added, removed or moved must change the writer and the reader the same
 * way.
 */
public final class RecordStore2 {

    /**
     * Shared by every method. Each method opens, uses and closes it, and sets it back to null
     * after a successful close.
     */
    private RecordStore recordStore = null;
    /**
     * Last branch and node entered while writing. writeNode and writeBranch compare against them
     * to avoid writing a parent record again.
     */
    private Branch lastBranch;
    private Node lastNode;

    /**
     * Returns one preview per slot 0 to 3. An entry is null where no preview can be read.
     */
    public final SaveData[] loadPreviews() {
        SaveData[] previews = new SaveData[4];

        for(int slot = 0; slot < previews.length; ++slot) {
            previews[slot] = this.loadPreview(slot);
        }

        return previews;
    }

    public final SaveData loadSlot(int slot) {
        new SaveData();
        return this.readSlot(slot);
    }

    /**
     * Reads the options record into Game's fields. If the store is missing or unreadable, the
     * fields keep their current values.
     */
    public final void loadOptions() {
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_Options", false);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_Options", false);
            byte[] record = this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            // Layout: 3 booleans, 2 ints and 1 boolean, 3 + 8 + 1 = 12 bytes. The order must match
            // saveOptions.
            Game.soundEnabled = in.readBoolean();
            Game.vibrationEnabled = in.readBoolean();
            Game.musicEnabled = in.readBoolean();
            Game.soundVolume = in.readInt();
            Game.musicVolume = in.readInt();
            Game.tutorialEnabled = in.readBoolean();
            in.close();
            byteStream.close();
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (RecordStoreException e) {
        } catch (IOException e) {
        }

    }

    public final void saveOptions() {
        try {
            // The store is deleted first so it holds only the record added below, which
            // loadOptions picks as the last id.
            RecordStore.deleteRecordStore("GF2_Options");
        } catch (RecordStoreException e) {
        }

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_Options", true);
        } catch (RecordStoreException e) {
        }

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            out.writeBoolean(Game.soundEnabled);
            out.writeBoolean(Game.vibrationEnabled);
            out.writeBoolean(Game.musicEnabled);
            out.writeInt(Game.soundVolume);
            out.writeInt(Game.musicVolume);
            out.writeBoolean(Game.tutorialEnabled);
            out.close();
            byteStream.close();
            this.recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (IOException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Parses a record written by serializeSlot. A failed read is printed, and the SaveData is
     * still returned with every field read before the failure filled in, so this method never
     * returns null. Fixed-size arrays are sized from the current GameState lengths, not from the
     * record.
     */
    public final SaveData decodeSlot(byte[] bytes) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(byteStream);
        SaveData data = new SaveData();
        int i;
        int count;
        Item[] items;

        try {
            for(i = 0; i < data.visitedAreas.length; ++i) {
                data.visitedAreas[i] = in.readBoolean();
            }

            data.level = in.readInt();
            data.experience = in.readInt();
            data.playTime = in.readLong();
            data.health = in.readInt();
            data.maxHealth = in.readInt();
            data.stamina = in.readInt();
            data.maxStamina = in.readInt();
            data.money = in.readInt();
            data.reputation = in.readInt();
            data.chapter = in.readInt();
            data.firstBranch = this.readBranch(in);
            data.secondBranch = this.readBranch(in);
            data.posX = in.readInt();
            data.posY = in.readInt();
            data.direction = in.readInt();
            data.mode = in.readInt();
            data.score = in.readInt();
            data.bonus = in.readInt();
            data.kills = in.readInt();
            data.deaths = in.readInt();

            for(i = 0; i < GameState.weaponFlags.length; ++i) {
                data.weaponFlags[i] = in.readBoolean();
            }

            for(i = 0; i < GameState.skillFlags.length; ++i) {
                data.skillFlags[i] = in.readBoolean();
            }

            data.wins = in.readInt();
            data.losses = in.readInt();
            data.draws = in.readInt();
            data.rank = in.readInt();

            for(i = 0; i < GameState.mapFlags.length; ++i) {
                data.mapFlags[i] = in.readBoolean();
            }

            data.mapIndex = in.readInt();

            for(i = 0; i < GameState.shopFlags.length; ++i) {
                data.shopFlags[i] = in.readBoolean();
            }

            data.shopIndex = in.readInt();
            data.lastSaveTime = in.readLong();
            data.difficulty = in.readInt();
            data.ammo = in.readInt();
            data.maxAmmo = in.readInt();
            data.weaponIndex = in.readInt();
            // placeholder value, ignored when loading
            in.readInt();
            data.armor = in.readInt();
            data.maxArmor = in.readInt();
            data.lives = in.readInt();
            data.continues = in.readInt();
            data.bossIndex = in.readInt();
            data.eventIndex = in.readInt();
            // The length prefix comes from the record, so this array follows whatever size was
            // saved.
            data.defaultValues = new int[in.readInt()];

            for(i = 0; i < data.defaultValues.length; ++i) {
                data.defaultValues[i] = in.readInt();
            }

            // The saved player type id indexes the unit template table. The copy is used, and the
            // template itself is not changed.
            data.stash = AssetCatalog.getUnitTemplates()[in.readInt()].copy();
            data.stash.setLevel(in.readInt());

            // With a count of 0 setEquipment is not called, so the copied template keeps its own
            // equipment.
            if ((count = in.readInt()) > 0) {
                items = new Item[count];

                for(i = 0; i < count; ++i) {
                    int typeId;
                    if ((typeId = in.readInt()) == -1) {
                        items[i] = null;
                    } else {
                        int level = in.readInt();
                        items[i] = AssetCatalog.getItemTemplates()[typeId].create(level, AssetCatalog.getItemTemplates()[typeId].getVariant());
                        items[i].setMarked(in.readBoolean());
                    }
                }

                data.stash.setEquipment(items);
            }

            if ((count = in.readInt()) > 0) {
                items = new Item[count];

                for(i = 0; i < count; ++i) {
                    int typeId = in.readInt();
                    int level = in.readInt();
                    int itemCount = in.readInt();
                    boolean marked = in.readBoolean();
                    items[i] = AssetCatalog.getItemTemplates()[typeId].create(level, AssetCatalog.getItemTemplates()[typeId].getVariant());
                    items[i].setCount(itemCount);
                    items[i].setMarked(marked);
                }

                data.stash.setInventory(items);
            }

            // Fixed at 3 to match the area count the writer uses; the extra fourth record goes to
            // extraDef.
            Area[] areas = new Area[3];

            // the slot after the last area holds the current area
            for(i = 0; i < areas.length + 1; ++i) {
                short areaId;
                Area area;
                // -1 marks an empty area slot, and such a slot is stored as null.
                if ((areaId = in.readShort()) == -1) {
                    area = null;
                } else {
                    area = MapUtils.createArea(areaId);
                    if ((count = in.readInt()) > 0) {
                        items = new Item[count];

                        for(int j = 0; j < count; ++j) {
                            int typeId = in.readInt();
                            int level = in.readInt();
                            int itemCount = in.readInt();
                            boolean marked = in.readBoolean();
                            items[j] = AssetCatalog.getItemTemplates()[typeId].create(level, AssetCatalog.getItemTemplates()[typeId].getVariant());
                            items[j].setCount(itemCount);
                            items[j].setMarked(marked);
                        }

                        area.setItems(items);
                    }

                    if ((count = in.readInt()) > 0) {
                        Unit[] units = new Unit[count];

                        for(int j = 0; j < count; ++j) {
                            int typeId = in.readInt();
                            units[j] = AssetCatalog.getUnitTemplates()[typeId].copy();
                            units[j].setLevel(in.readInt());
                        }

                        area.setUnits(units);
                    }

                    if ((count = in.readInt()) > 0) {
                        Node[] nodes = new Node[count];

                        for(int j = 0; j < count; ++j) {
                            nodes[j] = this.readNode(in);
                        }

                        area.setNodes(nodes);
                    }
                }

                // The fourth record is the current area, saved separately from the three-area
                // list.
                if (i == areas.length) {
                    data.extraDef = area;
                } else {
                    areas[i] = area;
                }
            }

            data.areas = areas;
            int[] joystickValues = GameState.getJoystick().getValues();

            for(i = 0; i < joystickValues.length; ++i) {
                joystickValues[i] = in.readInt();
            }

            // The two fixed ints written after the joystick values; their values are not used.
            in.readInt();
            in.readInt();
            data.joystick = new Joystick();
            data.joystick.setValues(joystickValues);
            ProgressEntry[] entries = new ProgressEntry[GameState.getProgressEntries().length];

            for(i = 0; i < entries.length; ++i) {
                ProgressEntry source = GameState.getProgressEntries()[i];
                entries[i] = new ProgressEntry(source.template);
                ProgressEntry entry = entries[i];

                for(int j = 0; j < entry.counters.length; ++j) {
                    entry.counters[j] = in.readInt();
                }

                entry.state = in.readInt();
                entry.done = in.readBoolean();
                entry.progress = in.readInt();
                entry.target = in.readInt();
                String text;
                // An empty string stands for null text on both sides, so a real empty text loads
                // as null.
                if ((text = in.readUTF()).equals("")) {
                    text = null;
                }

                entry.text = text;
            }

            data.itemProgress = entries;
            if ((count = in.readInt()) > 0) {
                ItemData[] itemData = new ItemData[count];

                for(i = 0; i < itemData.length; ++i) {
                    int id = in.readInt();
                    int value = in.readInt();
                    int itemCount = in.readInt();
                    String label;
                    if ((label = in.readUTF()).equals("")) {
                        label = null;
                    }

                    itemData[i] = new ItemData(id, label, itemCount, value);
                }

                data.itemData = itemData;
            } else {
                data.itemData = null;
            }

            if ((count = in.readInt()) > 0) {
                String[] names = new String[count];

                for(i = 0; i < count; ++i) {
                    names[i] = in.readUTF();
                }

                data.names = names;
                data.nameSelection = in.readInt();
                data.nameCursor = in.readInt();
                data.blob = new byte[in.readInt()];

                for(i = 0; i < data.blob.length; ++i) {
                    data.blob[i] = in.readByte();
                }
            } else {
                data.names = null;
            }

            data.extraInt = in.readInt();
            data.eventFlags = new boolean[GameState.eventFlags.length];

            for(i = 0; i < GameState.eventFlags.length; ++i) {
                data.eventFlags[i] = in.readBoolean();
            }

            data.itemCounts = new int[GameState.itemCounts.length];

            for(i = 0; i < GameState.itemCounts.length; ++i) {
                data.itemCounts[i] = in.readInt();
            }

            data.killCounts = new int[GameState.killCounts.length];

            for(i = 0; i < GameState.killCounts.length; ++i) {
                data.killCounts[i] = in.readInt();
            }

            data.areaStates = new byte[GameState.areaStates.length];

            for(i = 0; i < GameState.areaStates.length; ++i) {
                data.areaStates[i] = in.readByte();
            }

            data.doorStates = new byte[GameState.doorStates.length];

            for(i = 0; i < GameState.doorStates.length; ++i) {
                data.doorStates[i] = in.readByte();
            }

            data.missions = new Node[GameState.getMissions().length];

            for(i = 0; i < data.missions.length; ++i) {
                data.missions[i] = this.readNode(in);
            }

            data.storyFlag1 = in.readBoolean();
            data.storyFlag2 = in.readBoolean();
            data.storyFlag3 = in.readBoolean();
            data.storyFlag4 = in.readBoolean();
            data.storyFlag5 = in.readBoolean();
            data.storyFlag6 = in.readBoolean();
            data.storyFlag7 = in.readBoolean();
            data.storyFlag8 = in.readBoolean();
            data.storyFlag9 = in.readBoolean();
            data.storyFlag10 = in.readBoolean();
            data.storyFlag11 = in.readBoolean();
            data.storyFlag12 = in.readBoolean();
            data.storyFlag13 = in.readBoolean();
            data.storyFlag14 = in.readBoolean();
            data.storyFlag15 = in.readBoolean();
            data.storyFlag16 = in.readBoolean();
            data.storyFlag17 = in.readBoolean();
            data.storyFlag18 = in.readBoolean();
            data.storyFlag19 = in.readBoolean();
            data.storyFlag20 = in.readBoolean();
            data.storyFlag21 = in.readBoolean();
            data.storyFlag22 = in.readBoolean();
            data.storyFlag23 = in.readBoolean();
            data.storyFlag24 = in.readBoolean();
            data.storyFlag25 = in.readBoolean();
            data.startTime = in.readLong();
            data.totalTime = in.readLong();

            // these two flags may be missing; a failed read is ignored
            try {
                data.storyFlag26 = in.readBoolean();
                data.storyFlag27 = in.readBoolean();
            } catch (Exception e) {
            }

            in.close();
            byteStream.close();
        } catch (Exception e) {
            System.err.println("Error in readRecordFromByteArray!");
        }

        return data;
    }

    private SaveData readSlot(int slot) {
        // Cleared for the same reason as in saveSlot. The read side does not consult these fields
        // itself.
        this.lastNode = null;
        this.lastBranch = null;

        // With create set to false a missing store throws here. The throw is ignored, and the open
        // below throws again, so the method returns null.
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_" + slot, false);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        SaveData data;
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_" + slot, false);
            // Each save store holds one record. In a freshly created store that record gets id 1
            // and getNextRecordID returns 2, so subtracting 1 selects it.
            data = this.decodeSlot(this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1));
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            data = null;
        }

        return data;
    }

    public final void saveSlot(int slot) {
        // Cleared so the back-link checks in writeNode and writeBranch do not compare against
        // objects left over from an earlier save.
        this.lastNode = null;
        this.lastBranch = null;

        try {
            // The old store is deleted so the new one holds a single record. A missing store
            // throws, and that throw is ignored.
            RecordStore.deleteRecordStore("GF2_" + slot);
        } catch (RecordStoreException e) {
        }

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_" + slot, true);
        } catch (RecordStoreException e) {
        }

        try {
            // The slot record is written first. The preview is rewritten only after addRecord
            // succeeds; any failure before that jumps to the outer catch and leaves the old
            // preview in place.
            byte[] bytes = this.serializeSlot();
            this.recordStore.addRecord(bytes, 0, bytes.length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;

            try {
                RecordStore.deleteRecordStore("GF2_Preview_" + slot);
            } catch (RecordStoreException e) {
            }

            try {
                this.recordStore = RecordStore.openRecordStore("GF2_Preview_" + slot, true);
            } catch (RecordStoreException e) {
            }

            try {
                ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteStream);
                // Preview layout: play time, level, current area name, destination name, chapter.
                // loadPreview reads the same order and drops the destination.
                out.writeLong(GameState.getPlayTime());
                out.writeInt(GameState.getLevel());
                out.writeUTF(GameState.getCurrentArea().getName());
                out.writeUTF(GameState.getDestination().getName());
                out.writeInt(GameState.getChapter());
                out.close();
                byteStream.close();
                this.recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (IOException e) {
            } catch (RecordStoreException e) {
            }
        } catch (Exception e) {
        }

    }

    /**
     * Writes the whole save record. The field order here and in decodeSlot must match one for one.
     * Array fields without a length prefix take their length from the live GameState arrays on
     * both sides, so a change to any of those lengths makes older records misread from that point
     * onward. A failure part way is printed, and the bytes written up to that point are returned.
     */
    public final byte[] serializeSlot() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            boolean[] visitedAreas = MapUtils.getVisitedAreas();

            int i;
            int j;
            // The reader sizes this loop by its own visitedAreas array, so both lengths must
            // match.
            for(i = 0; i < visitedAreas.length; ++i) {
                out.writeBoolean(visitedAreas[i]);
            }

            out.writeInt(GameState.getLevel());
            out.writeInt(GameState.getExperience());
            out.writeLong(GameState.getPlayTime());
            out.writeInt(GameState.getHealth());
            out.writeInt(GameState.getMaxHealth());
            out.writeInt(GameState.getStamina());
            out.writeInt(GameState.getMaxStamina());
            out.writeInt(GameState.getMoney());
            out.writeInt(GameState.getReputation());
            out.writeInt(GameState.getChapter());
            this.writeBranch(out, GameState.getFirstBranch());
            this.writeBranch(out, GameState.getSecondBranch());
            out.writeInt(GameState.getPosX());
            out.writeInt(GameState.getPosY());
            out.writeInt(GameState.getDirection());
            out.writeInt(GameState.getMode());
            out.writeInt(GameState.score);
            out.writeInt(GameState.bonus);
            out.writeInt(GameState.kills);
            out.writeInt(GameState.deaths);

            for(i = 0; i < GameState.weaponFlags.length; ++i) {
                out.writeBoolean(GameState.weaponFlags[i]);
            }

            for(i = 0; i < GameState.skillFlags.length; ++i) {
                out.writeBoolean(GameState.skillFlags[i]);
            }

            out.writeInt(GameState.wins);
            out.writeInt(GameState.losses);
            out.writeInt(GameState.draws);
            out.writeInt(GameState.rank);

            for(i = 0; i < GameState.mapFlags.length; ++i) {
                out.writeBoolean(GameState.mapFlags[i]);
            }

            out.writeInt(GameState.mapIndex);

            for(i = 0; i < GameState.shopFlags.length; ++i) {
                out.writeBoolean(GameState.shopFlags[i]);
            }

            out.writeInt(GameState.shopIndex);
            out.writeLong(GameState.lastSaveTime);
            out.writeInt(GameState.difficulty);
            out.writeInt(GameState.ammo);
            out.writeInt(GameState.maxAmmo);
            out.writeInt(GameState.weaponIndex);
            // placeholder value, ignored when loading
            out.writeInt(1);
            out.writeInt(GameState.armor);
            out.writeInt(GameState.maxArmor);
            out.writeInt(GameState.lives);
            out.writeInt(GameState.continues);
            out.writeInt(GameState.bossIndex);
            out.writeInt(GameState.eventIndex);
            int[] defaultValues = Defaults.getValues();
            // Length prefix, read back before the values in decodeSlot.
            out.writeInt(defaultValues.length);

            Item[] items;
            for(i = 0; i < defaultValues.length; ++i) {
                out.writeInt(defaultValues[i]);
            }

            out.writeInt(GameState.getPlayer().getTypeId());
            out.writeInt(GameState.getPlayer().getLevel());
            if ((items = GameState.getPlayer().getEquipment()) == null) {
                out.writeInt(0);
            } else {
                out.writeInt(items.length);

                for(i = 0; i < items.length; ++i) {
                    if (items[i] != null) {
                        out.writeInt(items[i].getTypeId());
                        out.writeInt(items[i].getLevel());
                        out.writeBoolean(items[i].isMarked());
                    } else {
                        // A null equipment slot is written as a lone -1 with no level or mark, and
                        // the reader mirrors this. Type ids must therefore never be -1.
                        out.writeInt(-1);
                    }
                }
            }

            if ((items = GameState.getPlayer().getInventory()) == null) {
                out.writeInt(0);
            } else {
                out.writeInt(items.length);

                for(i = 0; i < items.length; ++i) {
                    out.writeInt(items[i].getTypeId());
                    out.writeInt(items[i].getLevel());
                    out.writeInt(items[i].getCount());
                    out.writeBoolean(items[i].isMarked());
                }
            }

            Area area;
            // the slot after the last area holds the current area
            for(i = 0; i < GameState.getAreas().length + 1; ++i) {
                if (i == GameState.getAreas().length) {
                    area = GameState.getCurrentArea();
                } else {
                    area = GameState.getAreas()[i];
                }

                if (area == null) {
                    // A short of -1 marks an empty area slot. Nothing else follows it, and the
                    // reader creates no Area for it.
                    out.writeShort(-1);
                } else {
                    out.writeShort(area.getId());
                    if ((items = area.getItems()) == null) {
                        out.writeInt(0);
                    } else {
                        out.writeInt(items.length);

                        for(j = 0; j < items.length; ++j) {
                            out.writeInt(items[j].getTypeId());
                            out.writeInt(items[j].getLevel());
                            out.writeInt(items[j].getCount());
                            out.writeBoolean(items[j].isMarked());
                        }
                    }

                    Unit[] units;
                    if ((units = area.getUnits()) == null) {
                        out.writeInt(0);
                    } else {
                        out.writeInt(units.length);

                        for(j = 0; j < units.length; ++j) {
                            out.writeInt(units[j].getTypeId());
                            out.writeInt(units[j].getLevel());
                        }
                    }

                    Node[] nodes;
                    if ((nodes = area.getNodes()) == null) {
                        out.writeInt(0);
                    } else {
                        out.writeInt(nodes.length);

                        for(j = 0; j < nodes.length; ++j) {
                            this.writeNode(out, nodes[j]);
                        }
                    }
                }
            }

            int[] joystickValues = GameState.getJoystick().getValues();

            for(i = 0; i < joystickValues.length; ++i) {
                out.writeInt(joystickValues[i]);
            }

            // Two fixed ints follow the joystick values. decodeSlot reads and drops them, so both
            // must stay at this position.
            out.writeInt(1);
            out.writeInt(1);
            ProgressEntry[] entries = GameState.getProgressEntries();

            ProgressEntry entry;
            for(i = 0; i < entries.length; ++i) {
                entry = entries[i];

                for(j = 0; j < entry.counters.length; ++j) {
                    out.writeInt(entry.counters[j]);
                }

                out.writeInt(entry.state);
                out.writeBoolean(entry.done);
                out.writeInt(entry.progress);
                out.writeInt(entry.target);
                if (entry.text == null) {
                    out.writeUTF("");
                } else {
                    out.writeUTF(entry.text);
                }
            }

            ItemData[] itemData;
            if ((itemData = GameState.getItemData()) == null) {
                // -1 stands both for no array and for an array holding only nulls. The reader
                // treats any count of 0 or less as null.
                out.writeInt(-1);
            } else {
                int present = 0;

                for(i = 0; i < itemData.length; ++i) {
                    if (itemData[i] != null) {
                        ++present;
                    }
                }

                if (present == 0) {
                    out.writeInt(-1);
                } else {
                    // Only non-null entries are written, so the array is compacted on load. For
                    // example, [a, null, b] is saved as 2 records and comes back as a 2-element
                    // array.
                    out.writeInt(present);

                    for(i = 0; i < itemData.length; ++i) {
                        if (itemData[i] != null) {
                            out.writeInt(itemData[i].id);
                            // Written as id, value, count, label; the reader takes them in the
                            // same order and passes them to the ItemData constructor as (id,
                            // label, count, value).
                            out.writeInt(itemData[i].value);
                            out.writeInt(itemData[i].count);
                            if (itemData[i].label == null) {
                                out.writeUTF("");
                            } else {
                                out.writeUTF(itemData[i].label);
                            }
                        }
                    }
                }
            }

            if (GameState.names == null) {
                // -1 means no names. When names exist, the selection, cursor and blob follow them,
                // and the reader expects these only after a positive count.
                out.writeInt(-1);
            } else {
                out.writeInt(GameState.names.length);

                for(i = 0; i < GameState.names.length; ++i) {
                    out.writeUTF(GameState.names[i]);
                }

                out.writeInt(GameState.nameSelection);
                out.writeInt(GameState.nameCursor);
                out.writeInt(GameState.blob.length);

                for(i = 0; i < GameState.blob.length; ++i) {
                    out.writeByte(GameState.blob[i]);
                }
            }

            out.writeInt(GameState.extraInt);

            for(i = 0; i < GameState.eventFlags.length; ++i) {
                out.writeBoolean(GameState.eventFlags[i]);
            }

            for(i = 0; i < GameState.itemCounts.length; ++i) {
                out.writeInt(GameState.itemCounts[i]);
            }

            for(i = 0; i < GameState.killCounts.length; ++i) {
                out.writeInt(GameState.killCounts[i]);
            }

            for(i = 0; i < GameState.areaStates.length; ++i) {
                out.writeByte(GameState.areaStates[i]);
            }

            for(i = 0; i < GameState.doorStates.length; ++i) {
                out.writeByte(GameState.doorStates[i]);
            }

            Node[] missions = GameState.getMissions();

            // No null marker is written per mission, so every entry of getMissions() must be
            // non-null. The reader reads exactly this many nodes.
            for(i = 0; i < missions.length; ++i) {
                this.writeNode(out, missions[i]);
            }

            out.writeBoolean(Game.storyFlag1);
            out.writeBoolean(Game.storyFlag2);
            out.writeBoolean(Game.storyFlag3);
            out.writeBoolean(Game.storyFlag4);
            out.writeBoolean(Game.storyFlag5);
            out.writeBoolean(Game.storyFlag6);
            out.writeBoolean(Game.storyFlag7);
            out.writeBoolean(Game.storyFlag8);
            out.writeBoolean(Game.storyFlag9);
            out.writeBoolean(Game.storyFlag10);
            out.writeBoolean(Game.storyFlag11);
            out.writeBoolean(Game.storyFlag12);
            out.writeBoolean(Game.storyFlag13);
            out.writeBoolean(Game.storyFlag14);
            out.writeBoolean(Game.storyFlag15);
            out.writeBoolean(Game.storyFlag16);
            out.writeBoolean(Game.storyFlag17);
            out.writeBoolean(Game.storyFlag18);
            out.writeBoolean(Game.storyFlag19);
            out.writeBoolean(Game.storyFlag20);
            out.writeBoolean(Game.storyFlag21);
            out.writeBoolean(Game.storyFlag22);
            out.writeBoolean(Game.storyFlag23);
            out.writeBoolean(Game.storyFlag24);
            out.writeBoolean(Game.storyFlag25);
            out.writeLong(GameState.startTime);
            out.writeLong(GameState.totalTime);
            out.writeBoolean(Game.storyFlag26);
            out.writeBoolean(Game.storyFlag27);
            out.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return byteStream.toByteArray();
    }

    private void writeNode(DataOutputStream out, Node node) throws IOException {
        out.writeInt(node.getId());
        out.writeInt(node.getX());
        out.writeInt(node.getY());
        out.writeInt(node.getState());
        out.writeInt(node.getType());
        out.writeInt(node.getPhase());
        out.writeInt(node.getReward());
        out.writeInt(node.getGoalType());
        out.writeInt(node.getGoalTarget());
        out.writeInt(node.getGoalCount());
        out.writeInt(node.getTimeLimit());
        out.writeInt(node.getTimeLeft());
        out.writeInt(node.priority);
        out.writeBoolean(node.isVisible());
        out.writeBoolean(node.isActive());
        out.writeBoolean(node.isCompleted());
        out.writeBoolean(node.failed);
        out.writeBoolean(node.hidden);
        int i;
        // -1 marks null data. The reader builds an array only for a length above 0, so empty data
        // loads as null.
        if (node.getData() != null) {
            out.writeInt(node.getData().length);

            for(i = 0; i < node.getData().length; ++i) {
                out.writeByte(node.getData()[i]);
            }
        } else {
            out.writeInt(-1);
        }

        if (node.getTitle() == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.getTitle());
        }

        if (node.name == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.name);
        }

        if (node.getDescription() == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.getDescription());
        }

        if (node.hint == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.hint);
        }

        if (node.startText == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.startText);
        }

        if (node.endText == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.endText);
        }

        // skip the branch that is already being written, to avoid endless recursion
        this.lastNode = node;
        // The int 1 means a branch record follows and -1 means none; readBranch reads the nested
        // record only for values above 0. Only a direct link back to the branch that led here is
        // cut off.
        if (node.getBranch() != null && this.lastBranch != node.getBranch()) {
            out.writeInt(1);
            this.writeBranch(out, node.getBranch());
        } else {
            out.writeInt(-1);
        }
    }

    private Node readNode(DataInputStream in) throws IOException {
        int id = in.readInt();
        int x = in.readInt();
        int y = in.readInt();
        int state = in.readInt();
        int type = in.readInt();
        int phase = in.readInt();
        int reward = in.readInt();
        int goalType = in.readInt();
        int goalTarget = in.readInt();
        int goalCount = in.readInt();
        int timeLimit = in.readInt();
        int timeLeft = in.readInt();
        int priority = in.readInt();
        boolean visible = in.readBoolean();
        boolean active = in.readBoolean();
        boolean completed = in.readBoolean();
        boolean failed = in.readBoolean();
        boolean hidden = in.readBoolean();
        byte[] data = null;
        int dataLength = in.readInt();
        if (dataLength > 0) {
            data = new byte[dataLength];

            for(int i = 0; i < data.length; ++i) {
                data[i] = in.readByte();
            }
        }

        // Only startText and endText turn "" back into null; title, name, description and hint
        // keep the empty string.
        String title = in.readUTF();
        String name = in.readUTF();
        String description = in.readUTF();
        String hint = in.readUTF();
        String startText = in.readUTF();
        String endText = in.readUTF();
        if (startText.equals("")) {
            startText = null;
        }

        if (endText.equals("")) {
            endText = null;
        }

        Branch branch = null;
        if (in.readInt() > 0) {
            branch = this.readBranch(in);
        }

        Node node;
        (node = new Node(type, name, timeLimit, timeLeft, reward, visible, x, y, goalTarget)).setId(id);
        node.setState(state);
        node.setPhase(phase);
        node.setGoal(goalType, goalCount, goalTarget);
        node.startText = startText;
        node.endText = endText;
        node.priority = priority;
        node.setActive(active);
        node.setCompleted(completed);
        node.setData(data);
        node.setTitle(title);
        node.setDescription(description);
        node.setHint(hint);
        node.setBranch(branch);
        node.failed = failed;
        node.hidden = hidden;
        return node;
    }

    /**
     * An empty branch writes only its id. readBranch treats id -1 as the only sign of an empty
     * branch, so an empty branch must report -1 here; with any other id the reader would consume
     * fields that were never written.
     */
    private void writeBranch(DataOutputStream out, Branch branch) throws IOException {
        out.writeInt(branch.getId());
        if (!branch.isEmpty()) {
            if (branch.getTitle() == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(branch.getTitle());
            }

            if (branch.getDescription() == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(branch.getDescription());
            }

            if (branch.getComment() == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(branch.getComment());
            }

            out.writeBoolean(branch.isCompact());
            int i;
            if (branch.getData() != null) {
                out.writeInt(branch.getData().length);

                for(i = 0; i < branch.getData().length; ++i) {
                    out.writeByte(branch.getData()[i]);
                }
            } else {
                out.writeInt(-1);
            }

            out.writeInt(branch.getValue());
            out.writeInt(branch.getOffset());
            out.writeInt(branch.getX());
            out.writeInt(branch.getY());
            out.writeInt(branch.getLayer());
            out.writeInt(branch.getRangeStart());
            out.writeInt(branch.getRangeEnd());
            out.writeInt(branch.getDelay());
            out.writeBoolean(branch.isLocked());
            // skip the node that is already being written, to avoid endless recursion
            this.lastBranch = branch;
            if (branch.getNode() != null && this.lastNode != branch.getNode()) {
                out.writeInt(1);
                this.writeNode(out, branch.getNode());
            } else {
                out.writeInt(-1);
            }
        }

    }

    private Branch readBranch(DataInputStream in) throws IOException {
        int id;
        // -1 is the marker for an empty branch; this is the only id the reader treats as one.
        if ((id = in.readInt()) == -1) {
            return Branch.EMPTY;
        } else {
            String title;
            if ((title = in.readUTF()).equals("")) {
                title = null;
            }

            String description;
            if ((description = in.readUTF()).equals("")) {
                description = null;
            }

            // the stored comment is not restored
            in.readUTF();
            boolean compact = in.readBoolean();
            byte[] data = null;
            int dataLength;
            // -1 or 0 both leave data null.
            if ((dataLength = in.readInt()) > 0) {
                data = new byte[dataLength];

                for(int i = 0; i < dataLength; ++i) {
                    data[i] = in.readByte();
                }
            }

            int value = in.readInt();
            int offset = in.readInt();
            int x = in.readInt();
            int y = in.readInt();
            int layer = in.readInt();
            int rangeStart = in.readInt();
            int rangeEnd = in.readInt();
            int delay = in.readInt();
            boolean locked = in.readBoolean();
            Node node = null;
            if (in.readInt() > 0) {
                node = this.readNode(in);
            }

            Branch branch;
            // A compact branch is built from id, x and y only. Title, data, value and layer are
            // still read so the stream stays aligned, but they are dropped.
            if (compact) {
                branch = new Branch(id, x, y);
            } else {
                branch = new Branch(id, title, data, value, x, y, layer);
            }

            branch.setOffset(offset);
            branch.setRange(rangeStart, rangeEnd);
            branch.setDelay(delay);
            branch.setLocked(locked);
            branch.setNode(node);
            branch.setDescription(description);
            return branch;
        }
    }

    public final SaveData loadPreview(int slot) {
        SaveData data;
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_Preview_" + slot, false);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_Preview_" + slot, false);
            byte[] record = this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            (data = new SaveData()).playTime = in.readLong();
            data.level = in.readInt();
            data.areaName = in.readUTF();
            // The destination name is read only to reach the chapter.
            in.readUTF();
            data.chapter = in.readInt();
            in.close();
            byteStream.close();
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            // A missing preview store or a short record gives null for this slot.
            data = null;
        }

        return data;
    }

    /**
     * Returns null when slot 0 is missing or holds fewer than 16 values.
     */
    public final byte[] loadDefaultBytes() {
        int[] values = this.loadIntSlot(0);
        byte[] bytes = null;
        if (values != null) {
            bytes = new byte[values.length];

            for(int i = 0; i < bytes.length; ++i) {
                // The cast keeps the low 8 bits, which restores each byte saveValue stored as an
                // int.
                bytes[i] = (byte)values[i];
            }
        }

        return bytes;
    }

    /**
     * Reads a text slot written by saveValue. Gives null when the store is missing or the record
     * is not a valid UTF string.
     */
    public final String loadCaption(int slot) {
        String caption;
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_C" + slot, false);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_C" + slot, false);
            byte[] record = this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            caption = in.readUTF();
            in.close();
            byteStream.close();
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            caption = null;
        }

        return caption;
    }

    public final int[] loadIntSlot(int slot) {
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_C" + slot, false);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        int[] values;
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_C" + slot, false);
            byte[] record = this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            int i;
            // Slot 0 must hold at least 16 ints, 64 bytes. A shorter record throws and gives null;
            // any ints beyond 16 are not read.
            if (slot == 0) {
                values = new int[16];

                for(i = 0; i < values.length; ++i) {
                    values[i] = in.readInt();
                }
            } else {
                values = new int[1];
                values[0] = in.readInt();
            }

            in.close();
            byteStream.close();
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            values = null;
        }

        return values;
    }

    /**
     * Replaces the single record in "GF2_C" plus slot. A missing store on delete throws, and that
     * throw is ignored.
     */
    public final void saveValue(int value, byte[] bytes, String text, int slot) {
        try {
            RecordStore.deleteRecordStore("GF2_C" + slot);
        } catch (RecordStoreException e) {
        }

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_C" + slot, true);
        } catch (RecordStoreException e) {
        }

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // slots 3, 4 and 7 hold text, slot 0 a byte list, all others a single int
            if (slot != 4 && slot != 3 && slot != 7 || text == null) {
                if (slot == 0 && bytes != null) {
                    for(int i = 0; i < bytes.length; ++i) {
                        // Each byte is written as a sign-extended int, for example -1 as
                        // 0xFFFFFFFF. The cast back to byte in loadDefaultBytes restores it
                        // exactly.
                        out.writeInt(bytes[i]);
                    }
                } else {
                    out.writeInt(value);
                }
            } else {
                out.writeUTF(text);
            }

            out.close();
            byteStream.close();
            this.recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (IOException e) {
        } catch (RecordStoreException e) {
        }

    }

    /**
     * A slot counts as present when loadIntSlot can read it. Slot 0 needs all 16 ints, and any
     * other slot needs a record of at least 4 bytes, which a UTF record also meets once it reaches
     * that size.
     */
    public final boolean hasSlot(int slot) {
        return this.loadIntSlot(slot) != null;
    }
}
