/*
 * Rolls random station loot: ship items, drop lists, mission offers and the reward details of each
 * offer, all drawn from Game.random and the current GameState. rollItems and rollDrops work on
 * their own; generateQuests builds a station's mission list and calls buildReward for every type-0
 * mission, and buildReward calls pickSpecies for a target id. Item and ship definitions come from
 * AssetCatalog tables, and several draws use reject-and-retry loops that repeat until a candidate
 * passes every filter. Results depend on the game stage, the current system's category and the
 * fullVersion and bonusRewards flags.
 */
package ValviFen;

public final class LootGenerator {
	/**
	 * Target ids that pickSpecies always rejects.
	 */
	private final int[] excludedIds = {10, 22, 27, 29, 30, 48, 55, 56, 76, 79, 91, 98};
	/**
	 * Percent chance of accepting a drop, indexed by item kind, so a candidate's kind must be 0 to
	 * 4.
	 */
	private final int[] chanceByType = {5, 20, 2, 5, 100};

	/**
	 * Generates weapons/items.
	 */
	public static ItemInstance[] rollItems(ItemDef station) {
		// Level-15 stations give nothing before stage 16.
		if(station.getLevel() == 15 && GameState.getStage() < 16) {
			return null;
		}

		int security = GameState.getCurrentSystem().getCategory();
		boolean isSpecial = station.getId() == 10 && Game.bonusRewards;

		int numItems;
		// Category-1 systems and bonus station 10 give exactly one item; elsewhere 0 to 5 items
		// are rolled, and 0 returns null.
		if(security != 1 && !isSpecial) {
			numItems = Game.random.nextInt(6);
		} else {
			numItems = 1;
		}

		if(numItems == 0) {
			return null;
		} else {
			ItemInstance[] result = new ItemInstance[numItems];

			for(int i = 0; i < result.length; i++) {
				int itemTypeId = 0;

				boolean doGenerate = false;

				// Rerolls the type until no earlier slot holds it, so the types within one result
				// are distinct.
				while(!doGenerate) {
					if(isSpecial) {
						itemTypeId = 8;
					} else {
						itemTypeId = AssetCatalog.pickType(security);
					}

					/* Random override of the item type. */
					if(!Game.fullVersion && Game.bonusRewards) {
						// Half the time replaces the rolled type with one of five fixed type ids,
						// each equally likely.
						if(Game.random.nextInt(2) == 0) {
							switch(Game.random.nextInt(5)) {
								case 0: {
									itemTypeId = 0;
									break;
								}
								case 1: {
									itemTypeId = 32;
									break;
								}
								case 2: {
									itemTypeId = 2;
									break;
								}
								case 3: {
									itemTypeId = 5;
									break;
								}
								case 4: {
									itemTypeId = 35;
								}
							}
						}
					}

					/* Makes sure no two of the same type exist. */
					doGenerate = true;

					for(int j = 0; j < result.length; j++) {
						if(result[j] != null && result[j].getTypeId() == itemTypeId) {
							doGenerate = false;
							break;
						}
					}
				}

				// Each item is a copy of the catalog entry, leveled to the current system's
				// category and then reset.
				result[i] = AssetCatalog.getShipTable()[itemTypeId].copy();
				result[i].setLevel(GameState.getCurrentSystem().getCategory());

				result[i].reset();
			}

			return result;
		}
	}

	/**
	 * Generates a list of objects to drop.
	 */
	public final int[] rollDrops() {
		ItemStack[] sourceStacks = AssetCatalog.getItemTable();
		int numStacks;

		// Draws 0 to 2 entries; zero returns null. The result holds pairs of item id and count, so
		// its length is twice the entry count.
		if((numStacks = Game.random.nextInt(3)) == 0) {
			return null;
		} else {
			// Non-full versions only accept non-kind-4 items with slot 3 or lower.
			int maxSlot = 7;
			
			if(!Game.fullVersion) {
				maxSlot = 3;
			}
			
			int[] sourceIds = new int[numStacks << 1];
			ItemStack[] stacks = AssetCatalog.getItemTable();
			
			int itemTypeId = 0;

			for(int i = 0; i < sourceIds.length; i += 2) {
				boolean doGenerate = false;
				
				int itemId = 0, kind = 0;
				int tries = 0;

				/* Tries 100 times to find a suitable item. */
				while(tries < 100 && !doGenerate) {
					itemId = Game.random.nextInt(sourceStacks.length);
					kind = stacks[itemId].getKind();

					// A candidate passes only if it has no dataA, wins both the per-kind roll and
					// a roll against its bonus, has positive power, is not id 175 or 164, and is
					// kind 4 or within maxSlot.
					doGenerate = stacks[itemId].getDataA() == null && Game.random.nextInt(100) < chanceByType[kind] && Game.random.nextInt(100) < sourceStacks[itemId].getBonus() && stacks[itemId].getPower() > 0 && itemId != 175 && itemId != 164 && (kind == 4 || stacks[itemId].getSlot() <= maxSlot);
					tries++;
				}

				if(!doGenerate) {
					// After 100 failed tries it falls back to one of ids 154 to 163, treated as
					// kind 4.
					itemId = 154 + Game.random.nextInt(10);
					kind = 4;
				}

				sourceIds[i] = itemId;

				// Kind-4 drops get a count of 1 to 9; every other kind gets 1.
				if(kind == 4) {
					itemTypeId = 1 + Game.random.nextInt(9);
				} else {
					itemTypeId = 1;
				}

				sourceIds[i + 1] = itemTypeId;
			}

			return sourceIds;
		}
	}

	/**
	 * Picks a target id for a mission.
	 */
	private int pickSpecies(ItemInfo[] systems, int param) {
		int alienId = 0;
		boolean found = false;

		while(!found) {
			// Takes param with 20% chance, otherwise a member of the current system with 40%
			// chance, otherwise any id from 0 to 99.
			if(Game.random.nextInt(100) < 20) {
				alienId = param;
			} else if(Game.random.nextInt(100) < 40) {
				alienId = systems[GameState.getCurrentSystem().getId()].getMembers()[Game.random.nextInt(systems[GameState.getCurrentSystem().getId()].getMembers().length)];
			} else {
				alienId = Game.random.nextInt(100);
			}

			if(GameState.getCurrentSystem().getId() == 15) {
				alienId = GameState.getCurrentSystem().getMembers()[Game.random.nextInt(GameState.getCurrentSystem().getMembers().length)];
			}

			found = true;

			for(int i = 0; i < excludedIds.length; i++) {
				if(alienId == excludedIds[i]) {
					found = false;
					break;
				}
			}

			// Uses the first system containing the id, defaulting to index 0 when none does.
			int systemIndex = 0;

			for(int i = 0; i < systems.length; i++) {
				if(systems[i].hasMember(alienId)) {
					systemIndex = i;
					break;
				}
			}

			// Rejects ids whose system is locked, or whose system has no alternates and is not the
			// current one.
			if(!GameState.getUnlocked()[systemIndex]) {
				found = false;
			}

			if(systems[systemIndex].getAlternates() == null && systemIndex != GameState.getCurrentSystem().getId()) {
				found = false;
			}
		}

		return alienId;
	}

	/**
	 * Creates all available quests.
	 */
	public final Mission[] generateQuests(ItemDef station) {
		Mission[] activeMissions = GameState.missions;
		int numMine = 0;
		/* Whether existing missions for this station are kept. */
		boolean mine = GameState.getStage() > 16;

		for(int i = 0; i < activeMissions.length; i++) {
			// Existing missions targeting this station are counted and later reused only past
			// stage 16.
			if(activeMissions[i].getTargetId() == station.getId() && mine) {
				numMine++;
			}
		}

		// The new-mission count is numMine plus 3 or 4, passed through MathUtil.clamp with 5.
		Mission[] result = new Mission[MathUtil.clamp(5, numMine + 3 + Game.random.nextInt(2))];

		/* Adds the existing missions for this station. */
		int index = 0;

		for(int i = 0; i < activeMissions.length; i++) {
			if(activeMissions[i].getTargetId() == station.getId() && mine) {
				result[index++] = activeMissions[i];
			}
		}

		int kind;
		int tier;
		boolean secret;

		int systemIndex;
		boolean availableA = false;

		for(int i = index; i < result.length; i++) {
			ItemDef source = station;
			systemIndex = GameState.getCurrentSystem().getCategory();
			// 20% of new missions use a random index from 0 to 7 instead of the current category.
			if(Game.random.nextInt(100) < 20) {
				systemIndex = Game.random.nextInt(8);
			}
			
			boolean isSet = false;
			kind = -1;

			while(!isSet) {
				kind = Game.random.nextInt(7);

				/* Skips kinds 3 and 4, and kind 6 at security 1. */
				if((systemIndex != 1 || kind != 6) && kind != 4 && kind != 3)
					isSet = true;
			}

			/* Low level players can only do easy missions. */
			if(Game.random.nextInt(100) < 33 || (kind == 5 || kind == 6) && GameState.getStage() < 16) {
				// Parses as a 33% roll OR (kind 5 or 6 before stage 16), so any kind can still
				// become 0.
				kind = 0;
			}

			// A mission is non-secret only when it is not kind 6, has index 0 and wins a 40% roll.
			if(kind != 6 && systemIndex == 0 && Game.random.nextInt(100) >= 60) {
				secret = false;
			} else {
				secret = true;
			}

			Mission mission = new Mission(-1, AssetCatalog.generateName(systemIndex, secret), source.getId(), GameState.getCurrentSystem().getId(), systemIndex, secret, -1, -1, -1);
			mission.setType(kind);
			mission.setParts(FaceTables.randomFaceParts(secret, systemIndex));

			if(mission.getType() == 6) {
				// Kind 6 adds 0 to 2 extra names; the cost is (tier + 1) times 700 to 1999, so
				// tier 2 with a roll of 300 costs 3 × 1000 = 3000.
				tier = Game.random.nextInt(3);
				String[] names = new String[tier];

				for(int k = 0; k < tier; k++) {
					names[k] = AssetCatalog.generateName(mission.getSubtype(), true);
				}

				mission.name2 = null;
				mission.name3 = null;
				mission.extraCount = 0;

				if(names.length > 0 && names[0] != null) {
					mission.name2 = names[0];
					mission.extraCount++;
				}

				if(names.length > 1 && names[1] != null) {
					mission.name3 = names[1];
					mission.extraCount++;
				}

				mission.setCost((tier + 1) * (700 + Game.random.nextInt(1300)));
			} else if(mission.getType() == 2) {
				ItemStack[] sourceStacks = AssetCatalog.getItemTable();
				int itemId;

				// Rerolls items with dataA, zero power or ids 175, 164 or 131; at level-15
				// stations in a non-full version, slot 4 and above is rejected too.
				do {
					itemId = Game.random.nextInt(sourceStacks.length);
				} while((!Game.fullVersion && source.getLevel() == 15 && sourceStacks[itemId].getSlot() >= 4) || itemId == 175 || itemId == 164 || itemId == 131 || sourceStacks[itemId].getDataA() != null || sourceStacks[itemId].getPower() == 0);

				ItemStack rSource = sourceStacks[itemId];
				int value = 5 + Game.random.nextInt(15);

				// Kinds 0, 2 and 3 are rewarded one at a time; other kinds in amounts of 5 to 19.
				if(rSource.getKind() == 3 || rSource.getKind() == 0 || rSource.getKind() == 2) {
					value = 1;
				}

				// The third value is amount × (0.40 to 1.59 × power) truncated; power 100 with a
				// roll of 60 gives amount × 100.
				mission.setReward(itemId, value, value*(int)((40 + Game.random.nextInt(120))/100.0F*AssetCatalog.getItemTable()[itemId].getPower()));
			}

			result[i] = mission;

			// Only the first kind-6 mission in the list keeps kind 6; later ones become kind 1.
			if(result[i].getType() == 6) {
				if(availableA) {
					result[i].setType(1);
				}

				availableA = true;
			} else if(result[i].getType() == 0) {
				result[i].setSortie(buildReward(result[i]));
			}
		}

		Joystick stick = GameState.getJoystick();
		int[] array = new int[]{2, 3, 0, 1};

		// For each tilted direction, checked in order 2, 3, 0, 1, the first open mission not
		// already of kind 7 is replaced by a secret kind-7 mission using that direction as its
		// index.
		for(int i = 0; i < array.length; i++) {
			tier = array[i];

			if(stick.isTiltedToward(tier)) {
				for(int j = 0; j < result.length; j++) {
					if(result[j].isOpen() && result[j].getType() != 7) {
						result[j] = null;

						result[j] = new Mission(-1, AssetCatalog.generateName(tier, true), station.getId(), GameState.getCurrentSystem().getId(), tier, true, -1, -1, -1);
						result[j].setType(7);
						result[j].setParts(FaceTables.randomFaceParts(true, tier));
						break;
					}
				}
			}
		}
		
		return result;
	}

	/**
	 * Generates a mission from the given parameters.
	 */
	public final GameMessage buildReward(Mission source) {
		/* Gets details. */
		new GameDataLoader();

		ItemInfo[] resourceSystems = GameDataLoader.loadSystems();
		int alienId = pickSpecies(resourceSystems, source.getTargetId());

		if(GameState.getCurrentSystem().getId() == 15) {
			// In system 15 the target is one of its first four members, so that system needs at
			// least four.
			alienId = GameState.getCurrentSystem().getMembers()[Game.random.nextInt(4)];
		}

		boolean doGenerate = false;
		int kind = 0;

		while(!doGenerate) {
			// Any kind from 0 to 12 except 8; before stage 16 the kind is instead one of 11, 0, 7,
			// 4 or 12.
			kind = Game.random.nextInt(13);

			if(kind != 8) {
				doGenerate = true;
			}
		}

		if(GameState.getStage() < 16) {
			switch(Game.random.nextInt(5)) {
				case 0: {
					kind = 11;
					break;
				}
				case 1: {
					kind = 0;
					break;
				}
				case 2: {
					kind = 7;
					break;
				}
				case 3: {
					kind = 4;
					break;
				}
				case 4: {
					kind = 12;
					break;
				}
			}
		}

		if(kind == 12) {
			alienId = source.getTargetId();
		}

		// Type-5 missions always become kind 8 aimed at the mission's own target.
		if(source.getType() == 5) {
			alienId = source.getTargetId();
			kind = 8;
		}

		/* Makes sure the target differs from the player's location. */
		if(kind == 11 || kind == 0) {
			// Kinds 11 and 0 reroll the target until it differs from the current station's id.
			while(alienId == GameState.getStation().getId()) {
				alienId = pickSpecies(resourceSystems, source.getTargetId());
			}
		}

		int tier = source.getSubtype();
		String description = source.getTitle();

		int size = 0;
		int tierLevel = 0;

		int level;

		if(GameState.getStage() < 16) {
			level = 1 + Game.random.nextInt(2);
		} else {
			level = 1 + Game.random.nextInt(9);
		}

		// Kind 8 takes an item with index 97 or higher and replaces the level with that item's
		// slot.
		if(kind == 8) {
			/* Picks an item. */
			ItemStack[] stacks = AssetCatalog.getItemTable();
			int itemId;

			do {
				itemId = 97 + Game.random.nextInt(stacks.length - 97);
			} while(stacks[itemId].getPower() == 0 || itemId == 175 || itemId == 164 || itemId == 131);

			tierLevel = itemId;
			size = 5 + Game.random.nextInt(15);

			level = stacks[itemId].getSlot();
		} else {
			if(kind == 3 || kind == 5) {
				int itemId;

				// Size grows with level: level 5 gives 2 + 4 = 6.
				size = 2 + (int)(8.0F*(level/10.0F));

				if(kind == 3) {
					itemId = 116;
				} else {
					itemId = 117;
				}

				tierLevel = itemId;
			} else if(kind == 0) {
				// Level 4 gives 5 + 38 = 43.
				size = 5 + (int)(95.0F*(level/10.0F));
				int itemId = Game.random.nextInt(7);
				tierLevel = itemId;
			} else if(kind == 11) {
				size = 2 + (int)(18.0F*(level/10.0F));
			} else if(kind == 2) {
				size = 2 + (int)(float)Game.random.nextInt(4);
			}
		}

		level = MathUtil.min(10, level);
		/* Gets received pay. */
		float pay = (1500 + (int)(5500.0F*(level/10.0F)))* (1.0F + MapUtils.tileDistance(resourceSystems[GameState.getStation().getLevel()], resourceSystems[MapUtils.getZone(alienId).getLevel()])/1200.0F) + GameState.getCurrentSystem().getCategory()*200;

		/* Adjusts pay for mission type. */
		if(kind == 7) {
			pay *= 0.7F;
		} else if(kind == 9) {
			pay *= 1.2F;
		} else if(kind == 8) {
			pay = pay/2.0F + size* AssetCatalog.getItemTable()[tierLevel].getMaxLevel()*3;
		} else if(kind == 11) {
			// Kind 11 first cuts pay to 60%, then adds size fifths of it: 5000 becomes 3000, and
			// size 10 adds 6000 for 9000.
			pay *= 0.6F;
			pay += size*(pay/5.0F);
		} else if(kind == 5 || kind == 3) {
			pay *= 2.0F;
		}

		/* Rounds payment. */
		int mod = (int)pay%50;

		// Adds the remainder if that lands on a multiple of 50, otherwise subtracts it: 6775 has
		// remainder 25 and becomes 6800, while 6790 drops to 6750.
		if((pay + mod)%50 != 0) {
			mod = -mod;
		}

		pay += mod;
		GameMessage result = new GameMessage(kind, description, source.getPortrait(), tier, (int)pay, alienId, level);
		/* Finds slot price and rounds. */
		int slot = (int)(pay/10.0F + Game.random.nextInt((int)pay/10));
		if(kind == 8) {
			slot = (int)(slot*0.5F);
		} else if(kind == 6) {
			result.setDescription(AssetCatalog.generateName(0, true));
		}

		mod = slot%50;

		if((slot + mod)%50 != 0) {
			mod = -mod;
		}

		slot += mod;
		result.setSlot(slot);

		result.setPosition(tierLevel, size);

		return result;
	}
}
