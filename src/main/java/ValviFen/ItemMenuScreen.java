/*
 * Shows the current station's offers as a list over a 3D stage that has one target per offer, and
 * runs the conversation with whoever is selected. handleKey drives a small state machine: 0 is the
 * list, 1 reads a wrapped text, 2 is the option menu and 3 is a closing message. paint draws
 * whatever that state and the open overlays need. The star map, the message or confirm dialog and
 * the item panel each take input before the state machine does, and paint checks them in a similar
 * order. The constructor must run before anything else, onStop releases the stage, and the caller
 * polls isActionDone and then calls clearActionDone.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

/**
 * Each instance builds its own GameStage in the constructor. reload rebuilds the list, the images
 * and the per-visit flags from the station, but it only refreshes an existing stage and never
 * creates one.
 */
public final class ItemMenuScreen {
   /**
    * The station's effects array. Its indices line up with itemImages and with the stage's
    * targets, so selectedIndex picks all three.
    */
   private Mission[] items;
   /**
    * One box serves both the yes/no confirmations and the plain notices. The left and right keys
    * activate and deactivate it, and isActive is read when fire is pressed.
    */
   private MenuBox dialog;
   /**
    * Reused every frame so the selected target's screen position can be computed without a new
    * allocation.
    */
   private Vec3 pointer = new Vec3();
   private int labelX;
   private int textY;
   /**
    * Left edge of the text, just to the right of the face box. Every wrap width is screenWidth -
    * textX - labelX. For example, with a 176-pixel screen and BOX_WIDTH 40, textX is 50 and lines
    * wrap at 117 pixels.
    */
   private int textX;
   /**
    * The text that states 1, 2 and 3 show, drawn four lines at a time starting at scrollOffset.
    */
   private String[] textLines;
   /**
    * Always moves in steps of four, one page at a time, and is reset to 0 whenever new text is
    * wrapped.
    */
   private int scrollOffset;
   /**
    * Highlighted option row in state 2. It wraps within 0 to optionCount - 1 and is reset to 0
    * each time the option menu is entered.
    */
   private int cursor;
   /**
    * Set when accepting an offer shows a yes/no dialog. The next fire press carries out the deal
    * if the dialog is active, and clears the flag either way.
    */
   private boolean confirmPending = false;
   private boolean itemViewOpen;
   private ItemInfoPanel itemView;
   private Image itemIcon;
   private Image itemTypeIcon;
   /**
    * Set after buying a system's location (type 4), so that when the closing message ends the star
    * map opens centred on that system.
    */
   private boolean awaitingUse;
   /**
    * Marks a dialog that is a restricted-version notice. Confirming it with the dialog active sets
    * GameScreen.introPending.
    */
   private boolean awaitingConfirm;
   /**
    * One flag per rumour text (20 of them). Each flag marks a text already used since the last
    * reload, so rumours do not repeat within one visit.
    */
   private boolean[] usedRolls;
   private GameStage map;
   /**
    * Camera captured by reload. It is put back when the right soft key leaves the list.
    */
   private Camera2 previousScreen;
   /**
    * Face images per offer, loaded by reload from each mission's portrait and dropped by onStop.
    */
   private Image[][] itemImages;
   private boolean dialogOpen;
   /**
    * While true, every key goes to the shared star map until its onKey returns false.
    */
   private boolean subMenuOpen;
   private int selectedIndex;
   /**
    * The star map instance is kept on GameScreen (screens[1]). It is created there on first use
    * and re-entered on later uses, so this screen never owns it.
    */
   private StarMap subMenu;
   /**
    * Camera X and camera Z glide toward the selected target. The Z goal is the target's Z minus
    * 1000, so the camera sits in front of it. paint holds the camera height at 500.
    */
   private Interpolator scrollX;
   private Interpolator scrollY;
   /**
    * 0 list, 1 reading, 2 options, 3 closing message. States 1 and 3 share their scrolling code;
    * only state 1 leads on to the options.
    */
   private int state;
   /**
    * Tells the caller that money, cargo, missions or upgrades changed. Set when a deal goes
    * through or a running sortie's cargo is dropped.
    */
   private boolean actionDone;
   /**
    * Computed in paint from the state and the number of rows, then used in the same frame for the
    * option panel, the labels and the lock icon.
    */
   private int menuTop;

   /**
    * reload must run first so that items exists for the search below. The stage is built only
    * after the list is final, so its targets match the trimmed list.
    */
   public ItemMenuScreen() {
      this.reload();
      // -1 means no finished entry was found.
      int finishedIndex = -1;

      // drop the first finished guest or category-12 mission from the station's list
      for(int index = 0; index < this.items.length; ++index) {
         Mission mission;
         // Only the first match is removed. Any further finished guest or category-12 entry stays
         // until the screen is built again.
         if (((mission = this.items[index]).getType() == 6 || mission.getType() == 0 && mission.getSortie() != null && mission.getSortie().getType() == 12) && mission.isFinished()) {
            finishedIndex = index;
            break;
         }
      }

      if (finishedIndex >= 0) {
         // For example, with five items and finishedIndex 2, items 0 and 1 are copied as they are,
         // and items 3 and 4 move down into slots 2 and 3 (remaining.length - finishedIndex = 2).
         Mission[] remaining = new Mission[this.items.length - 1];
         if (finishedIndex == 0) {
            System.arraycopy(this.items, 1, remaining, 0, remaining.length);
         } else {
            System.arraycopy(this.items, 0, remaining, 0, finishedIndex);
            System.arraycopy(this.items, finishedIndex + 1, remaining, finishedIndex, remaining.length - finishedIndex);
         }

         // The shorter array goes back to the station first, so the second reload reads it and
         // rebuilds the images and flags to match.
         GameState.getStation().setEffects(remaining);
         this.reload();
      }

      // Nothing assigns map before this point of the constructor, so a new GameStage(4) is always
      // built here.
      if (this.map == null) {
         this.map = new GameStage(4);
      }

      // Blocks the constructor, calling onStart repeatedly until the stage reports it is ready,
      // because the interpolators below read its targets.
      while(!this.map.isReady()) {
         this.map.onStart();
      }

      // Both glides start at the current camera and head for the first target, which matches
      // selectedIndex starting at 0.
      this.scrollX = new Interpolator(Game.scene.getCamera().getX(), this.map.sequence.getTargets()[0].model.getX());
      this.scrollY = new Interpolator(Game.scene.getCamera().getZ(), this.map.sequence.getTargets()[0].model.getZ() - 1000);
   }

   /**
    * Re-reads the station's effects. A null array is replaced by an empty one and stored back, so
    * later calls and the station both see a non-null list.
    */
   public final void reload() {
      this.items = GameState.getStation().getEffects();
      if (this.items == null) {
         this.items = new Mission[0];
         GameState.getStation().setEffects(this.items);
      }
      if (this.items != null) {
         this.itemImages = new Image[this.items.length][];
      }

      for(int index = 0; index < this.items.length; ++index) {
         // One face image set per offer, in list order, so itemImages[selectedIndex] always
         // matches items[selectedIndex].
         this.itemImages[index] = FaceTables.loadFaceImages(this.items[index].getPortrait());
      }

      this.labelX = 9;
      this.textY = 21;
      this.textX = FaceTables.BOX_WIDTH + 10;
      this.dialog = new MenuBox();
      // Clears the change flag. Accepting a sortie calls reload and then sets the flag again
      // afterwards, so that change is still reported.
      this.actionDone = false;
      // The stage is refreshed only when it exists. During the constructor's calls it does not
      // exist yet.
      if (this.map != null) {
         this.map.refresh();
      }

      this.awaitingUse = false;
      // A new array starts all false, so every rumour text becomes available again after each
      // reload.
      this.usedRolls = new boolean[20];

      for(int index = 0; index < this.usedRolls.length; ++index) {
         this.usedRolls[index] = false;
      }

      this.previousScreen = Game.scene.getCamera();
   }

   /**
    * Releases the face images and the stage. reload never recreates the stage, so a new instance
    * is needed to show this screen again.
    */
   public final void onStop() {
      this.itemImages = null;
      if (this.map != null) {
         this.map.onStop();
      }

      this.map = null;
   }

   // key codes: 2 up, 64 down, 4 left, 32 right, 256 fire, 16384 left soft key, 8192 right soft key
   public final boolean handleKey(int key) {
      if (this.subMenuOpen) {
         // When the star map's onKey returns false it has closed. The stage is refreshed so its
         // targets are shown again.
         if (!this.subMenu.onKey(key)) {
            this.subMenuOpen = false;
            this.map.refresh();
         }

         return true;
      } else if (this.dialogOpen) {
         // Fire always closes the dialog. For a restricted-version notice, introPending is set
         // only if the dialog was active. awaitingConfirm is cleared only in that case.
         if (key == 256) {
            if (this.awaitingConfirm) {
               if (this.dialog.isActive()) {
                  GameScreen.introPending = true;
                  this.awaitingConfirm = false;
               }

               this.dialogOpen = false;
               return true;
            }

            this.dialogOpen = false;
         }

         // Left and right switch the dialog's choice while it stays open. A fire press has already
         // closed it above, so those two checks no longer matter at that point.
         if (key == 4) {
            this.dialog.activate();
         } else if (key == 32) {
            this.dialog.deactivate();
         }

         return true;
      } else {
         switch(this.state) {
         case 0: {
            // an empty list only lets the right soft key leave
            if (this.items.length == 0 && key != 8192) {
               break;
            }
            boolean moved = false;
            // Up or right steps back and down or left steps forward, both wrapping. For example,
            // with three items, up at index 0 selects index 2.
            if (key == 2 || key == 32) {
               this.selectedIndex--;
               if (this.selectedIndex < 0) {
                  this.selectedIndex = this.items.length - 1;
               }

               moved = true;
            }

            if (key == 64 || key == 4) {
               this.selectedIndex++;
               if (this.selectedIndex >= this.items.length) {
                  this.selectedIndex = 0;
               }

               moved = true;
            }

            // Each glide restarts from the camera's present position, so moving during a glide
            // does not jump.
            if (moved) {
               GameObject target = this.map.sequence.getTargets()[this.selectedIndex].model;
               this.scrollX.reset(Game.scene.getCamera().getX(), target.getX());
               this.scrollY.reset(Game.scene.getCamera().getZ(), target.getZ() - 1000);
            }

            // Restores the saved camera and returns false so the caller can close this screen.
            if (key == 8192) {
               Game.scene.setCamera(this.previousScreen);
               return false;
            }

            // Takes one of three paths. A mission whose isOpen is false gets a short offer text. A
            // visited mission other than type 7 is shown again. Anything else is composed for the
            // first time.
            if (key == 16384 || key == 256) {
               Mission mission;
               if (!(mission = this.items[this.selectedIndex]).isOpen()) {
                  // A positive cooldown or a finished mission gives a refusal in state 3. That
                  // path skips the option menu and returns to the list when it ends.
                  if (mission.getCooldown() <= 0 && !mission.isFinished()) {
                     ++GameState.missionsViewed;
                     String text;
                     if (mission.getType() == 4) {
                        // One of two openings, then the title, then a type-4 line. #S becomes the
                        // system's name and #C the formatted price.
                        text = Game.texts.get(505 + Game.random.nextInt(2)) + " " + Game.texts.get(516 + mission.getTitleIndex()) + " " + Game.texts.get(508);
                        new GameDataLoader();
                        text = GameState.replace(text, GameDataLoader.loadSystems()[mission.getSystemIndex()].getName(), "#S");
                        text = GameState.replace(text, MenuPainter.formatNumber(mission.getPrice()), "#C");
                     } else {
                        text = Game.texts.get(505 + Game.random.nextInt(2)) + " " + Game.texts.get(516 + mission.getTitleIndex());
                        // For other types, #N becomes the name of the cargo item's type and #C the
                        // price.
                        text = GameState.replace(text + " " + Game.texts.get(507), Game.texts.get(569 + AssetCatalog.getItemTable()[mission.getCargoIndex()].getTypeId()), "#N");
                        text = GameState.replace(text, MenuPainter.formatNumber(mission.getPrice()), "#C");
                     }

                     text = text + "\n" + Game.texts.get(475 + Game.random.nextInt(3));
                     this.textLines = AssetLoader.wrapText(text, Game.screenWidth - this.textX - this.labelX);
                     // The composed text is stored on the mission so the reread option (cursor 2)
                     // can show it again.
                     this.items[this.selectedIndex].setText(text);
                     this.scrollOffset = 0;
                     this.state = 1;
                  } else {
                     this.textLines = AssetLoader.wrapText(Game.texts.get(492), Game.screenWidth - this.textX - this.labelX);
                     this.scrollOffset = 0;
                     this.state = 3;
                  }

                  return true;
               }

               // A finished mission picks one of three messages: type 5 gets one, type 6 or a
               // category-12 sortie gets another, and everything else gets the third. An
               // unfinished one simply rereads its stored text.
               if (mission.isVisited() && mission.getType() != 7) {
                  if (mission.isFinished()) {
                     this.textLines = AssetLoader.wrapText(Game.texts.get(mission.getType() == 5 ? 491 : (mission.getType() != 6 && (mission.getSortie() == null || mission.getSortie().getType() != 12) ? 492 : 493)), Game.screenWidth - this.textX - this.labelX);
                     this.scrollOffset = 0;
                     this.state = 3;
                     return true;
                  }

                  this.textLines = AssetLoader.wrapText(mission.getText(), Game.screenWidth - this.textX - this.labelX);
               } else {
                  ++GameState.missionsViewed;
                  int type = mission.getType();
                  // Rumours (type 1) and upgrades (type 7) get no greeting or introduction. Only
                  // types 0 and 5 get a closing sentence.
                  boolean hasGreeting = type != 1 && type != 7;
                  boolean hasClosing = type == 0 || type == 5;
                  String greeting = hasGreeting ? Game.texts.get(390 + Game.random.nextInt(6)) : "";
                  String introTemplate = hasGreeting ? Game.texts.get(396 + Game.random.nextInt(2)) : "";
                  String closing = hasClosing ? Game.texts.get(398 + Game.random.nextInt(6)) : "";
                  String body = "";
                  String introduction = GameState.replace(introTemplate, mission.name, "#N");
                  // Only the type-5 branch uses the generator. It builds the sortie that type 5
                  // offers.
                  LootGenerator generator = new LootGenerator();
                  switch(mission.getType()) {
                  case 0:
                     // The body sentence is chosen by sortie category, and categories 3 and 5 get
                     // one more sentence. #P comes from the sortie's X, #Q from its Y, #S from its
                     // system and #N from its level. A payment line with #C follows.
                     body = body + Game.texts.get(425 + mission.getSortie().getType());
                     if (mission.getSortie().getType() == 5 || mission.getSortie().getType() == 3) {
                        body = body + " " + Game.texts.get(438);
                     }

                     body = GameState.replace(body, Game.texts.get(448 + mission.getSortie().getX()), "#P");
                     body = GameState.replace(body, mission.getSortie().getY() + "", "#Q");
                     body = GameState.replace(body, mission.getSortie().getSystemName(), "#S");
                     body = GameState.replace(body, mission.getSortie().getLevelName(), "#N");
                     body = body + "\n" + Game.texts.get(404 + Game.random.nextInt(3));
                     body = GameState.replace(body, MenuPainter.formatNumber(mission.getSortie().getDataLength()), "#C");
                     break;
                  case 1: {
                     // pick a rumour text not used yet on this screen
                     boolean found = false;
                     int roll;
                     do {
                        roll = Game.random.nextInt(20);
                        if (!this.usedRolls[roll]) {
                           this.usedRolls[roll] = true;
                           found = true;
                        }
                     } while(!found);

                     // For a nonzero subtype, roll 16 is shown as text 4 instead. Slot 16 still
                     // stays marked as used.
                     if (mission.getSubtype() != 0 && roll == 16) {
                        roll = 4;
                     }

                     // #S becomes a random word, #N the mission's name and #ORE one of ten ore
                     // names.
                     body = GameState.replace(Game.texts.get(roll + 455), AssetCatalog.randomWord(), "#S");
                     body = GameState.replace(body, mission.name, "#N");
                     body = GameState.replace(body, Game.texts.get(723 + Game.random.nextInt(10)), "#ORE");
                     break;
                  }
                  case 2:
                     body = body + Game.texts.get(407 + Game.random.nextInt(4));
                     body = body + "\n" + Game.texts.get(412 + Game.random.nextInt(2));
                     body = GameState.replace(body, mission.getQuantity() + "", "#Q");
                     body = GameState.replace(body, Game.texts.get(569 + mission.getCargoIndex()), "#P");
                     body = GameState.replace(body, MenuPainter.formatNumber(mission.getPrice()), "#C");
                     // The unit-price sentence is appended after the total has already been
                     // substituted, so its own #C gets price / quantity in integer division. For
                     // example, 1000 for 3 shows 333 each.
                     if (mission.getQuantity() > 1) {
                        body = body + " " + Game.texts.get(414);
                        body = GameState.replace(body, MenuPainter.formatNumber(mission.getPrice() / mission.getQuantity()), "#C");
                     }
                     break;
                  case 5:
                     // The sortie is created on first view and stored on the mission. The text
                     // below and the later accept steps read it back.
                     mission.setSortie(generator.buildReward(mission));
                     body = body + Game.texts.get(416 + Game.random.nextInt(2));
                     body = GameState.replace(body, mission.getSortie().getY() + "", "#Q");
                     body = GameState.replace(body, Game.texts.get(569 + mission.getSortie().getX()), "#P");
                     body = GameState.replace(body, MenuPainter.formatNumber(mission.getSortie().getDataLength()), "#C");
                     break;
                  case 6:
                     // The text is chosen by who pays and offset by extraCount, so one, two or
                     // three guests each get their own wording. #W is the second guest's name.
                     body = body + Game.texts.get((Defaults.paysPlayer() ? 421 : 418) + mission.extraCount);
                     body = GameState.replace(body, MenuPainter.formatNumber(mission.getCost()), "#C");
                     if (mission.extraCount > 0) {
                        body = GameState.replace(body, mission.name2 + "", "#W");
                     }
                     break;
                  case 7: {
                     int subtype = mission.getSubtype();
                     // Subtypes 2 and 3 read level track 1, and the other subtypes read track 0.
                     int level = Defaults.getLevel(subtype != 2 && subtype != 3 ? 0 : 1);
                     // If no upgrade is possible, the message goes straight to state 3 and returns
                     // before any text or station id is stored on the mission.
                     if (!Defaults.canUpgrade(subtype)) {
                        this.textLines = AssetLoader.wrapText(Game.texts.get(513), Game.screenWidth - this.textX - this.labelX);
                        this.scrollOffset = 0;
                        this.state = 3;
                        return true;
                     }

                     // Price scales 16000 by factor/100. For example, a factor of 150 gives 24000.
                     // The price is stored as the cost that confirming later charges.
                     int price = (int)(MathUtil.factor(level) / 100.0F * 16000.0F);
                     body = GameState.replace(Game.texts.get(subtype == 2 ? 509 : (subtype == 3 ? 510 : (subtype == 0 ? 511 : 512))), MenuPainter.formatNumber(price), "#C");
                     mission.setCost(price);
                     break;
                  }
                  default:
                     break;
                  }

                  // The body is stored first. The category-12 branch below overwrites it with the
                  // reward line.
                  mission.setText(body);
                  if (mission.getType() == 1) {
                     this.textLines = AssetLoader.wrapText(body, Game.screenWidth - this.textX - this.labelX);
                     // A rumour is marked with status 1 as soon as it is told.
                     mission.setStatus(1);
                  } else if (mission.getType() == 7) {
                     this.textLines = AssetLoader.wrapText(body, Game.screenWidth - this.textX - this.labelX);
                  } else if (mission.getSortie() != null && mission.getSortie().getType() == 12) {
                     String rewardText = GameState.replace(Game.texts.get(437), MenuPainter.formatNumber(mission.getSortie().getDataLength()), "#C");
                     mission.setText(rewardText);
                     String farewell = "\n" + Game.texts.get(475 + Game.random.nextInt(3));
                     this.textLines = AssetLoader.wrapText(rewardText + farewell, Game.screenWidth - this.textX - this.labelX);
                  } else {
                     String bodyLine = "\n" + body;
                     String farewell = "\n" + Game.texts.get(475 + Game.random.nextInt(3));
                     // The full first-visit text is greeting, introduction and closing on one
                     // line, then the body, then a farewell on its own lines.
                     this.textLines = AssetLoader.wrapText(greeting + " " + introduction + " " + closing + bodyLine + farewell, Game.screenWidth - this.textX - this.labelX);
                  }
               }

               // Both ids receive the station's id. This runs for first visits and for rereads,
               // but not for the early returns above.
               mission.setStationId(GameState.getStation().getId());
               mission.setSectorId(GameState.getStation().getId());
               this.state = 1;
               this.scrollOffset = 0;
            }
            break;
         }
         case 1:
         case 3:
            // The right soft key goes back one page. At the top of the text, state 1 returns to
            // the list, while state 3 stays where it is.
            if (key == 8192) {
               if (this.scrollOffset >= 3) {
                  this.scrollOffset -= 4;
               } else if (this.state == 1) {
                  this.state = 0;
                  this.scrollOffset = 0;
               }
            }

            if (key == 16384 || key == 256) {
               boolean finished = false;
               // Forward goes one page. In state 1, landing on the last page ends the reading, so
               // the options appear under the final page. Rumours and state 3 need one more press
               // once already on the last page.
               if (this.scrollOffset < this.textLines.length - 4) {
                  this.scrollOffset += 4;
                  if (this.items[this.selectedIndex].getType() != 1 && this.state == 1 && this.scrollOffset >= this.textLines.length - 4 || this.state == 3 && this.scrollOffset >= this.textLines.length) {
                     finished = true;
                  }
               } else {
                  finished = true;
               }

               if (finished) {
                  this.cursor = 0;
                  Mission mission = this.items[this.selectedIndex];
                  // Rumours have no options and go straight back to the list.
                  if (mission.getType() == 1) {
                     this.state = 0;
                     break;
                  }

                  // State 1 leads to the options and state 3 returns to the list. A bought system
                  // (awaitingUse) then opens the shared star map at that system's index.
                  this.state = this.state == 1 ? 2 : 0;
                  if (this.state == 0 && this.awaitingUse) {
                     this.subMenu = ((GameScreen)Game.screens[1]).starMap;
                     if (this.subMenu == null) {
                        ((GameScreen)Game.screens[1]).starMap = new StarMap(false, null, true, mission.getSystemIndex());
                        this.subMenu = ((GameScreen)Game.screens[1]).starMap;
                     } else {
                        this.subMenu.enter(false, null, true, mission.getSystemIndex());
                     }

                     this.subMenuOpen = true;
                     this.awaitingUse = false;
                  }
               }
            }
            break;
         case 2: {
            int optionCount;
            // Contract sorties offer five options, item offers (types 2 and 3) four, and
            // everything else three. paint sizes the option panel to match.
            if (this.items[this.selectedIndex].getSortie() != null && this.items[this.selectedIndex].getSortie().isContract()) {
               optionCount = 5;
            } else if (this.items[this.selectedIndex].getType() != 2 && this.items[this.selectedIndex].getType() != 3) {
               optionCount = 3;
            } else {
               optionCount = 4;
            }

            // While the item panel is open it swallows every key. Only the right soft key closes
            // it.
            if (this.itemViewOpen) {
               if (key == 8192) {
                  this.itemViewOpen = false;
               }

               return true;
            }

            if (this.confirmPending) {
               if (key == 4) {
                  this.dialog.activate();
               }

               if (key == 32) {
                  this.dialog.deactivate();
               }

               if (key != 256) {
                  return true;
               } else {
                  // A "no" answer changes nothing and only clears confirmPending below.
                  if (this.dialog.isActive()) {
                     String message = Game.texts.get(484 + Game.random.nextInt(3));
                     Mission mission;
                     switch((mission = this.items[this.selectedIndex]).getType()) {
                     case 0:
                     case 5:
                        // a running sortie is abandoned before the new one starts
                        if (!GameState.getSideMission().isEmpty() && !GameState.getSideMission().isFinished()) {
                           if (GameState.getSideMission().getType() == 0 || GameState.getSideMission().getType() == 3 || GameState.getSideMission().getType() == 5) {
                              ItemStack[] cargo;
                              if ((cargo = GameState.getShip().getCargo()) != null) {
                                 for(int index = 0; index < cargo.length; ++index) {
                                    if (cargo[index].isSelected() && cargo[index].getTypeId() == 116) {
                                       GameState.getShip().removeCargo(cargo[index].getTypeId(), cargo[index].getQuantity());
                                       this.actionDone = true;
                                       break;
                                    }
                                 }
                              }
                           } else if (GameState.getSideMission().getType() == 11) {
                              GameState.setPassengers(0);
                           }

                           if (!GameState.getSideMission().getOwner().isPermanent()) {
                              GameState.getSideMission().getOwner().setActive(false);
                           }

                           GameState.setSideMission(GameMessage.EMPTY);
                        }

                        if (mission.getSortie().getType() == 0) {
                           // The handed-out cargo is marked selected. That is how the check above
                           // finds and removes it if the sortie is abandoned.
                           ItemStack missionCargo = AssetCatalog.getItemTable()[116].copyWithQuantity(mission.getSortie().getY());
                           missionCargo.setSelected(true);
                           GameState.getShip().addCargo(missionCargo);
                        } else if (mission.getSortie().getType() == 11) {
                           GameState.setPassengers(mission.getSortie().getY());
                        }

                        if (mission.getSortie().getType() == 12) {
                           message = Game.texts.get(490);
                        } else {
                           message = message + " " + Game.texts.get(487 + Game.random.nextInt(3));
                        }

                        // For contracts, counts whether the player accepted without using the
                        // rating option (cursor 4) or the location option (cursor 3). Those
                        // options set the two flags.
                        if (mission.getSortie().isContract()) {
                           if (!mission.ratingChecked) {
                              ++GameState.skippedRatingChecks;
                           }

                           if (!mission.locationChecked) {
                              ++GameState.skippedLocationChecks;
                           }
                        }

                        // The new sortie becomes the side mission and remembers which offer it
                        // came from. reload then rebuilds the list, and actionDone is set after
                        // it, because reload clears it.
                        GameState.setSideMission(mission.getSortie());
                        GameState.getSideMission().setOwner(mission);
                        this.reload();
                        this.actionDone = true;
                        break;
                     case 2:
                        GameState.addMoney(-mission.getPrice());
                        GameState.getShip().addCargo(AssetCatalog.getItemTable()[mission.getCargoIndex()].copyWithQuantity(mission.getQuantity()));
                        // Cargo indices 132 to 153 also unlock an entry at index - 132. For
                        // example, cargo 140 unlocks entry 8.
                        if (mission.getCargoIndex() >= 132 && mission.getCargoIndex() < 154) {
                           GameState.getUnlocked()[mission.getCargoIndex() - 132] = true;
                        }

                        this.actionDone = true;
                        break;
                     case 3:
                        GameState.addMoney(-mission.getPrice());

                        // Only the first GameState.items entry with the same item index is
                        // activated.
                        for(int index = 0; index < GameState.items.length; ++index) {
                           if (GameState.items[index].itemIndex == mission.getCargoIndex()) {
                              GameState.items[index].active = true;
                              break;
                           }
                        }

                        this.actionDone = true;
                        break;
                     case 4:
                        GameState.addMoney(-mission.getPrice());
                        GameState.getDiscovered()[mission.getSystemIndex()] = true;
                        this.actionDone = true;
                        // Makes the closing message open the star map on the bought system.
                        this.awaitingUse = true;
                        break;
                     case 6: {
                        // The guest count rises by 1 + extraCount. The names array has the same
                        // length, filled with name, name2 when there are extra guests, and name3
                        // when there is more than one extra.
                        GameState.guestCount += 1 + mission.extraCount;
                        String[] guestNames = new String[1 + mission.extraCount];
                        guestNames[0] = mission.name;
                        if (mission.extraCount > 0) {
                           guestNames[1] = mission.name2;
                        }

                        if (mission.extraCount > 1) {
                           guestNames[2] = mission.name3;
                        }

                        GameState.partyNames = guestNames;
                        GameState.partyKind = mission.getSubtype();
                        GameState.partyTimer = 600000;
                        GameState.partyData = mission.getPortrait();
                        // The cost is either paid to the player or charged, depending on
                        // paysPlayer. This matches the wording chosen for the offer.
                        if (Defaults.paysPlayer()) {
                           GameState.addMoney(mission.getCost());
                        } else {
                           GameState.addMoney(-mission.getCost());
                        }
                        this.actionDone = true;
                        break;
                     }
                     case 7:
                        Defaults.upgrade(mission.getSubtype());
                        // Charges the cost computed when the upgrade text was first composed.
                        GameState.addMoney(-mission.getCost());
                        this.actionDone = true;
                        break;
                     default:
                        break;
                     }

                     // Every confirmed deal marks its mission completed and shows the closing
                     // message in state 3, which returns to the list when it ends.
                     mission.setCompleted(true);
                     this.textLines = AssetLoader.wrapText(message, Game.screenWidth - this.textX - this.labelX);
                     this.state = 3;
                     this.scrollOffset = 0;
                  }

                  this.confirmPending = false;
                  return true;
               }
            }

            // Only up and down move in the option menu, wrapping at both ends.
            if (key == 2) {
               --this.cursor;
               if (this.cursor < 0) {
                  this.cursor = optionCount - 1;
               }
            }

            if (key == 64) {
               ++this.cursor;
               if (this.cursor >= optionCount) {
                  this.cursor = 0;
               }
            }

            if (key == 16384 || key == 256) {
               boolean failed = false;
               switch(this.cursor) {
               // Accepting either shows a yes/no confirmation, or a plain notice when a limit, the
               // restricted version or money stands in the way.
               case 0: {
                  Mission mission;
                  int type = (mission = this.items[this.selectedIndex]).getType();
                  String text = "";
                  switch(type) {
                  case 0:
                  case 5: {
                     int category = mission.getSortie().getType();
                     // locked content in the restricted version
                     if (!Game.fullVersion && (mission.getType() == 6 || category != 0 && category != 11 && category != 4 && category != 7 && category != 8 && category != 12)) {
                        String lockedText = StringTable.getString(37) + "\n\n" + StringTable.getString(38);
                        this.dialog.show(lockedText, true);
                        this.dialogOpen = true;
                        this.awaitingConfirm = true;
                        return true;
                     }

                     // Category 0 needs cargo space for Y units, and category 11 needs passenger
                     // capacity for Y people. Each failure names the quantity with #Q.
                     if (mission.getSortie().getType() == 0) {
                        int quantity = mission.getSortie().getY();
                        if (!GameState.getShip().hasCargoSpace(quantity)) {
                           text = GameState.replace(Game.texts.get(162), quantity + "", "#Q");
                           failed = true;
                        }
                     } else if (mission.getSortie().getType() == 11) {
                        int quantity = mission.getSortie().getY();
                        if (quantity > GameState.getShip().getPassengerCapacity()) {
                           text = GameState.replace(Game.texts.get(163), quantity + "", "#Q");
                           failed = true;
                        }
                     }

                     if (!failed) {
                        // When isOpen is true, the confirmation names the reward (#C) and the
                        // sortie category (#M). Otherwise it is a fixed question.
                        if (mission.isOpen()) {
                           text = GameState.replace(Game.texts.get(499), MenuPainter.formatNumber(mission.getSortie().getDataLength()), "#C");
                           text = GameState.replace(text, Game.texts.get(179 + mission.getSortie().getType()), "#M");
                        } else {
                           text = Game.texts.get(498);
                        }
                     }
                     break;
                  }
                  case 2:
                  case 3:
                  case 4:
                     if (!Game.fullVersion && mission.getType() == 2 && AssetCatalog.getItemTable()[mission.getCargoIndex()].getSlot() >= 4) {
                        String lockedText = StringTable.getString(35) + "\n\n" + StringTable.getString(38);
                        this.dialog.show(lockedText, true);
                        this.dialogOpen = true;
                        this.awaitingConfirm = true;
                        return true;
                     }

                     if (GameState.getMoney() < mission.getPrice()) {
                        // A plain notice shows the shortfall. For example, a price of 500 with 320
                        // in hand shows 180. Nothing is bought and confirmPending stays false.
                        this.dialog.show(GameState.replace(Game.texts.get(83), MenuPainter.formatNumber(mission.getPrice() - GameState.getMoney()), "#C"), false);
                        this.dialogOpen = true;
                        return true;
                     }

                     if (type == 3) {
                        text = Game.texts.get(503);
                        text = GameState.replace(text, Game.texts.get(569 + AssetCatalog.getItemTable()[mission.getCargoIndex()].getTypeId()), "#P");
                        text = GameState.replace(text, MenuPainter.formatNumber(mission.getPrice()), "#C");
                     } else if (type == 4) {
                        text = Game.texts.get(504);
                        new GameDataLoader();
                        text = GameState.replace(text, GameDataLoader.loadSystems()[mission.getSystemIndex()].getName(), "#S");
                        text = GameState.replace(text, MenuPainter.formatNumber(mission.getPrice()), "#C");
                     } else if (type == 2) {
                        text = Game.texts.get(502);
                        text = GameState.replace(text, mission.getQuantity() + "", "#Q");
                        text = GameState.replace(text, Game.texts.get(569 + mission.getCargoIndex()), "#P");
                        text = GameState.replace(text, MenuPainter.formatNumber(mission.getPrice()), "#C");
                     }
                     break;
                  case 6:
                     if (!Game.fullVersion && mission.getType() == 6) {
                        String lockedText = StringTable.getString(37) + "\n\n" + StringTable.getString(38);
                        this.dialog.show(lockedText, true);
                        this.dialogOpen = true;
                        this.awaitingConfirm = true;
                        return true;
                     }

                     if (GameState.getMoney() < mission.getCost()) {
                        this.dialog.show(GameState.replace(Game.texts.get(83), MenuPainter.formatNumber(mission.getCost() - GameState.getMoney()), "#C"), false);
                        this.dialogOpen = true;
                        return true;
                     }

                     // Only one guest party at a time. Any existing partyNames blocks a new
                     // booking.
                     if (GameState.partyNames != null) {
                        this.dialog.show(Game.texts.get(424), false);
                        this.dialogOpen = true;
                        return true;
                     }

                     text = Game.texts.get(Defaults.paysPlayer() ? 501 : 500);
                     // #Q is the number of guests, 1 + extraCount.
                     text = GameState.replace(text, 1 + mission.extraCount + "", "#Q");
                     text = GameState.replace(text, MenuPainter.formatNumber(mission.getCost()), "#C");
                     break;
                  case 7:
                     if (GameState.getMoney() < mission.getCost()) {
                        this.dialog.show(GameState.replace(Game.texts.get(83), MenuPainter.formatNumber(mission.getCost() - GameState.getMoney()), "#C"), false);
                        this.dialogOpen = true;
                        return true;
                     }

                     text = GameState.replace(Game.texts.get(515), MenuPainter.formatNumber(mission.getCost()), "#C");
                     break;
                  default:
                     break;
                  }

                  // Failures use an information dialog. Otherwise the confirmation is armed
                  // through confirmPending.
                  if (failed) {
                     this.dialog.show(text, false);
                     this.dialogOpen = true;
                  } else {
                     this.dialog.show(text, true);
                     this.confirmPending = true;
                  }
                  break;
               }
               case 1:
                  // Declining shows one of four replies in state 3 and counts the refusal.
                  this.textLines = AssetLoader.wrapText(Game.texts.get(479 + Game.random.nextInt(4)), Game.screenWidth - this.textX - this.labelX);
                  this.state = 3;
                  this.scrollOffset = 0;
                  ++GameState.declinedCount;
                  break;
               case 2:
                  // Rereads the stored text in state 1. At its end the option menu opens again.
                  this.state = 1;
                  this.textLines = AssetLoader.wrapText(this.items[this.selectedIndex].getText(), Game.screenWidth - this.textX - this.labelX);
                  this.scrollOffset = 0;
                  ++GameState.rereadCount;
                  break;
               case 3:
                  if (this.items[this.selectedIndex].getType() == 2 || this.items[this.selectedIndex].getType() == 3) {
                     // The panel and both icon sheets are loaded on first use and kept for later
                     // views.
                     if (this.itemView == null) {
                        this.itemView = new ItemInfoPanel();
                        String itemsPath = "/Resource/interface/items.HCi";
                        this.itemIcon = AssetLoader.loadImage(itemsPath, true);
                        String itemTypesPath = "/Resource/interface/item_types.HCi";
                        this.itemTypeIcon = AssetLoader.loadImage(itemTypesPath, true);
                     }

                     // Type 3 looks for the matching GameState.items entry and shows that item.
                     // Type 2 shows the cargo item directly.
                     if (this.items[this.selectedIndex].getType() != 2) {
                        for(int index = 0; index < GameState.items.length; ++index) {
                           if (GameState.items[index].itemIndex == this.items[this.selectedIndex].getCargoIndex()) {
                              this.itemView.open(new MenuRow(AssetCatalog.getItemTable()[GameState.items[index].itemIndex]), this.itemIcon, this.itemTypeIcon, null, null, false);
                              break;
                           }
                        }
                     } else {
                        this.itemView.open(new MenuRow(AssetCatalog.getItemTable()[this.items[this.selectedIndex].getCargoIndex()]), this.itemIcon, this.itemTypeIcon, null, null, false);
                     }

                     this.itemViewOpen = true;
                  } else {
                     // Reading the location marks it as checked. A sortie in the station's own
                     // system gets a short text instead of the star map.
                     this.items[this.selectedIndex].locationChecked = true;
                     if (this.items[this.selectedIndex].getSortie().getSystemIndex() == GameState.getStation().getLevel()) {
                        this.textLines = AssetLoader.wrapText(Game.texts.get(441), Game.screenWidth - this.textX - this.labelX);
                        this.state = 1;
                        this.scrollOffset = 0;
                     } else {
                        this.subMenu = ((GameScreen)Game.screens[1]).starMap;
                        if (this.subMenu == null) {
                           ((GameScreen)Game.screens[1]).starMap = new StarMap(true, this.items[this.selectedIndex].getSortie(), false, -1);
                           this.subMenu = ((GameScreen)Game.screens[1]).starMap;
                        } else {
                           this.subMenu.enter(true, this.items[this.selectedIndex].getSortie(), false, -1);
                        }

                        this.subMenuOpen = true;
                     }
                  }
                  break;
               case 4: {
                  this.items[this.selectedIndex].ratingChecked = true;
                  // Difficulty is scaled to a rating step. For example, difficulty 7 gives 3.5,
                  // truncated to 3, which picks text 446.
                  int rating = (int)(this.items[this.selectedIndex].getSortie().getDifficulty() / 10.0F * 5.0F);
                  this.textLines = AssetLoader.wrapText(Game.texts.get(rating + 443), Game.screenWidth - this.textX - this.labelX);
                  this.state = 1;
                  this.scrollOffset = 0;
                  break;
               }
               default:
                  break;
               }

               // Any option press on a mission whose isOpen is true sets its status to 1.
               if (this.items[this.selectedIndex].isOpen()) {
                  this.items[this.selectedIndex].setStatus(1);
               }
            }
            break;
         }
         default:
            break;
         }

         return true;
      }
   }

   /**
    * Overlays draw in place of the screen: the item panel first, then the star map. Otherwise the
    * stage, title, panels, text and dialog are drawn in that order.
    */
   public final void paint(int time, int delta) {
      if (this.itemViewOpen) {
         // the panel slides up into place as in the shop (GameController.updateTick)
         this.itemView.handleInput(time, delta);
         this.itemView.animate();
         this.itemView.draw();
         MenuPainter.drawSoftkeys("", Game.texts.get(65));
      } else if (this.subMenuOpen) {
         this.subMenu.onDrag(time, delta);
      } else {
         MenuPainter.drawBackground();
         // Clips the stage to the area under the title bar, then lets the camera glides advance by
         // the frame delta before the stage is updated.
         Game.graphics.setClip(1, 15, Game.screenWidth - 1, Game.screenHeight - 16);
         this.scrollX.advance(delta);
         this.scrollY.advance(delta);
         int cameraX = this.scrollX.getValue();
         int cameraZ = this.scrollY.getValue();
         Game.scene.getCamera().setPosition(cameraX, 500, cameraZ);
         if (this.map != null) {
            this.map.onKey(time);
         }

         Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
         MenuPainter.drawMessageScreen(Game.texts.get(218), false);
         if (this.state == 0) {
            // Panel rows rise from above the 16-pixel soft key bar. For example, with a 208-pixel
            // screen, 14-pixel lines and 3 offers, the list top is 208 - 16 - 56 + 2 = 138.
            this.menuTop = Game.screenHeight - 16 - (this.items.length + 1) * AssetLoader.getLineHeight() + 2;
         } else if (this.state == 2) {
            // Option panels hold one row more than the options: 6 for contracts, 5 for item offers
            // and 4 otherwise. Other states push menuTop to the bottom edge.
            if (this.items[this.selectedIndex].getType() != 2 && this.items[this.selectedIndex].getType() != 3) {
               if (this.items[this.selectedIndex].getSortie() != null && this.items[this.selectedIndex].getSortie().isContract()) {
                  this.menuTop = Game.screenHeight - 16 - 6 * AssetLoader.getLineHeight() + 2;
               } else {
                  this.menuTop = Game.screenHeight - 16 - 4 * AssetLoader.getLineHeight() + 2;
               }
            } else {
               this.menuTop = Game.screenHeight - 16 - 5 * AssetLoader.getLineHeight() + 2;
            }
         } else {
            this.menuTop = Game.screenHeight;
         }

         if (this.state == 2) {
            MenuPainter.drawPanel(null, 3, this.menuTop, Game.screenWidth - 7, Game.screenHeight - this.menuTop - 16 - 3);
         }

         // Outside the list, a face box for the selected offer is drawn at the top.
         if (this.state != 0) {
            MenuPainter.drawPanel(null, 3, 15, Game.screenWidth - 7, FaceTables.BOX_HEIGHT + 7);
            FaceTables.drawFaceFrame(this.itemImages[this.selectedIndex], 7, 19, 0);
            if (this.items[this.selectedIndex].getType() == 0 || this.items[this.selectedIndex].getType() == 6 || this.items[this.selectedIndex].getType() == 2 && AssetCatalog.getItemTable()[this.items[this.selectedIndex].getCargoIndex()].getSlot() >= 4) {
               int category = -1;
               if (this.items[this.selectedIndex].getSortie() != null) {
                  category = this.items[this.selectedIndex].getSortie().getType();
               }

               // lock marks on content that the restricted version does not offer
               if (!Game.fullVersion && (this.items[this.selectedIndex].getType() == 2 && AssetCatalog.getItemTable()[this.items[this.selectedIndex].getCargoIndex()].getSlot() >= 4 || this.items[this.selectedIndex].getType() == 6 || category != 0 && category != 11 && category != 4 && category != 7 && category != 8 && category != 12)) {
                  Game.graphics.drawImage(MenuPainter.getLockIcon(), 7 + FaceTables.BOX_WIDTH - 3, 19 + FaceTables.BOX_HEIGHT - 3, 40);
                  if (this.state != 1 && this.state != 3) {
                     // In the option menu, the lock also follows the first option's label, placed
                     // after its measured width.
                     Game.graphics.drawImage(MenuPainter.getLockIcon(), this.labelX + AssetLoader.measureTextAt(Game.texts.get(495), 0) + 1, this.menuTop + 4 + 0 * AssetLoader.getLineHeight(), 20);
                  }
               }
            }
         }

         if (this.state == 0) {
            MenuPainter.drawSoftkeys(Game.texts.get(494), Game.texts.get(65));
            // The empty list returns here, before any stage target is read.
            if (this.items.length == 0) {
               return;
            }
            // Finds the selected target's position, shifts it 100 left and 500 up, and uses
            // pointer.x and pointer.y as the label's screen position.
            this.pointer = this.map.sequence.getTargets()[this.selectedIndex].model.getPosition(this.pointer);
            this.pointer.x -= 100;
            this.pointer.y += 500;
            Game.scene.getCamera().isOnScreen(this.pointer);
            String title;
            // An offer neither visited nor identified shows a generic title chosen by subtype.
            // Otherwise the mission's name is shown.
            if (!this.items[this.selectedIndex].isVisited() && !this.items[this.selectedIndex].isIdentified()) {
               title = Game.texts.get(229 + this.items[this.selectedIndex].getSubtype());
            } else {
               title = this.items[this.selectedIndex].name;
            }

            AssetLoader.drawString(title, this.pointer.x, this.pointer.y, 2);
            if (this.items[this.selectedIndex].isVisited()) {
               String subtitle;
               // The subtitle names the sortie category, or a fixed word for guests, items and
               // upgrades.
               if (this.items[this.selectedIndex].getSortie() != null) {
                  subtitle = Game.texts.get(179 + this.items[this.selectedIndex].getSortie().getType());
               } else if (this.items[this.selectedIndex].getType() == 6) {
                  subtitle = Game.texts.get(146);
               } else if (this.items[this.selectedIndex].getType() == 2) {
                  subtitle = Game.texts.get(145);
               } else if (this.items[this.selectedIndex].getType() == 7) {
                  subtitle = Game.texts.get(514);
               } else {
                  subtitle = "";
               }

               AssetLoader.drawString(subtitle, this.pointer.x, this.pointer.y + AssetLoader.getLineHeight(), 1);
            }
         } else {
            int row = 0;

            for(int line = this.scrollOffset; line < this.scrollOffset + 4 && line < this.textLines.length; ++line) {
               String more;
               if (line != this.textLines.length - 1 && line == this.scrollOffset + 4 - 1) {
                  more = "..";
               } else {
                  more = "";
               }

               AssetLoader.drawString(this.textLines[line] + (MenuPainter.isPulsePhase() ? more : ""), this.textX, this.textY + row++ * AssetLoader.getLineHeight(), 1);
            }

            String leftLabel;
            String rightLabel;
            if (this.state != 1 && this.state != 3) {
               // The three common options are drawn, with the cursor row in the highlight style.
               // Item offers add an info row, and type-0 contracts add location and rating rows.
               AssetLoader.drawString(Game.texts.get(495), this.labelX, this.menuTop + 3 + 0 * AssetLoader.getLineHeight(), this.cursor == 0 ? 2 : 1);
               AssetLoader.drawString(Game.texts.get(496), this.labelX, this.menuTop + 3 + 1 * AssetLoader.getLineHeight(), this.cursor == 1 ? 2 : 1);
               AssetLoader.drawString(Game.texts.get(497), this.labelX, this.menuTop + 3 + 2 * AssetLoader.getLineHeight(), this.cursor == 2 ? 2 : 1);
               int type = this.items[this.selectedIndex].getType();
               if (type == 2 || type == 3) {
                  AssetLoader.drawString(Game.texts.get(415), this.labelX, this.menuTop + 3 + 3 * AssetLoader.getLineHeight(), this.cursor == 3 ? 2 : 1);
               } else if (type == 0 && this.items[this.selectedIndex].getSortie().isContract()) {
                  AssetLoader.drawString(Game.texts.get(440), this.labelX, this.menuTop + 3 + 3 * AssetLoader.getLineHeight(), this.cursor == 3 ? 2 : 1);
                  AssetLoader.drawString(Game.texts.get(442), this.labelX, this.menuTop + 3 + 4 * AssetLoader.getLineHeight(), this.cursor == 4 ? 2 : 1);
               }

               leftLabel = Game.texts.get(253);
               rightLabel = "";
            } else {
               leftLabel = Game.texts.get(73);
               // The right label offers going back a page when scrolled, or leaving in state 1 at
               // the top. This matches what handleKey does with the right soft key.
               if (this.scrollOffset > 0) {
                  rightLabel = Game.texts.get(74);
               } else if (this.state == 1) {
                  rightLabel = Game.texts.get(246);
               } else {
                  rightLabel = "";
               }
            }

            MenuPainter.drawSoftkeys(leftLabel, rightLabel);
         }

         // The dialog is painted last, over the whole screen.
         if (this.confirmPending || this.dialogOpen) {
            this.dialog.paint();
         }

      }
   }

   /**
    * Polled by the caller after input. The flag stays set until clearActionDone is called.
    */
   public final boolean isActionDone() {
      return this.actionDone;
   }

   public final void clearActionDone() {
      this.actionDone = false;
   }
}
