/*
 * Turns the running game held in GameState and Game statics into one flat DataOutputStream record
 * per save slot and rebuilds a SaveData from it, and keeps the options, a per-slot summary and
 * small per-slot values in their own stores. Saving goes from saveSlot to serializeSlot, which
 * walks missions and messages through writeNode and writeBranch; loading goes from loadSlot to
 * readSlot to decodeSlot, which mirrors them with readNode and readBranch. The recordStore field
 * is shared by every method and set back to null after each close, so closeStore can tidy up after
 * a failure. lastNode and lastBranch stop the mutual recursion between nodes and messages and are
 * cleared before each slot read or write; writeFailed must be cleared before serializeSlot runs.
 */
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
 * "GF2_C" plus the slot number. Every writer leaves its store holding one record, so every
 * reader fetches the record with the highest id. The binary layout has no version tag or
 * field names, so any field added, removed or moved must change the writer and the reader the same
 * way.
 */
public final class SaveManager {

    /**
     * Holds whichever store the current call has open; each method nulls it after closing, so a
     * non-null value in closeStore means a call stopped between open and close.
     */
    private RecordStore recordStore = null;
    /**
     * The message writeBranch is currently writing, or null; writeNode compares a node's sortie
     * against it to avoid writing the same message again inside itself.
     */
    private GameMessage lastBranch;
    /**
     * The mission writeNode is currently writing, or null; writeBranch compares a message's owner
     * against it to avoid writing that mission again inside its own message.
     */
    private Mission lastNode;
    /**
     * Set when serializeSlot fails part way, so saveSlot keeps the previous save.
     */
    private boolean writeFailed;

    /**
     * Slots 0 to 3 are read one by one through loadPreview, so an entry is null when that slot's
     * preview store is missing or cannot be read, and the array length is always four.
     */
    public final SaveData[] loadPreviews() {
        SaveData[] previews = new SaveData[4];

        for(int slot = 0; slot < previews.length; ++slot) {
            previews[slot] = this.loadPreview(slot);
        }

        return previews;
    }

    /**
     * Returns null only when the slot store cannot be opened or read; a record that fails part way
     * through decoding still comes back as a partly filled SaveData from decodeSlot.
     */
    public final SaveData loadSlot(int slot) {
        new SaveData();
        return this.readSlot(slot);
    }

    public final void loadOptions() {
        try {
            // If the options store does not exist, both opens throw RecordStoreException, which is
            // ignored, and the Game option fields keep the values they already had.
            this.recordStore = RecordStore.openRecordStore("GF2_Options", false);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {}

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_Options", false);
            // The newest record sits just below the next id; after saveOptions deletes and
            // recreates the store and adds one record, that record has id 1 and getNextRecordID
            // returns 2, so 2 - 1 fetches it.
            byte[] record = this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1);
            ByteArrayInputStream byteStream = new ByteArrayInputStream(record);
            DataInputStream in = new DataInputStream(byteStream);
            // These six reads must stay in the exact order and types saveOptions writes: three
            // booleans, two ints, one boolean.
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
            // Deleting first means the fresh store below holds only the record added here, which
            // loadOptions then finds at the highest id.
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
            // The record is added only after all six values are written, so a failure while
            // writing leaves the store empty rather than holding a partial record.
            this.recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (IOException e) {
        } catch (RecordStoreException e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads every field in the order serializeSlot writes it; there are no tags, so a single
     * misplaced read shifts everything after it. Arrays whose length is not stored are sized from
     * the current GameState arrays, so those lengths must equal the ones at write time. Any
     * exception ends decoding in the outer catch, which prints a message and still returns data
     * filled up to that point rather than null.
     */
    public final SaveData decodeSlot(byte[] bytes) {
        ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
        DataInputStream in = new DataInputStream(byteStream);
        SaveData data = new SaveData();
        int i;
        int count;
        ItemStack[] items;

        try {
            // The count comes from data.visited while the writer uses MapUtils.getVisited(), so
            // both arrays must have the same length.
            for(i = 0; i < data.visited.length; ++i) {
                data.visited[i] = in.readBoolean();
            }

            data.level = in.readInt();
            data.experience = in.readInt();
            data.playTime = in.readLong();
            data.health = in.readInt();
            data.maxHealth = in.readInt();
            data.stamina = in.readInt();
            data.maxStamina = in.readInt();
            data.credits = in.readInt();
            data.reputation = in.readInt();
            data.chapter = in.readInt();
            // Each readBranch call also restores the mission that owns the message when the writer
            // stored one.
            data.primaryShip = this.readBranch(in);
            data.secondaryShip = this.readBranch(in);
            data.posX = in.readInt();
            data.posY = in.readInt();
            data.direction = in.readInt();
            data.mode = in.readInt();
            data.score = in.readInt();
            data.bonus = in.readInt();
            data.kills = in.readInt();
            data.deaths = in.readInt();

            // Loop bounds come from the live GameState arrays but the values go into the SaveData
            // arrays, which must be at least as long.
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

            for(i = 0; i < GameState.getUnlocked().length; ++i) {
                data.sectorsCleared[i] = in.readBoolean();
            }

            data.mapIndex = in.readInt();

            for(i = 0; i < GameState.getDiscovered().length; ++i) {
                data.sectorsVisited[i] = in.readBoolean();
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
            // The writer puts the length of Defaults.getValues() before its ints, so this array
            // takes whatever length was saved.
            data.upgradeLevels = new int[in.readInt()];

            for(i = 0; i < data.upgradeLevels.length; ++i) {
                data.upgradeLevels[i] = in.readInt();
            }

            // The stored type id indexes AssetCatalog.getShipTable(); an id outside the table
            // throws and ends decoding through the outer catch.
            data.stash = AssetCatalog.getShipTable()[in.readInt()].copy();
            data.stash.setLevel(in.readInt());

            // A count of zero leaves the ship's equipment as copy() returned it. Inside the list a
            // type id of -1 stands for an empty slot and is kept as null, so the positions of the
            // other items do not shift.
            if ((count = in.readInt()) > 0) {
                items = new ItemStack[count];

                for(i = 0; i < count; ++i) {
                    int typeId;
                    if ((typeId = in.readInt()) == -1) {
                        items[i] = null;
                    } else {
                        int level = in.readInt();
                        // For equipment the stored order is type, level, selected flag, then
                        // quantity; the quantity is applied after copyWith, so the copy's own
                        // quantity is replaced.
                        items[i] = AssetCatalog.getItemTable()[typeId].copyWith(1, level);
                        items[i].setSelected(in.readBoolean());
                        items[i].setQuantity(in.readInt());
                    }
                }

                data.stash.setEquipment(items);
            }

            // Cargo entries have no -1 marker and store type, level, quantity, then selected flag,
            // a different order from equipment, so each list must be read in its own order.
            if ((count = in.readInt()) > 0) {
                items = new ItemStack[count];

                for(i = 0; i < count; ++i) {
                    int typeId = in.readInt();
                    int level = in.readInt();
                    int itemCount = in.readInt();
                    boolean marked = in.readBoolean();
                    items[i] = AssetCatalog.getItemTable()[typeId].copyWith(1, level);
                    items[i].setQuantity(itemCount);
                    items[i].setSelected(marked);
                }

                data.stash.setCargo(items);
            }

            // The reader fixes three areas while the writer loops over
            // GameState.getAreas().length, so that array must hold exactly three entries for the
            // layout to line up.
            ItemDef[] areas = new ItemDef[3];

            // the slot after the last area holds the current area
            for(i = 0; i < areas.length + 1; ++i) {
                short areaId;
                ItemDef area;
                // A short of -1 marks an absent area; nothing else is stored for it, so it comes
                // back as null.
                if ((areaId = in.readShort()) == -1) {
                    area = null;
                } else {
                    // The component, target and effect lists below are set onto the object
                    // MapUtils.getZone returns for this id; a count of zero leaves that list as
                    // getZone returned it.
                    area = MapUtils.getZone(areaId);
                    if ((count = in.readInt()) > 0) {
                        items = new ItemStack[count];

                        for(int j = 0; j < count; ++j) {
                            int typeId = in.readInt();
                            int level = in.readInt();
                            int itemCount = in.readInt();
                            boolean marked = in.readBoolean();
                            items[j] = AssetCatalog.getItemTable()[typeId].copyWith(1, level);
                            items[j].setQuantity(itemCount);
                            items[j].setSelected(marked);
                        }

                        area.setComponents(items);
                    }

                    // Targets store only a ship type id and a level each; the rest of each unit
                    // comes from the ship table copy.
                    if ((count = in.readInt()) > 0) {
                        ItemInstance[] units = new ItemInstance[count];

                        for(int j = 0; j < count; ++j) {
                            int typeId = in.readInt();
                            units[j] = AssetCatalog.getShipTable()[typeId].copy();
                            units[j].setLevel(in.readInt());
                        }

                        area.setTargets(units);
                    }

                    // Each effect is a full mission read through readNode, which may in turn read
                    // a nested message.
                    if ((count = in.readInt()) > 0) {
                        Mission[] nodes = new Mission[count];

                        for(int j = 0; j < count; ++j) {
                            nodes[j] = this.readNode(in);
                        }

                        area.setEffects(nodes);
                    }
                }

                // On the fourth pass (i == 3) the area is the one the writer took from
                // GameState.getStation(), so secondaryItem receives the station rather than an
                // entry of equipment.
                if (i == areas.length) {
                    data.secondaryItem = area;
                } else {
                    areas[i] = area;
                }
            }

            data.equipment = areas;
            // The axis count is not stored; it comes from the current joystick, which must have as
            // many axes as when the slot was written.
            int[] joystickValues = new int[GameState.getJoystick().getAxes().length];

            for(i = 0; i < joystickValues.length; ++i) {
                joystickValues[i] = in.readInt();
            }

            // The writer stores the constant 1 twice here; both values are read only to keep the
            // stream aligned.
            in.readInt();
            in.readInt();
            data.joystick = new Joystick();
            data.joystick.setAxes(joystickValues);
            // One entry is rebuilt for each current GameState.items entry using that entry's
            // itemIndex, which is not stored; the counts length comes from the new ItemProgress
            // and must match the writer's counts length.
            ItemProgress[] entries = new ItemProgress[GameState.items.length];

            for(i = 0; i < entries.length; ++i) {
                ItemProgress source = GameState.items[i];
                entries[i] = new ItemProgress(source.itemIndex);
                ItemProgress entry = entries[i];

                for(int j = 0; j < entry.counts.length; ++j) {
                    entry.counts[j] = in.readInt();
                }

                entry.boughtAt = in.readInt();
                entry.active = in.readBoolean();
                entry.spent = in.readInt();
                entry.resets = in.readInt();
                String text;
                // The writer stores a null sourceId as the empty string, so "" becomes null again
                // here.
                if ((text = in.readUTF()).equals("")) {
                    text = null;
                }

                entry.sourceId = text;
            }

            data.itemProgress = entries;
            // The writer stores -1 when the list is null or holds only nulls, and otherwise the
            // count of non-null entries followed by just those entries, so a saved list [a, null,
            // b] comes back as [a, b].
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

                    itemData[i] = new ItemData(id, label, value, itemCount);
                }

                data.itemData = itemData;
            } else {
                data.itemData = null;
            }

            // The selection, cursor and blob are read only when the count is positive; with -1 the
            // names stay null and nothing more is read for this block.
            if ((count = in.readInt()) > 0) {
                String[] names = new String[count];

                for(i = 0; i < count; ++i) {
                    names[i] = in.readUTF();
                }

                data.names = names;
                data.nameSelection = in.readInt();
                data.nameCursor = in.readInt();
                // The blob has its length written before its bytes, so it takes whatever size was
                // saved.
                data.blob = new byte[in.readInt()];

                for(i = 0; i < data.blob.length; ++i) {
                    data.blob[i] = in.readByte();
                }
            } else {
                data.names = null;
            }

            data.extraInt = in.readInt();
            // The flags, counters and state bytes below have no stored lengths and are sized from
            // GameState, so each GameState array must keep its length between saving and loading.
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

            data.missions = new Mission[GameState.missions.length];

            for(i = 0; i < data.missions.length; ++i) {
                // The boolean before each mission says whether one follows; false gives a null
                // entry with nothing else read.
                data.missions[i] = in.readBoolean() ? this.readNode(in) : null;
            }

            // These flags go into SaveData, not into Game, and must stay one for one with the
            // writer's booleans, from hudVisible through trackSectors.
            data.hudVisible = in.readBoolean();
            data.radarVisible = in.readBoolean();
            data.soundEnabled = in.readBoolean();
            data.musicEnabled = in.readBoolean();
            data.vibrationEnabled = in.readBoolean();
            data.helpShown = in.readBoolean();
            data.autoTarget = in.readBoolean();
            data.invertLook = in.readBoolean();
            data.mirrorLook = in.readBoolean();
            data.showNames = in.readBoolean();
            data.showBars = in.readBoolean();
            data.showMarkers = in.readBoolean();
            data.showTrails = in.readBoolean();
            data.shadowsEnabled = in.readBoolean();
            data.lowDetail = in.readBoolean();
            data.fullscreen = in.readBoolean();
            data.smoothing = in.readBoolean();
            data.trackShip = in.readBoolean();
            data.trackEnemies = in.readBoolean();
            data.trackCargo = in.readBoolean();
            data.trackStations = in.readBoolean();
            data.trackMissions = in.readBoolean();
            data.trackWaypoints = in.readBoolean();
            data.trackPlayers = in.readBoolean();
            data.trackSectors = in.readBoolean();
            // Both timestamps are longs, eight bytes each, and must stay after the flags to match
            // the writer.
            data.startTime = in.readLong();
            data.totalTime = in.readLong();

            // these two flags may be missing; a failed read is ignored
            try {
                data.trackNav = in.readBoolean();
                data.trackEvents = in.readBoolean();
            } catch (Exception e) {
            }

            in.close();
            byteStream.close();
        } catch (Exception e) {
            System.err.println("Error in readRecordFromByteArray!");
        }

        return data;
    }

    /**
     * The recursion guards are cleared first so a value left over from an earlier save cannot
     * suppress a link in this read.
     */
    private SaveData readSlot(int slot) {
        this.lastNode = null;
        this.lastBranch = null;

        try {
            this.recordStore = RecordStore.openRecordStore("GF2_" + slot, false);
            this.recordStore.closeRecordStore();
        } catch (RecordStoreException e) {
        }

        SaveData data;
        try {
            this.recordStore = RecordStore.openRecordStore("GF2_" + slot, false);
            // The slot store holds one record that saveSlot replaces in place, so the highest id
            // still points to it; decodeSlot itself catches its own errors, so exceptions reaching
            // the catch below come from the store calls.
            data = this.decodeSlot(this.recordStore.getRecord(this.recordStore.getNextRecordID() - 1));
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            data = null;
            // Closes the store if the failure came after the open, and leaves the field null for
            // the next call.
            this.closeStore();
        }

        return data;
    }

    /**
     * Clears the recursion guards so every save starts with no mission or message marked as
     * already being written.
     */
    public final void saveSlot(int slot) {
        this.lastNode = null;
        this.lastBranch = null;

        try {
            // The store is kept so the old record stays in place until the new one is stored.
            // Its single record is replaced, so it remains the one with the highest id.
            this.recordStore = RecordStore.openRecordStore("GF2_" + slot, true);
        } catch (RecordStoreException e) {
        }

        try {
            // The slot record is written first. The preview is rewritten only after the record
            // is stored; any failure before that jumps to the outer catch and leaves the old
            // save and preview in place.
            this.writeFailed = false;
            // On failure serializeSlot still returns the bytes written so far, so only the flag
            // tells a complete record from a partial one.
            byte[] bytes = this.serializeSlot();
            if (this.writeFailed) {
                throw new IOException();
            }
            // On the first save the store is empty and addRecord gives the record id 1; later
            // saves find one record and overwrite id 1 (next id 2 minus 1), so the id never grows.
            if (this.recordStore.getNumRecords() > 0) {
                this.recordStore.setRecord(this.recordStore.getNextRecordID() - 1, bytes, 0, bytes.length);
            } else {
                this.recordStore.addRecord(bytes, 0, bytes.length);
            }
            this.recordStore.closeRecordStore();
            this.recordStore = null;

            try {
                // The preview store is deleted and recreated so it holds only the record added
                // below, which loadPreview reads at the highest id.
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
                // The order long, int, UTF, UTF, int must match loadPreview, which reads the stage
                // as level, the station name as saveName and discards the target name.
                out.writeLong(GameState.getPlayTime());
                out.writeInt(GameState.getStage());
                out.writeUTF(GameState.getStation().getName());
                // A missing target is stored as the empty string so the preview always has both
                // strings.
                out.writeUTF(GameState.getTarget() == null ? "" : GameState.getTarget().getName());
                out.writeInt(GameState.chapter);
                out.close();
                byteStream.close();
                this.recordStore.addRecord(byteStream.toByteArray(), 0, byteStream.toByteArray().length);
                this.recordStore.closeRecordStore();
                this.recordStore = null;
            } catch (IOException e) {
            } catch (RecordStoreException e) {
            }
        } catch (Exception e) {
        } finally {
            // Runs on every path, so whichever store is still open after any exception, slot or
            // preview, is closed and the field is left null.
            this.closeStore();
        }

    }

    /**
     * Builds the whole slot record in memory. writeFailed is only ever set to true here, never
     * cleared, so a caller must clear it before calling and check it afterwards, as saveSlot does.
     */
    public final byte[] serializeSlot() {
        ByteArrayOutputStream byteStream = null;

        try {
            byteStream = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(byteStream);
            // The visited flags come from MapUtils while decodeSlot sizes its loop from
            // SaveData.visited; the two lengths must agree.
            boolean[] visitedAreas = MapUtils.getVisited();

            int i;
            int j;
            for(i = 0; i < visitedAreas.length; ++i) {
                out.writeBoolean(visitedAreas[i]);
            }

            out.writeInt(GameState.getStage());
            out.writeInt(GameState.getExperience());
            out.writeLong(GameState.getPlayTime());
            out.writeInt(GameState.getHealth());
            out.writeInt(GameState.getMaxHealth());
            out.writeInt(GameState.getStamina());
            out.writeInt(GameState.getMaxStamina());
            out.writeInt(GameState.getMoney());
            out.writeInt(GameState.getReputation());
            out.writeInt(GameState.chapter);
            // Both mission messages go through writeBranch, which may also write the owning
            // mission and set the recursion guards while it runs.
            this.writeBranch(out, GameState.getMainMission());
            this.writeBranch(out, GameState.getSideMission());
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

            for(i = 0; i < GameState.getUnlocked().length; ++i) {
                out.writeBoolean(GameState.getUnlocked()[i]);
            }

            out.writeInt(GameState.mapIndex);

            for(i = 0; i < GameState.getDiscovered().length; ++i) {
                out.writeBoolean(GameState.getDiscovered()[i]);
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
            // The length is written before the values so the reader can size its array without
            // knowing Defaults.
            int[] defaultValues = Defaults.getValues();
            out.writeInt(defaultValues.length);

            ItemStack[] items;
            for(i = 0; i < defaultValues.length; ++i) {
                out.writeInt(defaultValues[i]);
            }

            out.writeInt(GameState.getShip().getTypeId());
            out.writeInt(GameState.getShip().getLevel());
            // A null equipment array is stored as a count of zero, which the reader treats as no
            // equipment to restore.
            if ((items = GameState.getShip().getEquipment()) == null) {
                out.writeInt(0);
            } else {
                out.writeInt(items.length);

                for(i = 0; i < items.length; ++i) {
                    if (items[i] != null) {
                        out.writeInt(items[i].getTypeId());
                        out.writeInt(items[i].getPower());
                        out.writeBoolean(items[i].isSelected());
                        // missiles and other stacks keep their count
                        out.writeInt(items[i].getQuantity());
                    } else {
                        // -1 marks an empty equipment slot; the reader keeps it as null so the
                        // remaining items keep their positions.
                        out.writeInt(-1);
                    }
                }
            }

            // Cargo is stored as a count of zero when null; its entries are written without a null
            // marker.
            if ((items = GameState.getShip().getCargo()) == null) {
                out.writeInt(0);
            } else {
                out.writeInt(items.length);

                for(i = 0; i < items.length; ++i) {
                    out.writeInt(items[i].getTypeId());
                    out.writeInt(items[i].getPower());
                    out.writeInt(items[i].getQuantity());
                    out.writeBoolean(items[i].isSelected());
                }
            }

            ItemDef area;
            // the slot after the last area holds the current area
            for(i = 0; i < GameState.getAreas().length + 1; ++i) {
                if (i == GameState.getAreas().length) {
                    area = GameState.getStation();
                } else {
                    area = GameState.getAreas()[i];
                }

                if (area == null) {
                    // An absent area is stored as the short -1 with nothing after it, which the
                    // reader turns back into null.
                    out.writeShort(-1);
                } else {
                    out.writeShort(area.getId());
                    // Each list of the area is preceded by its length, with zero standing for a
                    // null list.
                    if ((items = area.getComponents()) == null) {
                        out.writeInt(0);
                    } else {
                        out.writeInt(items.length);

                        for(j = 0; j < items.length; ++j) {
                            out.writeInt(items[j].getTypeId());
                            out.writeInt(items[j].getPower());
                            out.writeInt(items[j].getQuantity());
                            out.writeBoolean(items[j].isSelected());
                        }
                    }

                    ItemInstance[] units;
                    if ((units = area.getTargets()) == null) {
                        out.writeInt(0);
                    } else {
                        out.writeInt(units.length);

                        for(j = 0; j < units.length; ++j) {
                            out.writeInt(units[j].getTypeId());
                            out.writeInt(units[j].getLevel());
                        }
                    }

                    Mission[] nodes;
                    if ((nodes = area.getEffects()) == null) {
                        out.writeInt(0);
                    } else {
                        out.writeInt(nodes.length);

                        for(j = 0; j < nodes.length; ++j) {
                            this.writeNode(out, nodes[j]);
                        }
                    }
                }
            }

            int[] joystickValues = GameState.getJoystick().getAxes();

            for(i = 0; i < joystickValues.length; ++i) {
                out.writeInt(joystickValues[i]);
            }

            // Two constant values the reader skips; they only keep the layout the same.
            out.writeInt(1);
            out.writeInt(1);
            ItemProgress[] entries = GameState.items;

            ItemProgress entry;
            for(i = 0; i < entries.length; ++i) {
                entry = entries[i];

                for(j = 0; j < entry.counts.length; ++j) {
                    out.writeInt(entry.counts[j]);
                }

                out.writeInt(entry.boughtAt);
                out.writeBoolean(entry.active);
                out.writeInt(entry.spent);
                out.writeInt(entry.resets);
                // A null sourceId is stored as the empty string because writeUTF needs a string;
                // the reader turns "" back into null.
                if (entry.sourceId == null) {
                    out.writeUTF("");
                } else {
                    out.writeUTF(entry.sourceId);
                }
            }

            ItemData[] itemData;
            if ((itemData = GameState.itemData) == null) {
                // Both a null list and a list holding only nulls are stored as -1, so the reader
                // sees no entries in either case.
                out.writeInt(-1);
            } else {
                // Counts the non-null entries first so the count can be written before them; for
                // [a, null, b] the count is 2 and only a and b follow.
                int present = 0;

                for(i = 0; i < itemData.length; ++i) {
                    if (itemData[i] != null) {
                        ++present;
                    }
                }

                if (present == 0) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(present);

                    for(i = 0; i < itemData.length; ++i) {
                        if (itemData[i] != null) {
                            out.writeInt(itemData[i].id);
                            // Written as id, value, count, label; the reader takes them in the
                            // same order and passes them to the ItemData constructor as (id,
                            // label, level, count).
                            out.writeInt(itemData[i].level);
                            out.writeInt(itemData[i].count);
                            if (itemData[i].name == null) {
                                out.writeUTF("");
                            } else {
                                out.writeUTF(itemData[i].name);
                            }
                        }
                    }
                }
            }

            if (GameState.names == null) {
                // -1 stands for no names; the reader then skips the selection, cursor and blob as
                // well.
                out.writeInt(-1);
            } else {
                out.writeInt(GameState.names.length);

                for(i = 0; i < GameState.names.length; ++i) {
                    out.writeUTF(GameState.names[i]);
                }

                out.writeInt(GameState.nameSelection);
                out.writeInt(GameState.nameCursor);
                // The blob has its length written before its bytes so the reader can size the
                // array.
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

            // States are written with writeByte, one byte each, and read back with readByte.
            for(i = 0; i < GameState.areaStates.length; ++i) {
                out.writeByte(GameState.areaStates[i]);
            }

            for(i = 0; i < GameState.doorStates.length; ++i) {
                out.writeByte(GameState.doorStates[i]);
            }

            Mission[] missions = GameState.missions;

            // Each mission is preceded by a marker, so an empty entry is kept as null. The reader
            // reads exactly this many entries.
            for(i = 0; i < missions.length; ++i) {
                out.writeBoolean(missions[i] != null);
                if (missions[i] != null) this.writeNode(out, missions[i]);
            }

            // These booleans must stay one for one with the reads in decodeSlot, in the same
            // order.
            out.writeBoolean(Game.hudVisible);
            out.writeBoolean(Game.radarVisible);
            out.writeBoolean(Game.soundEnabled);
            out.writeBoolean(Game.musicEnabled);
            out.writeBoolean(Game.vibrationEnabled);
            out.writeBoolean(Game.helpShown);
            out.writeBoolean(Game.autoTarget);
            out.writeBoolean(Game.invertLook);
            out.writeBoolean(Game.mirrorLook);
            out.writeBoolean(Game.showNames);
            out.writeBoolean(Game.showBars);
            out.writeBoolean(Game.showMarkers);
            out.writeBoolean(Game.showTrails);
            out.writeBoolean(Game.shadowsEnabled);
            out.writeBoolean(Game.lowDetail);
            out.writeBoolean(Game.fullscreen);
            out.writeBoolean(Game.smoothing);
            out.writeBoolean(Game.trackShip);
            out.writeBoolean(Game.trackEnemies);
            out.writeBoolean(Game.trackCargo);
            out.writeBoolean(Game.trackStations);
            out.writeBoolean(Game.trackMissions);
            out.writeBoolean(Game.trackWaypoints);
            out.writeBoolean(Game.trackPlayers);
            out.writeBoolean(Game.trackSectors);
            out.writeLong(GameState.startTime);
            out.writeLong(GameState.totalTime);
            // The last two flags are read in their own try in decodeSlot, so a record that ends
            // before them still loads.
            out.writeBoolean(Game.trackNav);
            out.writeBoolean(Game.trackEvents);
            out.close();
            byteStream.close();
        } catch (Exception e) {
            e.printStackTrace();
            this.writeFailed = true;
        }

        // On failure this still returns the bytes written up to the error; only writeFailed shows
        // that they are incomplete.
        return byteStream.toByteArray();
    }

    /**
     * readNode reads these thirteen ints in this order into its locals id, x, y, state, type,
     * phase, reward, goalType, goalTarget, goalCount, timeLimit, timeLeft and priority; only
     * position links a written value to its local, so a new field must go in the same place on
     * both sides.
     */
    private void writeNode(DataOutputStream out, Mission node) throws IOException {
        out.writeInt(node.getSectorId());
        out.writeInt(node.getTitleIndex());
        out.writeInt(node.getCost());
        out.writeInt(node.getStatus());
        out.writeInt(node.getType());
        out.writeInt(node.getCooldown());
        out.writeInt(node.getSubtype());
        out.writeInt(node.getCargoIndex());
        out.writeInt(node.getPrice());
        out.writeInt(node.getQuantity());
        out.writeInt(node.getTargetId());
        out.writeInt(node.getSystemIndex());
        out.writeInt(node.extraCount);
        // readNode reads these five booleans as visible, active, completed, failed and hidden, in
        // this order.
        out.writeBoolean(node.isPermanent());
        out.writeBoolean(node.isActive());
        out.writeBoolean(node.isFinished());
        out.writeBoolean(node.ratingChecked);
        out.writeBoolean(node.locationChecked);
        int i;
        // A null portrait is stored as length -1; readNode keeps the array null for any length not
        // above zero, so an empty portrait also comes back as null.
        if (node.getPortrait() != null) {
            out.writeInt(node.getPortrait().length);

            for(i = 0; i < node.getPortrait().length; ++i) {
                out.writeByte(node.getPortrait()[i]);
            }
        } else {
            out.writeInt(-1);
        }

        // Null strings are stored as "" because writeUTF needs a string. readNode turns "" back
        // into null only for the text, name2 and name3, read there as hint, startText and endText.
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

        if (node.getText() == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.getText());
        }

        if (node.name2 == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.name2);
        }

        if (node.name3 == null) {
            out.writeUTF("");
        } else {
            out.writeUTF(node.name3);
        }

        // skip the branch that is already being written, to avoid endless recursion
        Mission previousNode = this.lastNode;
        this.lastNode = node;
        // Writing mission M whose sortie is message B, owned by M: lastNode becomes M, B differs
        // from lastBranch, so 1 and B are written; inside writeBranch the owner M equals lastNode,
        // so -1 is written and the recursion stops.
        if (node.getSortie() != null && this.lastBranch != node.getSortie()) {
            out.writeInt(1);
            this.writeBranch(out, node.getSortie());
        } else {
            out.writeInt(-1);
        }
        // Restoring the previous node, rather than clearing it, keeps the guard right for an outer
        // writeBranch that is still in progress.
        this.lastNode = previousNode;
    }

    private Mission readNode(DataInputStream in) throws IOException {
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
        // The writer stores -1 for a missing array; any length not above zero leaves data null.
        int dataLength = in.readInt();
        if (dataLength > 0) {
            data = new byte[dataLength];

            for(int i = 0; i < data.length; ++i) {
                data[i] = in.readByte();
            }
        }

        // startText and endText turn "" back into null here, the hint below; title, name and
        // description keep the empty string.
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

        GameMessage branch = null;
        // The writer stores 1 before a nested message and -1 for none; only a positive marker
        // reads a message.
        if (in.readInt() > 0) {
            branch = this.readBranch(in);
        }

        Mission node;
        (node = new Mission(type, name, timeLimit, timeLeft, reward, visible, x, y, goalTarget)).setSectorId(id);
        node.setStatus(state);
        node.setCooldown(phase);
        node.setReward(goalType, goalCount, goalTarget);
        node.name2 = startText;
        node.name3 = endText;
        node.extraCount = priority;
        node.setActive(active);
        node.setCompleted(completed);
        node.setParts(data);
        node.setTitle(title);
        node.setDescription(description);
        // "" is an offer never read (no text, Mission.isVisited): the bar makes its text when shown
        node.setText(hint.equals("") ? null : hint);
        node.setSortie(branch);
        // The writer cuts the link from the message back to this agent; restore it.
        if (branch != null && branch.getOwner() == null) {
            branch.setOwner(node);
        }
        // failed and hidden come from the writer's ratingChecked and locationChecked and go back
        // into the same fields.
        node.ratingChecked = failed;
        node.locationChecked = hidden;
        return node;
    }

    /**
     * The type is always written first. For an empty message nothing more is written, and
     * readBranch treats a type of -1 as GameMessage.EMPTY and reads nothing further, so a message
     * that writes its fields must not have type -1.
     */
    private void writeBranch(DataOutputStream out, GameMessage branch) throws IOException {
        out.writeInt(branch.getType());
        if (!branch.isEmpty()) {
            if (branch.getName() == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(branch.getName());
            }

            if (branch.getDescription() == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(branch.getDescription());
            }

            // The level name is written but readBranch reads this string and discards it.
            if (branch.getLevelName() == null) {
                out.writeUTF("");
            } else {
                out.writeUTF(branch.getLevelName());
            }

            // Read back as the compact flag, which picks the short GameMessage constructor.
            out.writeBoolean(branch.isCached());
            int i;
            if (branch.getData() != null) {
                out.writeInt(branch.getData().length);

                for(i = 0; i < branch.getData().length; ++i) {
                    out.writeByte(branch.getData()[i]);
                }
            } else {
                // A null data array is stored as length -1; readBranch keeps data null for any
                // length not above zero.
                out.writeInt(-1);
            }

            // readBranch reads these eight ints into locals named value, offset, x, y, layer,
            // rangeStart, rangeEnd and delay, in this order; the pairing is by position only.
            out.writeInt(branch.getDataOffset());
            out.writeInt(branch.getSlot());
            out.writeInt(branch.getDataLength());
            out.writeInt(branch.getLevel());
            out.writeInt(branch.getDifficulty());
            out.writeInt(branch.getX());
            out.writeInt(branch.getY());
            out.writeInt(branch.getMode());
            out.writeBoolean(branch.isLocked());
            // skip the node that is already being written, to avoid endless recursion
            GameMessage previousBranch = this.lastBranch;
            this.lastBranch = branch;
            // Writing message B whose owner is M, with M not yet in progress: lastBranch becomes
            // B, 1 and M are written, and inside writeNode M's sortie equals lastBranch, so -1 is
            // written for it.
            if (branch.getOwner() != null && this.lastNode != branch.getOwner()) {
                out.writeInt(1);
                this.writeNode(out, branch.getOwner());
            } else {
                out.writeInt(-1);
            }
            // The previous message is restored so an outer writeNode still in progress keeps its
            // guard.
            this.lastBranch = previousBranch;
        }

    }

    /**
     * Mirrors writeBranch: -1 returns the shared GameMessage.EMPTY without reading more; any other
     * type is followed by the full field list.
     */
    private GameMessage readBranch(DataInputStream in) throws IOException {
        int id;
        if ((id = in.readInt()) == -1) {
            return GameMessage.EMPTY;
        } else {
            String title;
            // Empty strings stand for null values on the writing side and are turned back into
            // null here.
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
            Mission node = null;
            // A positive marker means the owning mission follows; readNode may itself read a
            // message, which is how the pair is rebuilt.
            if (in.readInt() > 0) {
                node = this.readNode(in);
            }

            GameMessage branch;
            // A compact message is built from the id and the third and fourth ints only, so title,
            // data, value and layer are read but not used for it.
            if (compact) {
                branch = new GameMessage(id, x, y);
            } else {
                branch = new GameMessage(id, title, data, value, x, y, layer);
            }

            branch.setSlot(offset);
            branch.setPosition(rangeStart, rangeEnd);
            branch.setMode(delay);
            branch.setLocked(locked);
            branch.setOwner(node);
            // The writer cuts the link from the agent back to this message; restore it.
            if (node != null && node.getSortie() == null) {
                node.setSortie(branch);
            }
            // The description is set after construction, so both constructor paths receive it.
            branch.setDescription(description);
            return branch;
        }
    }

    /**
     * Reads the summary saveSlot writes after the slot record; any failure, including a missing
     * store, gives null.
     */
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
            data.saveName = in.readUTF();
            in.readUTF();
            data.chapter = in.readInt();
            in.close();
            byteStream.close();
            this.recordStore.closeRecordStore();
            this.recordStore = null;
        } catch (Exception e) {
            data = null;
            this.closeStore();
        }

        return data;
    }

    /**
     * Builds the byte list from the sixteen ints of slot 0; the (byte) cast keeps the low eight
     * bits, so a byte saved by saveValue as the int -3 comes back as -3. Returns null when slot 0
     * cannot be read.
     */
    public final byte[] loadDefaultBytes() {
        int[] values = this.loadIntSlot(0);
        byte[] bytes = null;
        if (values != null) {
            bytes = new byte[values.length];

            for(int i = 0; i < bytes.length; ++i) {
                bytes[i] = (byte)values[i];
            }
        }

        return bytes;
    }

    /**
     * Reads one UTF string from the value store of the slot; null when the store is missing or
     * holds no readable string.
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
            this.closeStore();
        }

        return caption;
    }

    /**
     * Slot 0 is read as exactly sixteen ints and every other slot as one. A slot 0 record holding
     * fewer than sixteen ints runs out of data and gives null; ints past the sixteenth are
     * ignored.
     */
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
            this.closeStore();
        }

        return values;
    }

    /**
     * The old store is deleted and recreated so this single record is the one every reader finds
     * at the highest id.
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
                // Each byte is widened to an int, so slot 0 stores four bytes per entry;
                // loadIntSlot later reads exactly sixteen of them.
                if (slot == 0 && bytes != null) {
                    for(int i = 0; i < bytes.length; ++i) {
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
     * True only when loadIntSlot could read its ints: sixteen for slot 0, one for any other slot.
     */
    public final boolean hasSlot(int slot) {
        return this.loadIntSlot(slot) != null;
    }

    /**
     * Closing errors are ignored and the field is nulled in any case, so calling it twice does
     * nothing the second time.
     */
    private void closeStore() {
        if (this.recordStore != null) {
            try {
                this.recordStore.closeRecordStore();
            } catch (RecordStoreException e) {
            }
            this.recordStore = null;
        }
    }
}
