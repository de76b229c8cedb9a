package ValviFen;

import javax.microedition.lcdui.Image;

public class ShopMenu extends BaseMenu {

    /**
     * Emblem drawn at the bottom right by drawMenu; the constructor loads it, and clearImages
     * leaves it in place.
     */
    private Image logo;
    /**
     * Item icon sheet passed with itemTypes to FaceTables.drawFacePair; showShipItems loads all
     * five sheets only while this field is null, so nulling it in clearImages makes the next
     * showShipItems call load them again.
     */
    public Image items;
    public Image itemTypes;
    /**
     * Overlay drawn on top of the icon in the selected row on pages 0 to 4; it is reloaded
     * together with items.
     */
    private Image itemTypesSel;
    /**
     * Ship sheet used with shipsColor by FaceTables.drawFacePairDirected, which receives the
     * ship's type id and colour.
     */
    public Image ships;
    public Image shipsColor;
    protected String statusText;

    /**
     * True while the selected row on page 1 or 4 is in adjust mode: left and right then change its
     * amounts, and up and down do nothing, so the row under the cursor stays the one the
     * adjustment started on.
     */
    private boolean selecting;
    /**
     * True while the dialog box is shown; drawMenu paints the dialog only then, left and right
     * move its choice, and the next confirmAction call answers it.
     */
    public boolean busy;
    /**
     * Single dialog reused for every message and yes/no prompt; confirmAction reads isActive() to
     * learn which choice was left highlighted.
     */
    private MenuBox dialog;
    /**
     * Indexed by getKind() values 0 to 4; drawRow appends typeCounts[state] to the kind headers on
     * pages 1 and 4.
     */
    private int[] typeCounts; // hold counts of each item type in cargo
    /**
     * Weight shown against cargo capacity in drawWeightBar; showCargo resets it to the ship's
     * cargo weight and each unit step on page 1 or 4 moves it by one.
     */
    private int budget;

    /**
     * The combined list last passed to showCargo; committing a page 1 adjustment splits it back
     * into ship cargo and station components.
     */
    private ItemStack[] cargo;
    /**
     * The ItemProgress whose ingredient rows are on page 4, set by buildRecipeMenu.
     */
    private ItemProgress recipe;

    /**
     * Page 0 cursor row and scroll offset saved when page 3 is opened, restored after a page 3
     * action returns to page 0.
     */
    private int savedRow;
    private int savedCol;

    /**
     * True while the paid-repeat prompt (text 142) waits for an answer.
     */
    private boolean repeating;
    /**
     * True while the ship purchase prompt (text 144) waits for an answer.
     */
    private boolean confirmingLaunch;
    /**
     * Net count of page 4 steps: moveRight adds one and moveLeft removes one when takePendingOut
     * returns a positive or negative value respectively; the paid-repeat prompt only appears when
     * it is above zero.
     */
    private int repeatCount;
    /**
     * Page 1 saves getPending() here and page 4 saves getPendingOut() in savedPrice;
     * cancelSelection writes all three back to the row's stack.
     */
    private int savedUnits;
    private int savedCount;
    private int savedPrice;

    /**
     * Money and budget captured when an adjustment starts, so cancelSelection can drop every
     * credit or charge made by the left and right steps.
     */
    private int savedMoney;
    private int savedBudget;

    /**
     * Marks that the dialog shows the trial-lock text; confirmAction answers it before any other
     * dialog handling and returns.
     */
    private boolean showingWarning = false;

    /**
     * Fills the whole game screen.
     */
    public ShopMenu(String[] tabNames, String menuTitle) {

        this(Game.screenWidth, Game.screenHeight, tabNames, menuTitle);
    }

    private  ShopMenu(int width, int height, String[] tabNames, String menuTitle) {

        super(0, 0, width, height, tabNames, menuTitle);
        selecting = false;
        // The dialog exists before any page is shown, because every confirmAction path may call
        // it.
        dialog = new MenuBox();

        if (logo == null) {
            // The resource path embeds the current system's cost value, so GameState must already
            // have a current system when the menu is built.
            logo = AssetLoader.loadImage("/Resource/interface/logo_" + GameState.getCurrentSystem().getCost() + "_relief.HCi", true);
        }
    }

    /**
     * Drops the item, item type and ship sheets and the cargo list; itemTypesSel, shipsColor and
     * logo stay loaded, and showShipItems reloads the sheets because it tests items.
     */
    public final void clearImages() {
        items = null;
        itemTypes = null;
        ships = null;
        cargo = null;
    }

    /**
     * Builds page 0 from the given ship: a title row, the ship row, then for each slot type
     * holding slots a header followed by one row per slot, installed or empty.
     */
    public final void showShipItems(ItemInstance ship) {
        int slotType;
        // Sheets load on the first call only; if one load throws, the exception is printed and the
        // sheets after it stay null.
        if (items == null) {
            try {
                items = AssetLoader.loadImage("/Resource/interface/items.HCi", true);
                itemTypes = AssetLoader.loadImage("/Resource/interface/item_types.HCi", true);
                itemTypesSel = AssetLoader.loadImage("/Resource/interface/item_types_sel.HCi", true);
                ships = AssetLoader.loadImage("/Resource/interface/ships.HCi", true);
                shipsColor = AssetLoader.loadImage("/Resource/interface/ships_color.HCi", true);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // title and ship rows, plus the ship's slots and slot headers
        MenuRow[] entries = new MenuRow[ship.getEquipment().length + 2 + ship.getSlotTypeCount()];
        // must be 1
        int index = 1;
        // Row 0 is the title (text 77); updateScroll steps the cursor off row 0 when that row is
        // not selectable, and moveUp wraps from row 1 when row 0 cannot be selected.
        entries[0] = new MenuRow(Game.texts.get(77));

        // show ship
        entries[index++] = new MenuRow(ship);
        // Types 0 to 3 are scanned and a type with no slots gets no header; the array size above
        // therefore needs getSlotTypeCount() to equal the number of types with slots and the
        // equipment length to equal the total slot count.
        for(slotType = 0; slotType < 4; ++slotType) {
            if(ship.getSlotCount(slotType) > 0) {
                // Header texts 123, 124, 125 and 127 are also used by showCargo for kinds 0 to 3,
                // and buildItemMenu compares a stack's kind with a slot type, so both use one
                // numbering.
                String header = slotType == 0?Game.texts.get(123):(slotType == 1?Game.texts.get(124):(slotType == 2?Game.texts.get(125):Game.texts.get(127)));
                // The slot type goes in as the row state; drawRow appends the used and total slot
                // counts for states of 0 or more.
                entries[index++] = new MenuRow(header, slotType);
                // show the items in each slot of ship
                ItemStack[] slotItems;
                for(int slot = 0, slotTotal = (slotItems = ship.getSlots(slotType)).length; slot < slotTotal; ++slot) {
                    if(slotItems[slot] != null) {
                        entries[index++] = new MenuRow(slotItems[slot]);
                    } else {
                        // An empty slot row carries only its slot type; drawRow prints text 69 for
                        // it and buildItemMenu uses the type to list cargo candidates.
                        entries[index++] = new MenuRow(slotType);
                    }
                    // Set for installed and empty rows alike; page 3 installs or swaps at this
                    // index.
                    entries[index - 1].slotIndex = slot;
                }
            }
        }

        // entries always holds at least the title and ship rows, so only the last branch runs and
        // counts[0] becomes the row count.
        pages[0] = entries;
        if (pages[0] == null) {
            counts[0] = 0;

        } else if (pages[0].length == 0) {
            pages[0] = null;
            counts[0] = 0;

        } else {
            counts[0] = pages[0].length;
        }
        // visibleCount is set to the full row count, as in every show and build method here,
        // before updateScroll adjusts the view.
        visibleCount = pages[0].length;
        counts[0] = visibleCount;
        updateScroll();
    }

    /**
     * Builds page 2 only when active is non-null; a null argument leaves the previous page 2 rows
     * in place.
     */
    public final void showTechList(ItemProgress[] active) {
        if (active != null) {
            // Counting starts at 1 for the title row (text 131). For example, two active entries
            // and itemData with three non-null entries give 1 + 2 + 3 + 1 header = 7 rows.
            int activeCount = 1;
            for (int i = 0; i < active.length; ++i) {
                if (active[i].active) {
                    ++activeCount;
                }
            }

            // Stays true when itemData is null or all its entries are null, so no passive header
            // (text 132) is added and the array has no spare row.
            boolean skipPassives = true;
            ItemData[] passives;
            if ((passives = GameState.itemData) != null) {
                int rowsBefore = activeCount;
                for (int i = 0; i < passives.length; ++i) {
                    if (passives[i] != null) ++activeCount;
                }
                // a header row is needed once any passive entry is present
                if (activeCount > rowsBefore) {
                    ++activeCount;
                    skipPassives = false;
                }
            }

            MenuRow[] menuItems = new MenuRow[activeCount];
            menuItems[0] = new MenuRow(Game.texts.get(131));
            int activeIndex = 1;
            for (int i = 0; i < active.length; ++i) {
                if (active[i].active) {
                    menuItems[activeIndex++] = new MenuRow(active[i]);
                }
            }

            if (!skipPassives) {
                menuItems[activeIndex++] = new MenuRow(Game.texts.get(132));
                for (int i = 0; i < passives.length; ++i) {
                    if (passives[i] != null) {
                        menuItems[activeIndex++] = new MenuRow(passives[i]);
                    }
                }
            }

            // counts[2] is taken from pages[2] after setPageItems has stored the array.
            super.setPageItems(2, menuItems);
            visibleCount = pages[2].length;
            counts[2] = visibleCount;
            updateScroll();
        }
    }

    /**
     * Builds page 1 from the given stacks, grouping them by kind under headers; null stacks leave
     * page 1, typeCounts and budget unchanged but still replace the cargo field.
     */
    public final void showCargo(ItemStack[] stacks) {
        cargo = stacks;

        int typeHeaderCount;

        if (stacks != null) {
            // init 5 types
            typeCounts = new int[5];
            // count items in stacks
            for(int m = 0; m < stacks.length; ++m) {
                // Each stack must be non-null with a kind from 0 to 4, or this indexing fails.
                typeCounts[stacks[m].getKind()]++;
            }

            // count the number of type used
            typeHeaderCount = 0;

            for(int i = 0; i < typeCounts.length; ++i) {
                if(typeCounts[i] > 0) {
                    typeHeaderCount++;
                }
            }

            ItemInstance[] commanders;
            // Station ship rows add one header plus one row each ahead of the kind groups.
            if((commanders = GameState.getStation().getTargets()) != null) {
                typeHeaderCount = typeHeaderCount + 1 + commanders.length;
            }

            // For example, kinds [1, 1, 4] and two station ships give typeCounts[1] = 2 and
            // typeCounts[4] = 1, so 2 headers + 1 + 2 = 5 extra rows and an array of 8.
            MenuRow[] menuList = new MenuRow[stacks.length + typeHeaderCount];
            // From here the counter is reused as the write position.
            typeHeaderCount = 0;
            if(commanders != null) {

                // State -1 keeps drawRow from appending a kind count, since it only does so for
                // states of 0 or more.
                menuList[typeHeaderCount++] = new MenuRow(Game.texts.get(68), -1);

                for(int i = 0; i < commanders.length; ++i) {
                    menuList[typeHeaderCount++] = new MenuRow(commanders[i]);
                }
            }

            for(int i = 0; i < 5; ++i) {
                if(typeCounts[i] > 0) {
                    // Kind 4 gets text 128; within a group, stacks keep their order in the input
                    // array.
                    String header = i == 0? Game.texts.get(123):(i == 1? Game.texts.get(124):(i == 2? Game.texts.get(125):(i == 3? Game.texts.get(127): Game.texts.get(128))));
                    menuList[typeHeaderCount++] = new MenuRow(header, i);

                    for(int j = 0; j < stacks.length; ++j) {
                        if(stacks[j].getKind() == i) {
                            menuList[typeHeaderCount++] = new MenuRow(stacks[j]);
                        }
                    }
                }
            }

            super.setPageItems(1, menuList);
            // Any rebuild resets budget to the ship's actual cargo weight, dropping steps made
            // before it.
            budget = GameState.getShip().getCargoWeight();
            visibleCount = pages[1].length;
            counts[1] = visibleCount;
            updateScroll();
        }
    }

    // list 3 item
    private void buildItemMenu(MenuRow selectedItem) {
        // Builds page 3 for a row chosen on page 0: title, a copy of the chosen row, for an
        // installed item a text row and two action rows, then a list header and the candidates
        // (station ships for the ship row, cargo stacks of the slot's kind otherwise).
        pages[3] = null;
        counts[3] = 0;

        boolean isShipEntry = selectedItem.isShip();
        int slot = selectedItem.slotType;
        if (!isShipEntry && !selectedItem.isEmptySlot()) {
            // An installed item's own kind replaces the row's slotType, so the candidates match
            // the item.
            slot = selectedItem.stack.getKind();
        }

        int itemCount = 0;
        ItemStack[] cargoStacks;
        if (isShipEntry) {
            ItemInstance[] commanders;
            if ((commanders = GameState.getStation().getTargets()) != null) {
                itemCount = commanders.length;
            }
        } else if ((cargoStacks = GameState.getShip().getCargo()) != null) {
            for (int i = 0; i < cargoStacks.length; ++i) {
                if (cargoStacks[i].getKind() == slot) {
                    ++itemCount;
                }
            }
        }

        // Sizing check: an installed item with 3 candidates gives 3 + 2 + 1 + 1 + 2 = 9, matching
        // 2 + 3 + 1 + 3 written rows; an empty slot with none gives 0 + 2 + 2 + 0 + 0 = 4,
        // matching title, copy, header and the text 141 row.
        int incommension = !isShipEntry && !selectedItem.isEmptySlot() ? 2 : 0;
        MenuRow[] items = new MenuRow[itemCount + (2 + (itemCount == 0 ? 2 : 1) + (incommension == 0 ? 0 : 1)) + incommension];
        int sub = 0;
        items[sub++] = new MenuRow(Game.texts.get(135));
        items[sub++] = new MenuRow(selectedItem);

        if (!isShipEntry && !selectedItem.isEmptySlot()) {
            items[sub++] = new MenuRow(Game.texts.get(136));
            // Action rows carry indices 0 and 1; confirmAction tells them apart with isUnequip and
            // isSell.
            items[sub++] = new MenuRow(Game.texts.get(137), true, 0);
            items[sub++] = new MenuRow(Game.texts.get(138), true, 1);
        }

        // The ship row lists station ships under text 140; slot rows list cargo under text 139.
        items[sub++] = new MenuRow(isShipEntry ? Game.texts.get(140) : Game.texts.get(139));
        if (itemCount > 0) {
            int i;
            if (isShipEntry) {
                ItemInstance[] commanders = GameState.getStation().getTargets();
                for (i = 0; i < commanders.length; ++i) {
                    items[sub++] = new MenuRow(commanders[i]);
                }
            } else {
                cargoStacks = GameState.getShip().getCargo();
                for (i = 0; i < cargoStacks.length; ++i) {
                    if (cargoStacks[i].getKind() == slot) {
                        items[sub++] = new MenuRow(cargoStacks[i]);
                    }
                }
            }
        } else {
            // This is the last row, so the position is not advanced.
            items[sub] = new MenuRow(Game.texts.get(141), false, -1);
        }

        super.setPageItems(3, items);
        visibleCount = pages[3].length;
        counts[3] = visibleCount;
        updateScroll();
    }

    // List 4 recipe
    private void buildRecipeMenu(ItemProgress selectedRecipe) {
        // Builds page 4 with one row per id from getIds(), so the array length equals the id
        // count.
        recipe = selectedRecipe;
        pages[4] = null;
        counts[4] = 0;

        ItemStack[] cargoStacks = GameState.getShip().getCargo();
        ItemStack[] blueprints = AssetCatalog.getItemTable();
        int[] recipeItems = selectedRecipe.getIds();
        MenuRow[] items = new MenuRow[recipeItems.length];
        int cursor = 0;

        for(int i = 0; i < recipeItems.length; ++i) {
            boolean matched = false;
            if (cargoStacks != null) {
                for (int j = 0; j < cargoStacks.length; ++j) {
                    // Only the first cargo stack with a matching type id becomes the row.
                    if (cargoStacks[j].getTypeId() == recipeItems[i]) {
                        items[cursor++] = new MenuRow(cargoStacks[j]);
                        // pendingOut is zeroed on whichever stack backs the row so each page 4
                        // visit starts with nothing pending.
                        cargoStacks[j].setPendingOut(0);
                        matched = true;
                        break;
                    }
                }
            }
            // if not available show default product
            if (!matched) {
                // Without a matching cargo stack, the item table entry at that id stands in, so
                // every id must be a valid index into getItemTable().
                items[cursor++] = new MenuRow(blueprints[recipeItems[i]]);
                blueprints[recipeItems[i]].setPendingOut(0);
            }
        }

        super.setPageItems(4, items);
        visibleCount = pages[4].length;
        counts[4] = visibleCount;
        updateScroll();
    }

    /**
     * True while any input mode other than plain browsing is active.
     */
    public final boolean isBusy() {
        return (selecting || busy);
    }

    public final boolean isSelecting() {
        return selecting;
    }

    /**
     * Restores the values saved when the current selection started.
     */
    public final void cancelSelection() {
        // The row at page and selected is the one the adjustment started on, since moveUp and
        // moveDown return while selecting.
        if(selecting) {

            ItemStack stack = ((MenuRow) pages[page][selected]).stack;
            stack.setPending(savedUnits);
            stack.setQuantity(savedCount);
            stack.setPendingOut(savedPrice);

            // Restoring the saved totals drops every money change and weight step made during the
            // adjustment.
            GameState.setMoney(savedMoney);

            budget = savedBudget;
        }

        // Zeroed so a later cancel does not reuse values from this one.
        savedUnits = 0;
        savedCount = 0;
        savedPrice = 0;
        selecting = false;
    }

    /**
     * While adjusting, takes one unit back from the selected row; otherwise switches to the
     * previous tab on pages 0 to 2, or moves the dialog choice when busy.
     */
    public final void moveLeft() {
        ItemStack stack = null;
        int units = 0;
        if (selecting && !busy) {
            if (page == 1) {
                // The returned units are added to money; a positive return also lowers budget by
                // one.
                units = ((MenuRow) pages[page][selected]).stack.takePending(false);
                if (units > 0) {
                    --budget;
                }

                GameState.addMoney(units);
            } else if (page == 4) {
                stack = ((MenuRow) pages[page][selected]).stack;
                // A positive return lowers budget by one and a negative one lowers repeatCount by
                // one.
                units = stack.takePendingOut(true);
                if (units > 0) {
                    --budget;
                } else if (units != 0) {
                    --repeatCount;
                }

                // Every cargo stack with the row's type id gets the row's quantity and pendingOut,
                // so all cargo copies of that type show the same values.
                ItemStack[] cargo = GameState.getShip().getCargo();
                if (cargo != null) {
                    for (int i = 0; i < cargo.length; ++i) {
                        if (cargo[i].getTypeId() == stack.getTypeId()) {
                            cargo[i].setQuantity(stack.getQuantity());
                            cargo[i].setPendingOut(stack.getPendingOut());
                        }
                    }
                }
            }

            updateScroll();
        } else {
            // Pages 3 and 4 have no tabs, so leftward tab movement applies only to pages 0 to 2.
            if (!busy && page < 3) {
                super.moveLeft();
                return;
            }

            if (busy) {
                dialog.activate();
            }

            return;
        }
    }

    /**
     * Mirror of moveLeft: adds one unit to the selected row while adjusting, otherwise moves to
     * the next tab from pages 0 and 1, or moves the dialog choice when busy.
     */
    public final void moveRight() {
        if (selecting && !busy) {
            ItemStack stack = null;
            int units = 0;
            if (page == 1) {
                // A negative return raises budget by one; the units, whatever their sign, are
                // added to money.
                units = ((MenuRow) pages[page][selected]).stack.takePending(true);
                if (units < 0) {
                    ++budget;
                }

                GameState.addMoney(units);
            } else if (page == 4) {
                stack = ((MenuRow) pages[page][selected]).stack;
                // pendingOut cannot go past the level recipe.levelOf reports for this type id; for
                // example, at level 3 with pendingOut already 3 the step is skipped, though the
                // cargo copies are still resynced.
                if (stack.getPendingOut() < recipe.levelOf(stack.getTypeId())) {
                    units = stack.takePendingOut(false);
                    if (units < 0) {
                        ++budget;
                    } else if (units != 0) {
                        ++repeatCount;
                    }
                }

                ItemStack[] cargo = GameState.getShip().getCargo();
                if (cargo != null) {
                    for (int i = 0; i < cargo.length; ++i) {
                        if (cargo[i].getTypeId() == stack.getTypeId()) {
                            cargo[i].setQuantity(stack.getQuantity());
                            cargo[i].setPendingOut(stack.getPendingOut());
                        }
                    }
                }
            }

            updateScroll();
        } else {
            // Page 2 is the last tab and pages 3 and 4 have no tabs, so only pages 0 and 1 pass
            // the step on.
            if (!busy) {
                if (page < 2) {
                    super.moveRight();
                }

                return;
            }

            dialog.deactivate();
        }
    }

    /**
     * Ten single steps, each still checked for busy, so a dialog raised midway stops the remaining
     * steps.
     */
    public final void fastLeft() {
        if (selecting) {
            for (int i = 0; i < 10; ++i) {
                moveLeft();
            }
        }
    }

    public final void fastRight() {
        if (selecting) {
            for (int i = 0; i < 10; ++i) {
                moveRight();
            }
        }
    }

    /**
     * Moves the cursor up to the nearest selectable row, wrapping to the last row from the top;
     * ignored while adjusting or while a dialog is up.
     */
    public final void moveUp() {
        if (!selecting && !busy) {
            boolean foundNonHeaderAbove = false;
            int nextIndex = selected;
            // nextIndex ends one below the nearest selectable row above; for example, from row 5
            // with rows 4 and 3 unselectable and row 2 selectable it ends at 3.
            for (int row = selected; row > 0; --row) {
                if (((MenuRow) pages[page][row - 1]).selectable) {
                    foundNonHeaderAbove = true;
                    break;
                }
                --nextIndex;
            }

            // Row 0, or row 1 under an unselectable row 0, counts as the top, so the cursor jumps
            // to the last row.
            if (selected == 0 || selected == 1 && !((MenuRow) pages[page][0]).selectable) {
                nextIndex = counts[page] - 1;
                selected = counts[page] - 1;
                // When visibleCount equals the row count, as the show methods set it, this gives
                // -1, which drawRows turns into 0.
                scroll = counts[page] - visibleCount - 1;
            }

            // The base class moves one row at a time; the recursion below repeats until the cursor
            // rests on a selectable row.
            if (foundNonHeaderAbove) {
                super.moveUp();
            }

            // Skip header rows while moving upward.
            if (nextIndex > 0 && !((MenuRow) pages[page][selected]).selectable) {
                // Each nested call moves one more row; the nextIndex > 0 test keeps it from
                // stepping above row 0.
                moveUp();
            }

            updateScroll();
        } else {
            return;
        }
    }

    /**
     * Moves the cursor down to the nearest selectable row, wrapping to the top from the end;
     * ignored while adjusting or while a dialog is up.
     */
    public final void moveDown() {
        if (selecting || busy) {
            return;
        }

        boolean foundNonHeaderBelow = false;
        int nextIndex = selected;
        for (int i = selected; i < counts[page] - 1; ++i) {
            if (((MenuRow) pages[page][i + 1]).selectable) {
                foundNonHeaderBelow = true;
                break;
            }
            ++nextIndex;
        }

        // Besides the last row, being third from the end with two unselectable rows below also
        // wraps; for example, page 3 for an empty slot with no candidates ends with the list
        // header and the text 141 row after the chosen row.
        if (selected == counts[page] - 1
                || selected == counts[page] - 3
                && !((MenuRow) pages[page][selected + 1]).selectable
                && !((MenuRow) pages[page][selected + 2]).selectable) {
            // After a wrap to row 0 the recursion below, or updateScroll, steps past an
            // unselectable title row.
            nextIndex = 0;
            selected = 0;
            scroll = 0;
        }

        if (foundNonHeaderBelow) {
            super.moveDown();
        }

        // Skip header rows while moving downward.
        if (nextIndex < counts[page] - 1 && !((MenuRow) pages[page][selected]).selectable) {
            moveDown();
        }

        updateScroll();
    }

    /**
     * Handles the confirm key for every page and dialog; it always returns 0, and its effects are
     * the page, selection, dialog and GameState changes it makes.
     */
    public final int confirmAction() {
        if (busy) {
            // A trial-lock warning is answered here alone: if the dialog choice is active
            // GameScreen.introPending is set, and the warning flag is cleared either way.
            if (showingWarning) {
                if (dialog.isActive()) {
                    GameScreen.introPending = true;
                    showingWarning = false;
                }
                busy = false;
                return 0;
            } else {
                busy = false;
                // Plain page 1 messages, including the hint shown when an adjustment starts, close
                // here without touching selecting, so that adjustment carries on.
                if (page == 1 && !confirmingLaunch) {
                    return 0;
                }

                if (selecting) {
                    // For page 4 prompts raised while adjusting (texts 91 and 142), an inactive
                    // choice ends the adjustment.
                    selecting = dialog.isActive();
                }

                // With no repeat prompt pending, only the ship purchase prompt has work to do;
                // every other message simply closes.
                if (!repeating) {
                    if (confirmingLaunch) {
                        confirmingLaunch = false;
                        busy = false;
                        if (dialog.isActive()) {
                            MenuRow chosen;
                            // Money changes by the current ship's price minus the chosen ship's
                            // price; for example, trading a 2000 ship for a 5000 one costs 3000.
                            GameState.addMoney(GameState.getShip().getPrice() - (chosen = (MenuRow) pages[page][selected]).ship.getPrice());
                            ItemInstance oldShip;
                            ItemStack[] oldEquipment = (oldShip = GameState.getShip()).getEquipment();
                            ItemStack[] oldCargo = oldShip.getCargo();

                            // The new ship is a copy from the ship table with the chosen colour,
                            // reset, carrying the old cargo, and each installed item of the old
                            // ship is added to its cargo.
                            GameState.setShip(AssetCatalog.getShipTable()[chosen.ship.getTypeId()].copy());
                            GameState.getShip().setColor(chosen.ship.getColor());
                            GameState.getShip().reset();
                            GameState.getShip().setCargo(oldCargo);
                            if (oldEquipment != null) {
                                for (int i = 0; i < oldEquipment.length; ++i) {
                                    if (oldEquipment[i] != null) {
                                        GameState.getShip().addCargo(oldEquipment[i]);
                                    }
                                }
                            }

                            // The first station ship of the bought type is replaced with a fresh
                            // table copy of the old ship's type in the old colour.
                            ItemInstance[] stationShips = GameState.getStation().getTargets();

                            for (int i = 0; i < stationShips.length; ++i) {
                                if (stationShips[i].getTypeId() == chosen.ship.getTypeId()) {
                                    stationShips[i] = AssetCatalog.getShipTable()[oldShip.getTypeId()].copy();
                                    stationShips[i].setColor(oldShip.getColor());
                                    break;
                                }
                            }

                            // All pages built from the ship are rebuilt before the message (text
                            // 143 with the ship name) is shown, and the game stage then gets the
                            // new model.
                            showShipItems(GameState.getShip());
                            showCargo(ItemStack.mergeStacks(GameState.getShip().getCargo(), GameState.getStation().getComponents()));
                            showPage(0);
                            String launchText = new String(Game.texts.get(143));
                            launchText = GameState.replace(launchText, Game.texts.get(532 + chosen.ship.getTypeId()), "#N");
                            dialog.show(launchText);
                            busy = true;
                            ((GameScreen) Game.screens[1]).getGameStage().swapShipModel(GameState.getShip().getTypeId(), GameState.getShip().getColor());
                        }
                    }
                    return 0;
                } else {
                    // Repeat prompt answer: an active choice charges ten per pending unit and
                    // steps the row back; an inactive one clears repeatCount and goes on to commit
                    // the purchase below.
                    repeating = false;
                    if (dialog.isActive()) {
                        // For example, pendingOut 3 removes 30 from money; it is read before the
                        // steps below lower it.
                        GameState.addMoney(-(((MenuRow) pages[page][selected]).stack.getPendingOut() * 10));
                        // moveLeft only acts while selecting and not busy, and busy was cleared
                        // above, so selecting is set for the loop and cleared after it.
                        selecting = true;

                        // moveLeft lowers repeatCount, so the count is taken first
                        int steps = repeatCount;
                        for (int i = 0; i < steps; ++i) {
                            moveLeft();
                        }

                        selecting = false;
                        return 0;
                    }

                    // selecting is set again so the code below, with page 4 and repeatCount 0,
                    // skips the prompt and takes the commit branch.
                    repeatCount = 0;
                    selecting = true;
                }
            }
        }

        if (pages[page] != null && pages[page][selected] != null) {
            MenuRow entry = (MenuRow) pages[page][selected];
            String text;
            // Raised when committing page 4 steps on an ItemProgress that is not untouched and
            // whose boughtAt differs from this station's id; the cost shown is pendingOut times
            // ten.
            if (page == 4 && selecting && repeatCount > 0 && !busy && !recipe.isUntouched() && recipe.boughtAt != GameState.getStation().getId()) {
                text = GameState.replace(new String(Game.texts.get(142)), recipe.sourceId, "#S");
                text = GameState.replace(text, MenuPainter.formatNumber(entry.stack.getPendingOut() * 10), "#C");
                dialog.show(text, true);
                busy = true;
                repeating = true;
                return 0;
            }

            if (page == 0) {
                // Saved so the page 0 cursor can be put back after a page 3 action.
                savedRow = selected;
                savedCol = scroll;
                buildItemMenu(entry);
                showPage(3);
                // The empty-slot hint (text 301) shows once per run through
                // Game.emptySlotHintShown.
                if (!Game.emptySlotHintShown && entry.isEmptySlot()) {
                    dialog.show(Game.texts.get(301));
                    Game.emptySlotHintShown = true;
                    busy = true;
                }
            } else if (page == 1) {
                // Ship rows follow the purchase path: trial lock, affordability, lock count, then
                // the yes/no prompt answered in the busy branch above.
                if (entry.isShip()) { // if choose ship
                    // lock warning
                    if (!Game.fullVersion && entry.ship.getSlotCount(3) > 4) {
                        text = StringTable.getString(36);
                        text = text + "\n\n" + StringTable.getString(38);
                        dialog.show(text, true);
                        busy = true;
                        showingWarning = true;
                        return 0;
                    }

                    // Money plus the current ship's price must cover the price; for example, price
                    // 5000 with money 1000 and a 2000 ship falls 2000 short, which fills #C.
                    if (entry.ship.getPrice() > GameState.getMoney() + GameState.getShip().getPrice()) {
                        text = Game.texts.get(83);
                        text = GameState.replace(text, MenuPainter.formatNumber(entry.getPrice() - GameState.getMoney() - GameState.getShip().getPrice()), "#C");
                        dialog.show(text);
                        busy = true;
                    } else if (GameState.lockCount > 0) {
                        text = Game.texts.get(161);
                        dialog.show(text);
                        busy = true;
                    } else {
                        confirmingLaunch = true;
                        text = Game.texts.get(144);
                        dialog.show(text, true);
                        busy = true;
                    }

                    return 0;
                }

                // A stack reporting isSelected cannot be adjusted and gets text 160.
                if (entry.stack.isSelected()) {
                    text = Game.texts.get(160);
                    dialog.show(text);
                    busy = true;
                } else if (entry.stack.getQuantity() == 0 && GameState.getMoney() < entry.stack.getPower()) { // check if enough money to buy
                    text = Game.texts.get(83);
                    text = GameState.replace(text, MenuPainter.formatNumber(entry.stack.getPower() - GameState.getMoney()), "#C");
                    dialog.show(text);
                    busy = true;

                } else {

                    // Slot 4 and up, and functions 6, 7, 13, 14 and 15, are locked outside the
                    // full version, the same set drawRow marks with the lock icon.
                    if (!Game.fullVersion &&
                            (entry.stack.getSlot() >= 4 || entry.stack.getFunction() == 13 || entry.stack.getFunction() == 14
                                    || entry.stack.getFunction() == 7 || entry.stack.getFunction() == 6 || entry.stack.getFunction() == 15)) {

                        text = StringTable.getString(35);
                        text += "\n\n" + StringTable.getString(38);
                        dialog.show(text, true);
                        busy = true;
                        showingWarning = true;
                        return 0;
                    }

                    // Each confirm on an allowed row toggles adjust mode: the first press starts
                    // it, the next commits it.
                    selecting = !selecting;
                    if (!selecting) {
                        // The equip hint (text 303) shows once, only for item rows whose kind is
                        // not 4.
                        if (entry.isItem() && entry.stack.getKind() != 4 && !Game.equipHintShown) {
                            dialog.show(Game.texts.get(303));
                            Game.equipHintShown = true;
                            busy = true;
                        }
                        
                        // Item ids 132 to 153 map to unlocked indices 0 to 21.
                        if (entry.getItemId() >= 132 && entry.getItemId() < 154)
                            GameState.getUnlocked()[entry.getItemId()-132] = true;

                        // stack the bought quantity onto a matching installed item
                        ItemStack[] weapons;
                        // Only kind 1 items with units are stacked onto the first weapon slot
                        // holding the same type id; for example, 5 bought plus 10 installed
                        // installs a stack of 15 there.
                        if (entry.isItem() && entry.stack.getKind() == 1 && entry.stack.getQuantity() > 0 && (weapons =
                                GameState.getShip().getSlots(1)) != null) {

                            for (int slot = 0; slot < weapons.length; ++slot) {
                                ItemStack installed;
                                if ((installed = weapons[slot]) != null && installed.getTypeId() == entry.stack.getTypeId()) {
                                    ItemStack merged = entry.stack.copyWithQuantity(entry.stack.getQuantity() +
                                            installed.getQuantity());
                                    
                                    // the merged quantity no longer stays in the list
                                    if (cargo != null) {
                                        // Zeroing these list entries keeps the merged units out of
                                        // the cargo and components split below.
                                        for (int i = 0; i < cargo.length; ++i) {
                                            if (cargo[i].getTypeId() == merged.getTypeId()) {
                                                cargo[i].setQuantity(0);
                                            }
                                        }
                                    }

                                    GameState.getShip().install(merged, slot);
                                    // The merged units are taken out of ship cargo after
                                    // installing, and page 0 is rebuilt to show the new stack.
                                    GameState.getShip().removeCargo(merged.getTypeId(), merged.getQuantity());
                                    showShipItems(GameState.getShip());
                                    text = new String(Game.texts.get(87));
                                    text = GameState.replace(text, Game.texts.get(569 + merged.getTypeId()), "#N");
                                    dialog.show(text);
                                    busy = true;
                                    break;
                                }
                            }
                        }

                        // The page 1 list is split by collectPending: the true half becomes ship
                        // cargo and the false half station components, and page 1 is rebuilt from
                        // both.
                        GameState.getShip().setCargo(ItemStack.collectPending(cargo, true));
                        GameState.getStation().setComponents(ItemStack.collectPending(cargo, false));
                        showCargo(ItemStack.mergeStacks(GameState.getShip().getCargo(), GameState.getStation().getComponents()));
                        updateScroll();
                    } else {
                        // The adjust hint (text 302) shows once; its dialog does not cancel the
                        // adjustment that starts here.
                        if (!Game.selectHintShown) {
                            dialog.show(Game.texts.get(302));
                            Game.selectHintShown = true;
                            busy = true;
                        }

                        // Saved for cancelSelection, which restores the pending count, quantity,
                        // money and budget.
                        savedUnits = entry.stack.getPending();
                        savedCount = entry.stack.getQuantity();
                        savedMoney = GameState.getMoney();
                        savedBudget = budget;
                    }
                }
            } else if (page == 2 && entry.isProgress()) {
                // Only ItemProgress rows open page 4; header and itemData rows on page 2 do
                // nothing.
                buildRecipeMenu(entry.progress);
                showPage(4);
            } else {
                ItemStack target;
                if (page == 3) {
                    // Rows 0 to 2 of page 3 (title, chosen row, and the next text or header row)
                    // take no action.
                    if (selected > 2) {
                        // Row 1 holds the page 0 row, so target is the installed stack, and there
                        // is none for an empty slot or the ship row.
                        if ((target = ((MenuRow) pages[page][1]).stack) != null && target.isSelected()) {
                            text = Game.texts.get(160);
                            dialog.show(text);
                            busy = true;
                            return 0;
                        }

                        // An installed item with function 20 cannot be changed while
                        // GameState.lockCount is above zero.
                        if (target != null && target.getFunction() == 20 && GameState.lockCount > 0) {
                            text = Game.texts.get(160);

                            dialog.show(text);
                            busy = true;
                            return 0;
                        }

                        // Station ship rows listed for the ship row use the same purchase path as
                        // page 1.
                        if (entry.isShip()) {
                            // The same trial lock as for a ship chosen on page 1.
                            if (!Game.fullVersion && entry.ship.getSlotCount(3) > 4) {
                                dialog.show(StringTable.getString(36) + "\n\n" + StringTable.getString(38), true);
                                busy = true;
                                showingWarning = true;
                                return 0;
                            }
                            if (entry.ship.getPrice() > GameState.getMoney() + GameState.getShip().getPrice()) {
                                text = Game.texts.get(83);
                                text = GameState.replace(text, MenuPainter.formatNumber(entry.getPrice() - GameState.getMoney() - GameState.getShip().getPrice()), "#C");
                                dialog.show(text);
                                busy = true;
                            } else if (GameState.lockCount > 0) {
                                text = Game.texts.get(161);
                                dialog.show(text);
                                busy = true;
                            } else {
                                confirmingLaunch = true;
                                text = Game.texts.get(144);
                                dialog.show(text, true);
                                busy = true;
                            }

                            return 0;
                        }

                        if (entry.isAction()) {
                            // Kind 1 stacks move whole, other kinds one unit at a time.
                            boolean wholeStack = target.getKind() == 1;
                            if (entry.isUnequip()) {
                                text = new String(Game.texts.get(88));
                                text = GameState.replace(text, Game.texts.get(569 + target.getTypeId()), "#N");
                                dialog.show(text);

                                // The removed units go to ship cargo before the slot is emptied,
                                // then pages 0 and 1 are rebuilt.
                                ItemStack removed = target.copyWithQuantity(wholeStack ? target.getQuantity() : 1);
                                GameState.getShip().addCargo(removed);
                                GameState.getShip().uninstall(target);
                                showShipItems(GameState.getShip());
                                showCargo(ItemStack.mergeStacks(GameState.getShip().getCargo(), GameState.getStation().getComponents()));
                                showPage(0);
                            } else if (entry.isSell()) {
                                text = new String(Game.texts.get(86));
                                text = GameState.replace(text, Game.texts.get(569 + target.getTypeId()), "#N");
                                dialog.show(text);

                                ItemStack sold = target.copyWithQuantity(wholeStack ? target.getQuantity() : 1);
                                GameState.getStation().addComponent(sold);
                                // The sale credits getTotalSize() of the installed stack, and the
                                // sold units go to the station's components.
                                GameState.addMoney(target.getTotalSize());
                                GameState.getShip().uninstall(target);
                                showShipItems(GameState.getShip());
                                showCargo(ItemStack.mergeStacks(GameState.getShip().getCargo(), GameState.getStation().getComponents()));
                                showPage(0);
                            }

                            // Set after either action so the message just shown is painted and the
                            // next confirm closes it.
                            busy = true;
                        } else {
                            MenuRow slotEntry = (MenuRow) pages[page][1];
                            // A candidate whose function the ship already carries is refused
                            // unless isValidSlot allows it or the slot being replaced holds that
                            // same function.
                            if (GameState.getShip().findByFunction(entry.stack.getFunction()) != null && !entry.stack.isValidSlot() && (!slotEntry.isItem() || slotEntry.stack.getFunction() != entry.stack.getFunction())) {
                                text = new String(Game.texts.get(164));
                                dialog.show(text);
                                busy = true;
                                return 0;
                            }

                            if (slotEntry.isEmptySlot()) {
                                boolean wholeStack = entry.stack.getKind() == 1;
                                text = new String(Game.texts.get(87));
                                text = GameState.replace(text, Game.texts.get(569 + entry.stack.getTypeId()), "#N");
                                dialog.show(text);

                                // Installs into the empty slot at its recorded slotIndex, taking
                                // the same quantity out of ship cargo.
                                ItemStack installed = entry.stack.copyWithQuantity(wholeStack ? entry.stack.getQuantity() : 1);
                                GameState.getShip().install(installed, slotEntry.slotIndex);
                                GameState.getShip().removeCargo(installed.getTypeId(), wholeStack ? installed.getQuantity() : 1);
                                showShipItems(GameState.getShip());
                                showCargo(ItemStack.mergeStacks(GameState.getShip().getCargo(), GameState.getStation().getComponents()));
                                showPage(0);
                            } else {
                                boolean wholeStack = slotEntry.stack.getKind() == 1;
                                text = new String(Game.texts.get(87));
                                text = GameState.replace(text, Game.texts.get(569 + entry.stack.getTypeId()), "#N");
                                dialog.show(text);

                                // Swap: the old stack goes to cargo and its slot is cleared before
                                // the new stack is installed; wholeStack follows the old stack's
                                // kind.
                                ItemStack previous = slotEntry.stack.copyWithQuantity(wholeStack ? slotEntry.stack.getQuantity() : 1);
                                GameState.getShip().addCargo(previous);
                                GameState.getShip().clearSlot(slotEntry.stack, slotEntry.slotIndex);
                                GameState.getShip().install(entry.stack.copyWithQuantity(wholeStack ? entry.stack.getQuantity() : 1), slotEntry.slotIndex);
                                GameState.getShip().removeCargo(entry.stack.getTypeId(), wholeStack ? entry.stack.getQuantity() : 1);
                                showShipItems(GameState.getShip());
                                showCargo(ItemStack.mergeStacks(GameState.getShip().getCargo(), GameState.getStation().getComponents()));
                                showPage(0);
                            }
                        }

                        // Runs after showPage(0) so the cursor returns to the slot row page 3 was
                        // opened from; early returns above stay on page 3.
                        selected = savedRow;
                        scroll = savedCol;
                    }
                } else if (page == 4) {
                    if (selecting) {
                        boolean completed = false;
                        boolean showMessage = false;
                        // Commits the row's pendingOut into the ItemProgress with this station's
                        // id.
                        recipe.applyPurchase(entry.stack, entry.stack.getPendingOut(), GameState.getStation().getId());
                        if (recipe.isComplete()) {
                            showMessage = true;
                            // A completed ItemProgress started at another station becomes a
                            // delivery shown on page 2; one finished here adds initialLimit units
                            // of the product to cargo and shows page 1.
                            if (recipe.boughtAt != GameState.getStation().getId()) {
                                text = new String(Game.texts.get(89));
                                text = GameState.replace(text, Game.texts.get(569 + recipe.itemIndex), "#N");
                                text = GameState.replace(text, recipe.sourceId, "#S");
                                dialog.show(text);
                                GameState.addDelivery(recipe);
                                showPage(2);
                            } else {
                                text = new String(Game.texts.get(90));
                                text = GameState.replace(text, Game.texts.get(569 + recipe.itemIndex), "#N");
                                dialog.show(text);
                                ItemStack product = AssetCatalog.getItemTable()[recipe.itemIndex].copyWithQuantity(recipe.initialLimit);
                                GameState.getShip().addCargo(product);
                                showPage(1);
                            }

                            completed = true;
                            // reset() runs before the cursor search below, which still reads
                            // itemIndex.
                            recipe.reset();
                        }

                        selecting = false;
                        // Only the true half of collectPending stays as ship cargo, and pages 1
                        // and 2 are rebuilt afterwards.
                        GameState.getShip().setCargo(ItemStack.collectPending(GameState.getShip().getCargo(), true));
                        showCargo(ItemStack.mergeStacks(GameState.getShip().getCargo(), GameState.getStation().getComponents()));
                        showTechList(GameState.items);
                        updateScroll();
                        if (completed) {
                            // Walks the cursor down to the first non-progress row with the
                            // finished item's id; the walk is capped at the page length because
                            // moveDown wraps.
                            for (int i = 0; i < pages[page].length; ++i) {
                                moveDown();
                                if (!((MenuRow) pages[page][selected]).isProgress() && ((MenuRow) pages[page][selected]).getItemId() == recipe.itemIndex) {
                                    break;
                                }
                            }
                        }

                        if (showMessage) {
                            // Set only when a completion message was shown, so that message is
                            // painted until confirmed.
                            busy = true;
                        }
                    } else {
                        // Starting on page 4 clears repeatCount, and an untouched ItemProgress
                        // whose row has units first asks the yes/no question of text 91.
                        repeatCount = 0;
                        if (recipe.isUntouched() && ((MenuRow) pages[page][selected]).stack.getQuantity() > 0) {
                            dialog.show(Game.texts.get(91), true);
                            busy = true;
                        }

                        // Saved for cancelSelection, which restores pendingOut, quantity, money
                        // and budget.
                        savedPrice = entry.stack.getPendingOut();
                        savedCount = entry.stack.getQuantity();
                        savedMoney = GameState.getMoney();
                        savedBudget = budget;
                        selecting = !selecting;
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Sets the content top for the tabbed layout, lets the base class scroll, then steps the
     * cursor off an unselectable row 0.
     */
    public final void updateScroll() {
        if (pages.length >= 3) {
            if (page == 1) {
                // Page 1 starts one line and two pixels lower to leave room for column titles;
                // drawRows sets contentTop again while painting.
                contentTop = y + 14 + titleHeight + lineHeight + 2;
            } else {
                contentTop = y + 14 + titleHeight;
            }
        }

        super.updateScroll();
        // Only one step is taken, so a list with more than one row lands on row 1 whatever that
        // row holds.
        if (counts[page] > 1 && selected == 0) {
            if (counts[page] != 0 && ((MenuRow) pages[page][selected]).selectable) {
                return;
            }

            ++selected;
            super.updateScroll();
        }
    }

    /**
     * titleHeight is set before tabs and rows are painted; updateScroll reads the value left by
     * the last paint.
     */
    public void drawMenu() {
        drawFrame();
        MenuPainter.drawPanel(caption, x, y, width, height);
        // Anchor 40 is Graphics.RIGHT | Graphics.BOTTOM, so the logo's bottom-right corner sits 20
        // pixels from the right edge and 46 from the bottom.
        Game.graphics.drawImage(logo, Game.screenWidth - 20, Game.screenHeight - 30 - 16, 40);
        if (page > 2) {
            // Pages 3 and 4 have no tabs, so their rows start just under the frame.
            titleHeight = 1;
        } else {
            titleHeight = AssetLoader.getLineHeight() + 4;
        }

        drawTabs();
        drawRows();
        drawScrollBar();
        if (busy) {
            dialog.paint();
        }
    }

    /**
     * Draws the bottom bar with the budget against cargo capacity on the left and money on the
     * right.
     */
    public void drawWeightBar() {
        Game.graphics.setColor(MenuPainter.colorShadow);
        Game.graphics.fillRect(x + 2, y + height - 14, width - 4, 12);
        Game.graphics.setColor(0);
        Game.graphics.drawLine(x + 3, y + height - 15, width - 3, y + height - 15);
        Game.graphics.drawLine(x + 3, y + height - 1, width - 3, y + height - 1);
        Game.graphics.drawRect(x + 3, y + height - 13, width - 6, 10);
        Game.graphics.setColor(MenuPainter.colorFrameInner);
        Game.graphics.drawRect(x + 2, y + height - 14, width - 4, 12);

        boolean overloaded;
        // Over capacity, the weight text uses colour index 4 and shows only during the pulse
        // phase; for example, budget 12 with capacity 10 blinks "12/10t".
        if ((overloaded = budget > GameState.getShip().getCargoCapacity()) && MenuPainter.isPulsePhase() || !overloaded) {
            AssetLoader.drawTextAnchored(budget + "/" + GameState.getShip().getCargoCapacity() + "t", contentLeft, y + height - 14, overloaded?4:6, 17);
        }

        AssetLoader.drawTextAnchored(MenuPainter.formatNumber(GameState.getMoney()), x + width - 3, y + height - 13, 1, 18);
    }

    /**
     * With three or more pages, draws three equal tabs at thirds of the width; pages 3 and 4 show
     * none.
     */
    protected final void drawTabs() {
        if (pages.length < 3) {
            super.drawTabs();
        } else {
            if (tabsVisible) {
                if (page > 2) {
                    return;
                }

                Game.graphics.setColor(0);
                Game.graphics.drawLine(x + width / 3, y + 14, x + width / 3, y + 14 + 14);
                Game.graphics.drawLine(x + width - width / 3 - 1, y + 14, x + width - width / 3 - 1, y + 14 + 14);
                Game.graphics.setColor(MenuPainter.colorFrameInner);
                Game.graphics.drawLine(x + width / 3 - 1, y + 14, x + width / 3 - 1, y + 14 + 14);
                Game.graphics.drawLine(x + width / 3 + 1, y + 14, x + width / 3 + 1, y + 14 + 14);
                Game.graphics.drawLine(x + width - width / 3 - 2, y + 14, x + width - width / 3 - 2, y + 14 + 14);
                Game.graphics.drawLine(x + width - width / 3, y + 14, x + width - width / 3, y + 14 + 14);
                // The bottom line is drawn under the two inactive tabs only, leaving the active
                // tab open to the content below.
                switch(page) {
                    case 0:
                        Game.graphics.drawLine(x + width / 3 - 1, y + 14 + 14, x + width - 3, y + 14 + 14);
                        break;
                    case 1:
                        Game.graphics.drawLine(x + 3, y + 14 + 14, x + width / 3 + 1, y + 14 + 14);
                        Game.graphics.drawLine(x + width - width / 3 - 2, y + 14 + 14, x + width - 3, y + 14 + 14);
                        break;
                    case 2:
                        Game.graphics.drawLine(x + 3, y + 14 + 14, x + width - width / 3, y + 14 + 14);
                }

                // Inactive tabs get a black rectangle filled with the accent colour; the active
                // one stays unfilled.
                if (page != 0) {
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(x + 3, y + 14 + 1, width / 3 - 4, y + 14 - 2);
                    Game.graphics.setColor(MenuPainter.colorAccent);
                    Game.graphics.fillRect(x + 4, y + 14 + 2, width / 3 - 6, y + 14 - 3);
                }

                if (page != 1) {
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(x + width / 3 + 2, y + 14 + 1, width / 3 - 2, y + 14 - 2);
                    Game.graphics.setColor(MenuPainter.colorAccent);
                    Game.graphics.fillRect(x + width / 3 + 3, y + 14 + 2, width / 3 - 4, y + 14 - 3);
                }

                if (page != 2) {
                    Game.graphics.setColor(0);
                    Game.graphics.fillRect(x + width - width / 3 + 1, y + 14 + 1, width / 3 - 3, y + 14 - 2);
                    Game.graphics.setColor(MenuPainter.colorAccent);
                    Game.graphics.fillRect(x + width - width / 3 + 2, y + 14 + 2, width / 3 - 5, y + 14 - 3);
                }

                // Corner marks are drawn highlighted for the active tab, and the tab labels use
                // text style 2 when active and 1 otherwise.
                MenuPainter.drawCorner(x + 2, y + 14, page == 0);
                MenuPainter.drawCorner(x + width / 3 + 1, y + 14, page == 1);
                MenuPainter.drawCorner(x + width - width / 3, y + 14, page == 2);
                AssetLoader.drawTextAnchored(tabIcons[0], x + width / 6, y + 14 + 1, page == 0?2:1, 24);
                AssetLoader.drawTextAnchored(tabIcons[1], x + width / 2, y + 14 + 1, page == 1?2:1, 24);
                AssetLoader.drawTextAnchored(tabIcons[2], x + width - width / 6, y + 14 + 1, page == 2?2:1, 24);
            }

        }
    }

    /**
     * Paints the rows of the current page from scroll onward, with header boxes and column titles
     * on pages 1 and 4.
     */
    public final void drawRows() {
        int lastHeader;
        if (pages[page] != null) {
            String rightTitle;
            if (pages.length >= 3 && (page == 1 || page == 4)) {
                // Page 1 uses texts 40 and 78 as its column titles, page 4 uses 78 and 129.
                String leftTitle = Game.texts.get(page == 1?40:78);
                rightTitle = page == 1?Game.texts.get(78):Game.texts.get(129);

                contentTop = y + 14 + titleHeight + lineHeight - 1;
                Game.graphics.setColor(MenuPainter.colorFrameInner);
                Game.graphics.drawLine(x + 3, contentTop - 2, x + width - 3, contentTop - 2);
                AssetLoader.drawString(leftTitle, contentLeft + 3, contentTop - lineHeight + 3, 0);
                AssetLoader.drawTextAnchored(rightTitle, x + width - 4 - 2, contentTop - lineHeight + 3, 0, 18);
            } else {
                contentTop = y + 14 + titleHeight;
            }

            lastHeader = -1;
            // A scroll of -1 can come from the wrap in moveUp.
            if (scroll == -1) {
                scroll = 0;
            }

            // Up to visibleCount + 1 rows are drawn, stopping early at the page end or at a null
            // row.
            for(int row = scroll; row < pages[page].length && pages[page][row] != null && row < scroll + visibleCount + 1; ++row) {
                if(((MenuRow) pages[page][row]).isHeader()) {
                    // Records the last header above the cursor so its corner can be redrawn
                    // highlighted after the loop.
                    if(selected > row) {
                        lastHeader = row;
                    }

                    Game.graphics.setColor(MenuPainter.colorShadow);
                    Game.graphics.fillRect(x + 7, contentTop + (row - scroll) * lineHeight + 3, width - 7 - scrollBarWidth - 7, lineHeight - 4);
                    Game.graphics.setColor(0);
                    Game.graphics.drawRect(x + 7, contentTop + (row - scroll) * lineHeight + 3, width - 7 - scrollBarWidth - 7, lineHeight - 4);
                    Game.graphics.setColor(MenuPainter.colorFrameInner);
                    Game.graphics.drawRect(x + 6, contentTop + (row - scroll) * lineHeight + 2, width - 7 - scrollBarWidth - 5, lineHeight - 2);
                    MenuPainter.drawCorner(x + 6, contentTop + (row - scroll) * lineHeight + 2, false);
                }

                drawRow(pages[page][row], row);
            }

            // The highlighted corner marks the section that contains the selected row.
            if (lastHeader >= 0) {
                MenuPainter.drawCorner(x + 6, contentTop + (lastHeader - scroll) * lineHeight + 2, true);
            }

        }
    }

    /**
     * Draws one row with the layout of the current page; index is its position in the page, and
     * scroll converts it to a screen line.
     */
    protected void drawRow(Object row, int index) {
        String text;
        if(page == 0 || page == 3) {
            if(((MenuRow) row).isAction()) {
                AssetLoader.drawString(((MenuRow) row).text, contentLeft + 3, contentTop + (index - scroll) * lineHeight + 5, selected == index?2:1);
                return;
            }

            if(((MenuRow) row).isHeader()) {
                // Slot headers show used and total slots, for example " (2/3)" when two of three
                // type 1 slots hold items.
                text = ((MenuRow) row).text + (((MenuRow) row).state >= 0? " (" + GameState.getShip().getUsedSlotCount(((MenuRow) row).state) + "/" + GameState.getShip().getSlotCount(((MenuRow) row).state) + ")":"");
                AssetLoader.drawString(text, contentLeft + 5, contentTop + (index - scroll) * lineHeight + 5, 0);
                return;
            }

            if(((MenuRow) row).isShip()) {
                int shipType = ((MenuRow) row).ship.getTypeId();
                int shipColor = ((MenuRow) row).ship.getColor();
                // The icon is centred vertically in the 20-pixel row height.
                FaceTables.drawFacePairDirected(shipType, shipColor, ships, shipsColor, contentLeft + 1, contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1);
                if(!Game.fullVersion && ((MenuRow) row).ship.getSlotCount(3) > 4) {
                    Game.graphics.drawImage(MenuPainter.getLockIcon(), contentLeft, contentTop + (index - scroll) * lineHeight + rowHeight() - rowHeight() / 2, 20);
                }

                AssetLoader.drawString(Game.texts.get(532 + ((MenuRow) row).ship.getTypeId()), contentLeft + FaceTables.iconWidth + 5, contentTop + (index - scroll) * lineHeight + 1, selected == index?2:0);
                AssetLoader.drawTextAnchored(MenuPainter.formatNumber(((MenuRow) row).ship.getPrice()), contentLeft + FaceTables.iconWidth + 5, contentTop + (index - scroll) * lineHeight + 1 + 8, selected == index?2:1, 0);
                return;
            }

            if(((MenuRow) row).isItem()) {
                int typeId = ((MenuRow) row).stack.getTypeId();
                int kind = ((MenuRow) row).stack.getKind();
                FaceTables.drawFacePair(typeId, kind, items, itemTypes, contentLeft + 1, contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1);
                if(index == selected) {
                    Game.graphics.drawImage(itemTypesSel, contentLeft + 1, contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1, 6);
                }

                // Same locked set as confirmAction uses on page 1.
                if(!Game.fullVersion && (((MenuRow) row).stack.getSlot() >= 4 || ((MenuRow) row).stack.getFunction() == 13 || ((MenuRow) row).stack.getFunction() == 14
                        || ((MenuRow) row).stack.getFunction() == 7 || ((MenuRow) row).stack.getFunction() == 6
                        || ((MenuRow) row).stack.getFunction() == 15)) {
                    Game.graphics.drawImage(MenuPainter.getLockIcon(), contentLeft, contentTop + (index - scroll) * lineHeight + rowHeight() - rowHeight() / 2, 20);
                }

                text = AssetCatalog.lookupName(((MenuRow) row).stack.getTypeId());
                // Only kind 1 stacks show their quantity next to the name.
                if(((MenuRow) row).stack.getKind() == 1) {
                    text = text + " (" + ((MenuRow) row).stack.getQuantity() + ")";
                }

                MenuPainter.drawTrimmedText(text, contentLeft + FaceTables.iconWidth + 5, contentTop + (index - scroll) * lineHeight + 1, width - contentLeft - FaceTables.iconWidth - 9 - scrollBarWidth + 2, selected == index?2:0);
                AssetLoader.drawTextAnchored(MenuPainter.formatNumber(((MenuRow) row).stack.getPower()), contentLeft + FaceTables.iconWidth + 5, contentTop + (index - scroll) * lineHeight + 1 + 8, selected == index?2:1, 0);
            } else {
                if (((MenuRow) row).isEmptySlot()) {
                    AssetLoader.drawString(Game.texts.get(69), contentLeft + FaceTables.iconWidth + 5, contentTop + (index - scroll) * lineHeight + 3, selected == index ? 2 : 1);
                }

            }
        }
        // LIST 1, 4
        else if (page == 1 || page == 4) {
            if(((MenuRow) row).isHeader()) {
                // Kind headers show how many stacks of that kind showCargo counted.
                text = ((MenuRow) row).text + (((MenuRow) row).state >= 0? " (" + typeCounts[((MenuRow) row).state] + ")":"");
                AssetLoader.drawString(text, contentLeft + 3, contentTop + (index - scroll) * lineHeight + 5, 0);
            } else if(((MenuRow) row).isAction()) {
                AssetLoader.drawString(((MenuRow) row).text, contentLeft + 3, contentTop + (index - scroll) * lineHeight + 5, selected == index?2:1);
            } else if(!((MenuRow) row).isShip()) {
                // On page 1 the left number is the pending count and the right one the quantity;
                // on page 4 the left number is the quantity.
                int left = page == 1? ((MenuRow) row).stack.getPending():((MenuRow) row).stack.getQuantity();
                // Page 4 shows cost minus level plus pendingOut over cost; for example, cost 5,
                // level 3 and pendingOut 1 show "3/5".
                String right = page == 1?"" + ((MenuRow) row).stack.getQuantity():(recipe.costOf(((MenuRow) row).stack.getTypeId()) - recipe.levelOf(((MenuRow) row).stack.getTypeId()) + ((MenuRow) row).stack.getPendingOut()) + "/" + recipe.costOf(((MenuRow) row).stack.getTypeId());
                int typeId = ((MenuRow) row).stack.getTypeId();
                int kind = ((MenuRow) row).stack.getKind();
                FaceTables.drawFacePair(typeId, kind, items, itemTypes, contentLeft + 3 + rowHeight(), contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1);
                if(index == selected) {
                    Game.graphics.drawImage(itemTypesSel, contentLeft + 3 + rowHeight(), contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1, 6);
                }

                AssetLoader.drawTextAnchored(left + "", contentLeft + rowHeight(), contentTop + (index - scroll) * lineHeight + 1, selected == index?2:1, 18);
                MenuPainter.drawTrimmedText(AssetCatalog.lookupName(((MenuRow) row).getItemId()), contentLeft + rowHeight() + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1, width - contentLeft - FaceTables.iconWidth - 40 - 9 - scrollBarWidth + 2 - (page == 4?10:0), selected == index?2:0);
                AssetLoader.drawTextAnchored(MenuPainter.formatNumber(((MenuRow) row).stack.getPower()), contentLeft + rowHeight() + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1 + 8, selected == index?2:1, 0);
                AssetLoader.drawTextAnchored(right, x + width - 6 - scrollBarWidth, contentTop + (index - scroll) * lineHeight + 1, selected == index?2:1, 18);
                // The arrows blink on the row being adjusted, only while no dialog is up.
                if(selecting && !busy && index == selected && MenuPainter.isPulsePhase()) {
                    AssetLoader.drawTextAnchored("<", contentLeft + rowHeight(), contentTop + (index - scroll) * lineHeight + 1 + 8, 2, 18);
                    AssetLoader.drawTextAnchored(">", x + width - 6 - scrollBarWidth, contentTop + (index - scroll) * lineHeight + 1 + 8, 2, 18);
                }

                if(!Game.fullVersion && (((MenuRow) row).stack.getSlot() >= 4 || ((MenuRow) row).stack.getFunction() == 13 || ((MenuRow) row).stack.getFunction() == 14
                        || ((MenuRow) row).stack.getFunction() == 7 || ((MenuRow) row).stack.getFunction() == 6
                        || ((MenuRow) row).stack.getFunction() == 15)) {
                    Game.graphics.drawImage(MenuPainter.getLockIcon(), contentLeft + 3 + rowHeight(), contentTop + (index - scroll) * lineHeight + rowHeight() - rowHeight() / 2, 20);
                }

            } else {

                int shipType = ((MenuRow) row).ship.getTypeId();
                int shipColor = ((MenuRow) row).ship.getColor();
                FaceTables.drawFacePairDirected(shipType, shipColor, ships, shipsColor, contentLeft + 3 + rowHeight(), contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1);
                AssetLoader.drawString(Game.texts.get(532 + ((MenuRow) row).ship.getTypeId()), contentLeft + rowHeight() + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1, selected == index?2:0);
                // Station ship rows show their price followed by the difference from the current
                // ship's price in parentheses.
                AssetLoader.drawTextAnchored(MenuPainter.formatNumber(((MenuRow) row).ship.getPrice()) + " (" + MenuPainter.formatNumber(((MenuRow) row).ship.getPrice() - GameState.getShip().getPrice()) + ")", contentLeft + rowHeight() + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1 + 8, selected == index?2:1, 0);
                if(!Game.fullVersion && ((MenuRow) row).ship.getSlotCount(3) > 4) {
                    Game.graphics.drawImage(MenuPainter.getLockIcon(), contentLeft + 3 + rowHeight(), contentTop + (index - scroll) * lineHeight + rowHeight() - rowHeight() / 2, 20);
                }
            }
        } else if (page == 2) {
            if(((MenuRow) row).isHeader()) {
                text = ((MenuRow) row).text;
                AssetLoader.drawString(text, contentLeft + 3, contentTop + (index - scroll) * lineHeight + 5, 0);
            } else if (((MenuRow) row).isProgress() || ((MenuRow) row).isData()) {
                int itemId = ((MenuRow) row).getItemId();
                int kind = AssetCatalog.getItemTable()[((MenuRow) row).getItemId()].getKind();
                FaceTables.drawFacePair(itemId, kind, items, itemTypes, contentLeft + 1, contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1);
                if(index == selected) {
                    Game.graphics.drawImage(itemTypesSel, contentLeft + 1, contentTop + (index - scroll) * lineHeight + rowHeight() / 2 + 1, 6);
                }

                // found becomes 1 when any id still needing units (its count above 0) is present
                // in cargo, which makes the percentage blink.
                if(((MenuRow) row).isProgress()) {
                    // blink the percentage when the cargo holds a still needed item
                    int found = 0;
                    ItemStack[] cargoStacks = GameState.getShip().getCargo();
                    int[] ids = ((MenuRow) row).progress.getIds();
                    int[] remaining = ((MenuRow) row).progress.counts;
                    if (cargoStacks != null) {
                        // The label ends both loops at the first match, and the found test in the
                        // outer condition also stops it.
                        search:
                        for(int idIndex = 0; idIndex < ids.length && found == 0; ++idIndex) {
                            if(remaining[idIndex] > 0) {
                                for(int stackIndex = 0; stackIndex < cargoStacks.length; ++stackIndex) {
                                    if(cargoStacks[stackIndex].getTypeId() == ids[idIndex]) {
                                        found = 1;
                                        break search;
                                    }
                                }
                            }
                        }
                    }

                    // A prefix such as "3x " appears only when initialLimit is above 1.
                    text = (((MenuRow) row).progress.initialLimit > 1?((MenuRow) row).progress.initialLimit + "x ":"") + AssetCatalog.lookupName(((MenuRow) row).getItemId());
                    MenuPainter.drawTrimmedText(text, contentLeft + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1, width - contentLeft - FaceTables.iconWidth - 20 - 9 - scrollBarWidth + 2, selected == index?6:0);
                    if(found == 0 || found != 0 && MenuPainter.isPulsePhase()) {
                        // The fraction from progress() is shown as a truncated percentage, for
                        // example 0.666 shows "66%".
                        AssetLoader.drawTextAnchored((int)(((MenuRow) row).progress.progress() * 100.0F) + "%", x + width - 6 - scrollBarWidth, contentTop + (index - scroll) * lineHeight + 1, selected == index?4:6, 18);
                    }

                    // The source line (text 133 and sourceId) shows only for an ItemProgress that
                    // is not untouched.
                    if(!((MenuRow) row).progress.isUntouched()) {
                        AssetLoader.drawString(Game.texts.get(133) + " " + ((MenuRow) row).progress.sourceId, contentLeft + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1 + 9, selected == index?2:1);
                    }
                } else {
                    // itemData rows show their count prefix when above 1 and their name after text
                    // 133.
                    text = (((MenuRow) row).data.count > 1?((MenuRow) row).data.count + "x ":"") + AssetCatalog.lookupName(((MenuRow) row).getItemId());
                    AssetLoader.drawString(text, contentLeft + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1, selected == index?2:0);
                    text = Game.texts.get(133) + " " + ((MenuRow) row).data.name;
                    AssetLoader.drawString(text, contentLeft + FaceTables.iconWidth + 6, contentTop + (index - scroll) * lineHeight + 1 + 9, selected == index?2:1);
                }
            }
        }

    }

    /**
     * Fixed row height used to centre icons and place the lock icon in drawRow.
     */
    public final int rowHeight() {
        return 20;
    }

    /**
     * The same height drawMenu gives titleHeight on the tabbed pages.
     */
    public final int headerHeight() {
        return AssetLoader.getLineHeight() + 4;
    }
}
