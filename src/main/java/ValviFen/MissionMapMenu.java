/*
 * Shows the map menu's mission screen: a main-mission block (while the story runs, or a flight
 * text afterwards), a side-mission block with the giver's portrait, name and title, a scrollbar
 * when the text overflows, and a popup to open a mission on the star map or drop the side mission.
 * reset() wraps the texts and derives content height, scrollbar size and popup entries, which
 * handleKey() and render() then read. Dropping the side mission goes through a confirmation box,
 * after which reset() rebuilds the screen.
 */
package ValviFen;

import javax.microedition.lcdui.Image;

public final class MissionMapMenu
{	
	private StarMap fieldMenu;	
	private MenuBox questionBox;
	private boolean showBox;
	
	private int margin;
	private int scrollbarPosY; // current top of the scrolled content
	private int scrollbarHeight; // total height of the scrolled content
	private int viewHeight; // height of the visible area
	private int viewWidth; // width of the visible area
	private int scrollbarSize; // scrollbar size (viewHeight-scrollbarSize) is sb range
	
	private boolean showNavMenu;	
	/**
	 * While true, the star map receives all keys and drawing.
	 */
	private boolean showNavList;
	
	private int menuPosX;
	/**
	 * One flag per popup entry; the highlighted entry holds 1 and every other 0, and the array is
	 * null when there are no entries.
	 */
	private int selStart[];
	/**
	 * 1 when a main-mission entry leads the popup, else 0; the side-mission entries start at this
	 * index.
	 */
	private int selCurrent;
	private int menuWidth;
	
	private String drawScholarMission[];
	private String drawPirateMission[];
	private boolean takenMission;
	private Image missionFaceImgs[] ;
	private Image scholarIco, pirateIco;
	private int startY, selButton;
	private boolean isOnFly;	
	
	public MissionMapMenu()
	{
		reset();
	}
	
	public final void reset()
	{
		margin= 9;
		startY= 20;
		isOnFly= false;
		
        // Icons are loaded once and kept across later resets.
        if(scholarIco == null)
        {
            scholarIco= AssetLoader.loadImage("/Resource/interface/menu_map_mainmission.HCi", true);
            pirateIco= AssetLoader.loadImage("/Resource/interface/menu_map_sidemission.HCi", true);
        }
        
		// Wrap width is the screen width less both margins and the 4 px text inset; with
		// screenWidth 240 that is 218 px.
		if(!GameState.isStoryFinished())
			drawScholarMission= AssetLoader.wrapText((GameState.replace(Game.texts.get(LevelNames.missionTextIds[GameState.getStage()]), GameState.getMainMission().getLevelName(), "#")), Game.screenWidth - 2 * margin - 4);
		else if(ProfileData.isFlying() && GameState.getShip().getTypeId() != 8)
		{
			isOnFly= true;
			drawScholarMission= AssetLoader.wrapText(Game.texts.get(326), Game.screenWidth - 2 * margin - 4);
		}
		
		if(GameState.getSideMission().isEmpty())
			drawPirateMission= AssetLoader.wrapText(Game.texts.get(69), Game.screenWidth - 2 * margin - 4);
		else
		{
			missionFaceImgs= FaceTables.loadFaceImages(GameState.getSideMission().getOwner().getPortrait());
			drawPirateMission= AssetLoader.wrapText(GameState.getSideMission().getOwner().getDescription(), Game.screenWidth - 2 * margin - 4);
		}		
		
		scrollbarPosY= startY;
		// The view runs from startY to 21 px above the screen bottom; with screenHeight 320 it is
		// 279 px.
		viewHeight = Game.screenHeight - scrollbarPosY - 16 - 5;
		viewWidth= Game.screenWidth - 2 * margin;
		// The sum mirrors render(): 20 + 4 around the main text, then 22 + BOX_HEIGHT + 2 for the
		// side header and portrait, so 48 + BOX_HEIGHT besides the two text heights. An empty side
		// mission draws only a 20 px header, hence BOX_HEIGHT + 4 is taken off below.
		scrollbarHeight= (GameState.isStoryFinished() && !isOnFly ? 0 : AssetLoader.getTextHeight(drawScholarMission)) + AssetLoader.getTextHeight(drawPirateMission) + 2 * 4 + 36 + 4 + FaceTables.BOX_HEIGHT;
		if(GameState.getSideMission().isEmpty())
			scrollbarHeight-= FaceTables.BOX_HEIGHT + 4;
		// Without the main block, render() skips its 20 header + 4, so those 24 px come off.
		if(GameState.isStoryFinished() && !isOnFly)
			scrollbarHeight-= 24;
		
		// scrollbar is only needed when the content does not fit
		scrollbarSize = 0;
		if (scrollbarHeight > viewHeight)
		{
			// The thumb scales with the visible fraction: a 279 px view over 558 px of content
			// gives a 139 px thumb.
			scrollbarSize = (int)(((float)viewHeight / (float)scrollbarHeight) * (float)viewHeight);
			// viewWidth must be updated to inform the paint routines of the semi-permanent scrollbar's existence
			viewWidth -= 5;
		}
		
		// navigation parameter
		showNavMenu= false;
		// Entries are main show (only with a main mission), then side show and side drop, so sel
		// is 0 to 3.
		selCurrent= (GameState.isStoryFinished() || GameState.getMainMission().isEmpty() ? 0 : 1);		
		int sel= (GameState.getSideMission().isEmpty() ? selCurrent : selCurrent + 2);
		
		// With no entries, selStart is null, and the menu softkey and the toggle are disabled.
		selStart= null;
		if (sel > 0)
		{
			selStart= new int[sel];
			for (int ctr = 0; ctr < selStart.length; ctr++) selStart[ctr] = 0;
			selStart[0]= 1;
			selButton= 0;
			
			menuWidth = 0;
			
			// set an appropriate menu width
			if (selCurrent > 0) menuWidth= 18 + AssetLoader.measureTextAt((Game.texts.get(245) + " (" + Game.texts.get(278) + ")"), 0);
			
			if (!GameState.getSideMission().isEmpty())
			{
				// determine the largest of the 2 menu entries
				int tmpWidth= MathUtil.max(18 + AssetLoader.measureTextAt(Game.texts.get(244), 0), 18 + AssetLoader.measureTextAt((Game.texts.get(245) + " (" + Game.texts.get(279) + ")"), 0));
				if (tmpWidth > menuWidth) menuWidth= tmpWidth;
			}
			
			questionBox= new MenuBox();
			// Each entry raises the popup by 10 px, matching the 10 px row spacing used in
			// render().
			menuPosX= Game.screenHeight - 40 - selStart.length * 10;
		}
		
	}

	public final boolean handleKey(int code)
	{
		// The star map closes itself by returning false; the key counts as consumed either way.
		if(showNavList)
		{
			if(!fieldMenu.onKey(code))
				showNavList= false;
			return true;
		}

		if (!showBox)
		{
			// Menu open?
			if (showNavMenu)
			{
				// next entry
				if (code == 64)
				{
					// Next and previous wrap around the list, moving the single 1 flag.
					selStart[selButton]= 0;
					if (selButton < selStart.length - 1) selButton++;
					else selButton= 0;
					selStart[selButton]= 1;
				}
				// previous entry
				if (code == 2)
				{
					selStart[selButton]= 0;
					if (selButton > 0) selButton--;
					else selButton= selStart.length - 1;
					selStart[selButton]= 1;
				}
				// select entry
				if (code == 256)
				{
					// With a main entry, 0 opens the main mission, 1 the side mission and 2 asks
					// to drop; without one, 0 opens the side mission and 1 asks to drop.
					switch (selButton)
					{
						case 0:
						case 1:
							{
								GameMessage source;
								if (selCurrent > 0)
								{
									if (selButton == 0) source= GameState.getMainMission();
									else source= GameState.getSideMission();
								}
								else if (selButton == 0) source= GameState.getSideMission();
								else
								{
									questionBox.show(Game.texts.get(240), true);
									showBox= true;
									showNavMenu= false;
									return true;
								}
								
								// The star map is kept on the game screen and created once; later
								// calls re-enter it with the chosen mission.
								fieldMenu= ((GameScreen)Game.screens[1]).starMap;
								if (fieldMenu == null)
								{
									((GameScreen)Game.screens[1]).starMap= new StarMap(true, source, false, -1);
									fieldMenu= ((GameScreen)Game.screens[1]).starMap;
								}
								else
								{
									fieldMenu.enter(true, source, false, -1);
								}

								showNavList= true;

								break;
							}
						case 2:
							questionBox.show(Game.texts.get(240), true);
							showBox= true;
							break;
					}
					showNavMenu= false;
				}
			}

			// 8192 is the only key reported as unhandled; 16384 also closes an open popup, since
			// it is checked after the popup handling.
			if (code == 8192) return false;
			if ((code == 16384) && (selStart != null)) showNavMenu=!showNavMenu;
		}
		else
		{
			if (code == 4) questionBox.activate();
			if (code == 32)
			{
				questionBox.deactivate();
			}
			// Confirming always closes the box, but only an active box drops the mission.
			if (code == 256)
			{
				if (questionBox.isActive())
				{
					// remove mission from list
					if (GameState.getSideMission().getType() == 0 ||
						GameState.getSideMission().getType() == 3 ||
						GameState.getSideMission().getType() == 5
						)
					{
						ItemStack planetData[]= GameState.getShip().getCargo();
						if(planetData != null)
							for (int ctr = 0; ctr < planetData.length; ctr++)
							{
								if(planetData[ctr].isSelected())
								{
									if(planetData[ctr].getTypeId() == 116)
									{
										GameState.getShip().removeCargo(planetData[ctr].getTypeId(), planetData[ctr].getQuantity());
										takenMission= true;
										break;
									}
								}
							}
					}
					else
					{
						if (GameState.getSideMission().getType() == 11)
						{
							GameState.setPassengers(0);
						}
					}

					// Permanent owners stay active; others are retired with the mission.
					if (!GameState.getSideMission().getOwner().isPermanent()) GameState.getSideMission().getOwner().setActive(false);

					GameState.setSideMission(GameMessage.EMPTY);

					reset();
				}
				showBox= false;
			}
		}
		return true;
	}

	public final void render(int dragOffset, int viewHeight)
	{
		// With the star map open, the arguments go straight to it.
		if (showNavList)
		{
			fieldMenu.onDrag(dragOffset, viewHeight);
			return;
		}

		MenuPainter.drawBackground();
		MenuPainter.drawMessageScreen(Game.texts.get(33), false);
		
		// handle the scroll bar movement
		if (scrollbarSize > 0 && !showNavMenu)
		{
            // dragOffset acts as a key mask: bit 2 scrolls up, clamped at startY; bit 64 scrolls
            // down, clamped so the content bottom meets the view bottom. The step uses the
            // viewHeight parameter, which shadows the field used by the clamps.
            if ((dragOffset & 2) != 0)
            {
				scrollbarPosY += (viewHeight / 8);
				if (scrollbarPosY > startY) scrollbarPosY= startY;
			}
            if ((dragOffset & 64) != 0)
            {
				scrollbarPosY -= (viewHeight / 8);
				if (scrollbarPosY + scrollbarHeight < startY + this.viewHeight)
					scrollbarPosY= startY + this.viewHeight - scrollbarHeight;
			}
		}
		
		MenuPainter.drawSoftkeys((selStart == null ? "" : Game.texts.get(136)), Game.texts.get(65));
		Game.graphics.setColor(0);
		// Content is clipped to the view, and the clip is restored before the scrollbar is drawn
		// outside it.
		Game.graphics.setClip(margin, startY, viewWidth, this.viewHeight);

		int tmpY= scrollbarPosY;
		
		if(!GameState.isStoryFinished() || isOnFly)
		{
			drawItem(tmpY, Game.texts.get(278), scholarIco);
			tmpY+= 20;
			
			AssetLoader.drawLines(drawScholarMission, margin + 4, tmpY, 1);
			tmpY+= 4 + AssetLoader.getTextHeight(drawScholarMission);
		}
		drawItem(tmpY, Game.texts.get(279), pirateIco);
		
		GameMessage msg= GameState.getSideMission();
		// This layout must match the height sum in reset().
		if(msg.isEmpty())
		{
			tmpY+= 20;
		}
		else
		{
			tmpY+= 22;	
			FaceTables.drawFaceFrame(missionFaceImgs, margin, tmpY, 20);

			AssetLoader.drawTextAnchored(msg.getOwner().name,
						  margin + viewWidth,
						  tmpY,
						  msg.getOwner().getStanding() > 0 ? 0 : 1,
						  18);

			AssetLoader.drawTextAnchored(msg.getOwner().getTitle(),
						  margin + viewWidth,
						  tmpY + (AssetLoader.getLineHeight() << 1),
						  1,
						  18);

			tmpY= tmpY + FaceTables.BOX_HEIGHT + 2;
		}
		
		AssetLoader.drawLines(drawPirateMission, margin + 4, tmpY, 1);

		Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);
		
		// draw the scroll bar
		if(scrollbarSize > 0)
		{	
			// Offset is the scrolled fraction of the scroll range times the free track: fully
			// scrolled with a 279 px view, 558 px content and a 139 px thumb gives 279 / 279 * 140
			// = 140, so the thumb ends at the view bottom.
			int tmpH= (int)((float)(startY - scrollbarPosY) / (float)(scrollbarHeight- this.viewHeight) * (float)(this.viewHeight - scrollbarSize));

			// draw the scrollbar framing
			Game.graphics.setColor(MenuPainter.colorFrameInner);
			Game.graphics.drawLine(margin + viewWidth + 3, startY, margin + viewWidth + 3, startY + this.viewHeight - 1);

			// draw the scrollbar
			Game.graphics.setColor(0xFFFF7700);
			Game.graphics.fillRect(margin + viewWidth + 2, startY + tmpH, 3, scrollbarSize);
			Game.graphics.setColor(0xFFB65500);
			Game.graphics.drawLine(margin + viewWidth + 2, startY + 1 + tmpH, margin + viewWidth + 2, startY + scrollbarSize - 2 + tmpH);
			Game.graphics.drawLine(margin + viewWidth + 2, startY + scrollbarSize - 1 + tmpH, margin + viewWidth + 3, startY + scrollbarSize - 1 + tmpH);
			Game.graphics.setColor(0xFFFFD300);
			Game.graphics.drawLine(margin + viewWidth + 3, startY + 1 + tmpH, margin + viewWidth + 3, startY + scrollbarSize - 2+ tmpH);

			// reset drawing color
			Game.graphics.setColor(MenuPainter.colorFrameInner);
		}		
		
		if (this.showNavMenu)
		{
			MenuPainter.fillBackgroundPattern();
			MenuPainter.drawSoftkeys((selStart == null ? "" : Game.texts.get(136)), Game.texts.get(65));
			// Panel height is one 10 px row per entry plus one more, plus 12 px of frame.
			MenuPainter.drawPanel("", 1, menuPosX, menuWidth, 12 + (selStart.length + 1) * 10);

			if (selCurrent > 0) MenuPainter.drawButtonText(Game.texts.get(245) + " (" + Game.texts.get(278) + ")", 1, menuPosX + 15, menuWidth, selStart[0] == 1, false, true);
			if (!GameState.getSideMission().isEmpty())
			{
				// Side entries move down a row when the main entry is shown, and read their flags
				// at selCurrent and selCurrent + 1.
				int tmpBias= selCurrent * 10;
				MenuPainter.drawButtonText(Game.texts.get(245) + " (" + Game.texts.get(279) + ")", 1, menuPosX + 15 + tmpBias, menuWidth, selStart[selCurrent] == 1, false, true);
				MenuPainter.drawButtonText(Game.texts.get(244), 1, menuPosX + 15 + 10 + tmpBias, menuWidth, selStart[selCurrent + 1] == 1, false, true);
			}
		}		

		if (showBox) questionBox.paint();
	}
	
	/**
	 * Draws a section header: a 17 px bar in a 19 px frame, the icon inset 6 px and the title 4 px
	 * past the icon.
	 */
	private void drawItem(int tmpY, String title, Image img)
	{
		// draw new mission base
		Game.graphics.setColor(MenuPainter.colorShadow);
		Game.graphics.fillRect(margin, tmpY, viewWidth, 17);
		Game.graphics.setColor(0x000000);
		Game.graphics.drawRect(margin + 1, tmpY + 1, viewWidth - 3, 16);
		Game.graphics.setColor(MenuPainter.colorFrameInner);
		Game.graphics.drawRect(margin, tmpY, viewWidth - 1, 18);
		MenuPainter.drawCorner(margin, tmpY, false);
			Game.graphics.drawImage(img, margin + 6, tmpY + 4, 20);
		AssetLoader.drawString(title, margin + 6 + img.getWidth() + 4, tmpY + 4, 0);
	}
	
	/**
	 * Stays true until clearMissionTaken() is called, so the caller can react once after a drop
	 * removed cargo.
	 */
	public final boolean isMissionTaken()
	{
		return takenMission;
	}
	
	public final void clearMissionTaken()
	{
		takenMission= false;
	}
}
