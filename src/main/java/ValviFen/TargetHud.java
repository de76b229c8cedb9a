/*
 * Draws each frame's target HUD: it projects the route waypoint, backdrop objects, navigation
 * bodies, targets and asteroids to the screen, and pulls markers that fall outside the screen onto
 * an ellipse near its edge. It also runs dwell timers, so that holding the crosshair
 * (Hud.screenPos) over an object for long enough makes it a selection. drawHud works through these
 * groups in a fixed order, and each pass reads selection fields that earlier passes or earlier
 * frames set, so only one kind of lock advances at a time. projectPoint writes its results to
 * shared fields (screenX, screenY, onScreen, tmpPoint), which each caller reads right after the
 * call. drawTargetInfo then draws the bottom-right info for whatever selection drawHud left, and
 * the getters expose the asteroid and target locks.
 */
package ValviFen;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * HUD: маркеры целей, навигационных точек и астероидов, захват цели удержанием прицела.
 */
public final class TargetHud
{
  /**
   * Scratch copy of the camera view matrix, reused on every projection so none is allocated per
   * call.
   */
  private Formation tmpTransform = new Formation();
  /**
   * Camera-space point from projectPoint, then replaced by the screen position when clamped; also
   * reused as scratch when finding the nearest asteroid.
   */
  private Vec3 tmpPoint = new Vec3();
  /**
   * Input of projectPoint; after camera.isOnScreen the code reads the screen position back from
   * it.
   */
  private Vec3 tmpPoint2 = new Vec3();
  /**
   * General scratch vectors: player position, emitter position and line direction in drawHud,
   * player position in formatDistance.
   */
  private Vec3 tmpRay = new Vec3();
  private Vec3 tmpVec = new Vec3();
  /**
   * Screen position from the last projectPoint call; every draw after a projection reads it, so no
   * other projection may run in between.
   */
  private int screenX;
  private int screenY;
  /**
   * Halved player coordinates, used only by formatDistance.
   */
  private Vec3 tmpBox = new Vec3();
  private Level gameState;
  /**
   * Whether the last projected point lay inside the screen rectangle (edges included), judged
   * before any clamping to the ellipse.
   */
  private boolean onScreen;
  /**
   * Per-frame references that drawHud reloads from the level at its start; drawTargetInfo reads
   * backdropTargets, so drawHud must have run first.
   */
  private SpaceObject[] visibleTargets; private SpaceObject[] backdropTargets; private GameObject[] navPoints; private CheckpointTrack mainTarget;
  private int centerX;
  private int centerY;
  /**
   * Squared semi-axes of the edge ellipse, inset 5 px horizontally and 20 px vertically; on a
   * 240x320 screen these are 115² = 13225 and 140² = 19600.
   */
  private int ellipseRadiusXSq;
  private int ellipseRadiusYSq;
  /**
   * Marker images. In every marker choice node.docked selects the enemy image, node.destroyed the
   * friend image and anything else the neutral one.
   */
  private Image lockonEnemyImage;
  private Image radarEnemyImage;
  private Image lockonFriendImage;
  private Image radarFriendImage;
  private Image lockonWaypointImage;
  private Image lockonNeutralImage;
  private Image radarNeutralImage;
  /**
   * Far brackets, drawn for the locked target when it is on screen but outside the 24000 box
   * around the player.
   */
  private Image bracketEnemyFarImage;
  private Image bracketFriendFarImage;
  private Image waypointLockonImage;
  private Image radarNeutralAltImage;
  private Image radarEnemyLockImage;
  private Image radarFriendLockImage;
  private Image radarNeutralLockImage;
  /**
   * Bracket drawn for busy targets that are dying or retreating, and for such asteroids.
   */
  private Image bracketBoxImage;
  private Image crateImage;
  private Image asteroidImage;
  private Image spaceJunkImage;
  private Image crateVoidImage;
  private Image vortexImage;
  /**
   * Drawn for the route waypoint when it is off screen and the target item is fitted.
   */
  private Image waypointImage;
  private Image jumpgateImage;
  private Image sideMissionImage;
  private Image mainMissionImage;
  /**
   * Sprite sheets: logos and scan use square frames the height of the sheet, bars use 2 px wide
   * strips, and meteor uses 11x11 class icons.
   */
  private Sprite logosSprite;
  private Sprite scanSprite;
  private Sprite meteorSprite;
  /**
   * Frames come in pairs, background then fill: hull uses barFrame+1 and barFrame, shield uses 3
   * and 2.
   */
  private Sprite barsSprite;
  /**
   * Height in pixels (0..16) of the bar fill currently being drawn.
   */
  private int barValue;
  /**
   * Labels indexed by backdrop slot; slot 2 is skipped in drawHud, so its entry is empty.
   */
  private String[] labelTexts = new String[4];
  private String distanceText;
  /**
   * Dwell timers in milliseconds, increased by elapsedTime while the crosshair stays on the same
   * candidate and reset to 0 when it changes or leaves.
   */
  private int lockOnTimer;
  private int junkLockTimer;
  private int navLockTimer;
  private int hoverTimer;
  /**
   * Target under the crosshair whose lock is being timed, or the one taken by auto-combat.
   */
  public SpaceObject hoverTarget;
  /**
   * Target whose normal lock finished; dropped when it retreats or dies.
   */
  public SpaceObject lockedTarget;
  /**
   * Nearest eligible asteroid under the crosshair; its lock is timed by junkLockTimer.
   */
  private SpaceObject junkTarget;
  /**
   * Asteroid whose lock finished with the junk item fitted; cleared at the start of each eligible
   * frame and set again while the crosshair holds.
   */
  private SpaceObject navLockTarget;
  /**
   * Navigation body being timed; navTarget becomes it once navLockTimer passes lockTime.
   */
  private GameObject pendingNavTarget;
  public GameObject navTarget;
  /**
   * Busy or priority target picked either by auto-combat or by a finished combat lock.
   */
  public SpaceObject combatTarget;
  /**
   * Backdrop object under the crosshair and, once hoverTimer passes lockTime, the one selected.
   */
  public SpaceObject hoverCandidate;
  public SpaceObject hoverTargetSelected;
  private SpaceObject[] junkTargets;
  /**
   * True when the player has a target and is not jumping; outside the tutorial that target must
   * also be the renderer ship for selectedIndex. While true, radar hovering and asteroid sampling
   * stop, and a finished nav lock calls enterStation.
   */
  private boolean canSelect;
  /**
   * Index into the current system's member list; navigation point j maps to j - 1.
   */
  private int selectedIndex;
  /**
   * Capabilities read from the ship's fitted items in the constructor.
   */
  private boolean autoTargetEnabled;
  private boolean scanEnabled;
  private boolean hasNavTarget;
  private boolean hasJunkAuto;
  private boolean hasCombatAuto;
  private boolean autoCombat;
  /**
   * Scanner level above 0; needed to hover normal targets and to sample asteroids.
   */
  private boolean hasRadar;
  /**
   * Lock duration in ms for busy or priority targets; lockTime is used for all other locks and
   * defaults to 8000 without the target item.
   */
  private int combatTimeout;
  private int lockTime;
  /**
   * When false, drawHud only marks every target visible and returns, and drawTargetInfo draws
   * nothing.
   */
  public boolean visible;
  /**
   * Indices into junkTargets of up to 4 asteroids under the crosshair this frame; -1 marks an
   * empty slot.
   */
  private int[] nearTargetSlots;
  /**
   * Count for this frame of targets with node.docked that are neither disabled, destroyed nor busy
   * and dying or retreating; it picks the music and is reset at the end of drawHud.
   */
  private int junkCount;

  /**
   * Stores the level, sets the edge ellipse and labels, registers as listener on tracking nodes,
   * loads images and reads fitted items; an exception while loading is printed and construction
   * ends with only the fields assigned so far.
   */
  public TargetHud(Level level)
  {
    this.gameState = level;

    this.centerX = (Game.screenWidth / 2);
    this.centerY = (Game.screenHeight / 2);
    this.ellipseRadiusXSq = ((this.centerX - 5) * (this.centerX - 5));
    this.ellipseRadiusYSq = ((this.centerY - 20) * (this.centerY - 20));
    // Slot 0 label is the tutorial text or the station name, followed by text 40.
    this.labelTexts[0] = new StringBuffer().append(GameState.isTutorial() ? Game.texts.get(238) : GameState.getStation().getName()).append(" ").append(Game.texts.get(40)).toString();
    this.labelTexts[1] = Game.texts.get(271);
    this.labelTexts[2] = "";
    this.labelTexts[3] = Game.texts.get(269);

    GameObject[] sprites;
    // Each TrackingNode among the level sprites gets this HUD as its listener.
    if ((sprites = level.getSprites()) != null) {
      for (int i = 0; i < sprites.length; i++) {
        if ((sprites[i] instanceof TrackingNode)) {
          ((TrackingNode)sprites[i]).setListener(this);
        }
      }
    }
    try
    {
      this.lockonNeutralImage = AssetLoader.loadImage("/Resource/interface/hud_lockon_neutral.HCi", true);
      this.radarNeutralImage = AssetLoader.loadImage("/Resource/interface/hud_radaricon_neutral.HCi", true);
      this.radarNeutralLockImage = AssetLoader.loadImage("/Resource/interface/hud_radaricon_neutral_lock.HCi", true);
      this.lockonEnemyImage = AssetLoader.loadImage("/Resource/interface/hud_lockon_enemy.HCi", true);
      this.radarEnemyImage = AssetLoader.loadImage("/Resource/interface/hud_radaricon_enemy.HCi", true);
      this.radarEnemyLockImage = AssetLoader.loadImage("/Resource/interface/hud_radaricon_enemy_lock.HCi", true);
      this.lockonFriendImage = AssetLoader.loadImage("/Resource/interface/hud_lockon_friend.HCi", true);
      this.radarFriendImage = AssetLoader.loadImage("/Resource/interface/hud_radaricon_friend.HCi", true);
      this.radarFriendLockImage = AssetLoader.loadImage("/Resource/interface/hud_radaricon_friend_lock.HCi", true);
      this.lockonWaypointImage = AssetLoader.loadImage("/Resource/interface/hud_lockon_waypoint.HCi", true);
      this.waypointLockonImage = AssetLoader.loadImage("/Resource/interface/hud_lockon_waypoint.HCi", true);
      this.radarNeutralAltImage = AssetLoader.loadImage("/Resource/interface/hud_radaricon_neutral.HCi", true);

      Image img;
      // Hull and shield bars are 2 px wide frames of full image height, drawn in pairs as
      // background and clipped fill.
      this.barsSprite = new Sprite(img = AssetLoader.loadImage("/Resource/interface/hud_bars.HCi", true), 2, img.getHeight());
      this.logosSprite = new Sprite(img = AssetLoader.loadImage("/Resource/interface/logos_small.HCi", true), img.getHeight(), img.getHeight());
      // Reference pixel at the frame's bottom-right corner, so setRefPixelPosition anchors the
      // logo by that corner.
      this.logosSprite.defineReferencePixel(img.getHeight(), img.getHeight());

      this.bracketEnemyFarImage = AssetLoader.loadImage("/Resource/interface/bracket_enemy_far.HCi", true);
      this.bracketFriendFarImage = AssetLoader.loadImage("/Resource/interface/bracket_friend_far.HCi", true);
      this.bracketBoxImage = AssetLoader.loadImage("/Resource/interface/bracket_box.HCi", true);
      this.crateImage = AssetLoader.loadImage("/Resource/interface/hud_crate.HCi", true);
      this.spaceJunkImage = AssetLoader.loadImage("/Resource/interface/hud_spacejunk.HCi", true);
      this.asteroidImage = AssetLoader.loadImage("/Resource/interface/hud_asteroid.HCi", true);
      this.crateVoidImage = AssetLoader.loadImage("/Resource/interface/hud_crate_void.HCi", true);
      this.vortexImage = AssetLoader.loadImage("/Resource/interface/hud_vortex.HCi", true);
      this.waypointImage = AssetLoader.loadImage("/Resource/interface/hud_waypoint.HCi", true);
      this.jumpgateImage = AssetLoader.loadImage("/Resource/interface/menu_map_jumpgate.HCi", true);
      this.scanSprite = new Sprite(img = AssetLoader.loadImage("/Resource/interface/hud_scanprocess_anim_png24.HCi", true), img.getHeight(), img.getHeight());
      // Scan animation is centred on its reference point, so it is drawn centred on the crosshair.
      this.scanSprite.defineReferencePixel(img.getHeight() / 2, img.getHeight() / 2);
      this.meteorSprite = new Sprite(img = AssetLoader.loadImage("/Resource/interface/hud_meteor_class.HCi", true), 11, 11);
      // Class icons are anchored by their bottom-right corner as well.
      this.meteorSprite.defineReferencePixel(11, 11);

      // Fitted items are looked up by function id; a null result means the item is absent.
      ItemStack junkRadarItem = GameState.getShip().findByFunction(19);
      ItemStack targetRadarItem = GameState.getShip().findByFunction(17);
      ItemStack combatRadarItem = GameState.getShip().findByFunction(13);

      this.hasJunkAuto = (junkRadarItem != null);

      // The target item's parameters 29 and 28 are on/off flags (1 means on), and parameter 27 is
      // the lock time in ms.
      if (targetRadarItem != null) {
        this.hasNavTarget = true;
        this.autoTargetEnabled = (targetRadarItem.lookup(29) == 1);
        this.scanEnabled = (targetRadarItem.lookup(28) == 1);
        this.lockTime = targetRadarItem.lookup(27);
      } else {
        this.hasNavTarget = false;
        this.autoTargetEnabled = false;
        this.scanEnabled = false;
        this.lockTime = 8000;
      }

      if (combatRadarItem != null) {
        this.hasCombatAuto = true;
        // Combat item parameter 21 turns auto-combat on when it is 1, and parameter 22 gives the
        // combat lock time.
        this.autoCombat = (combatRadarItem.lookup(21) == 1);
        this.combatTimeout = combatRadarItem.lookup(22);
      } else {
        this.hasCombatAuto = false;
        this.combatTimeout = 0;
        this.autoCombat = false;
      }

      this.hasRadar = (GameState.getScannerLevel() > 0);
      this.junkCount = 0;
      this.visible = true;
      // All five slots start empty (-1).
      this.nearTargetSlots = new int[5];
      for (int i = 0; i < this.nearTargetSlots.length; i++) {
        this.nearTargetSlots[i] = -1;
      }
      return;
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Drops level and frame references; call it only once the HUD is no longer drawn, since drawHud
   * and formatDistance use them.
   */
  public final void release()
  {
    this.visibleTargets = null;
    this.backdropTargets = null;
    this.mainTarget = null;
    this.gameState = null;
    this.tmpRay = null;
    this.tmpVec = null;
    this.tmpPoint = null;
  }

  /**
   * Transforms worldPos into camera space in tmpPoint; y and z are negated, so z < 0 below means
   * the point is behind the camera. The screen position is read from tmpPoint2 and stored in
   * screenX/screenY, and onScreen is set before any clamping.
   */
  private void projectPoint(Camera2 camera, Vec3 worldPos)
  {
    this.tmpPoint2.set(worldPos);
    this.tmpPoint = camera.view.copyTo(this.tmpTransform).transform(this.tmpPoint2, this.tmpPoint);
    this.tmpPoint.y = (-this.tmpPoint.y);
    this.tmpPoint.z = (-this.tmpPoint.z);
    camera.isOnScreen(this.tmpPoint2);

    this.screenX = this.tmpPoint2.x;
    this.screenY = this.tmpPoint2.y;
    this.onScreen = ((this.screenX <= Game.screenWidth) && (this.screenX >= 0) && (this.screenY <= Game.screenHeight) && (this.screenY >= 0));

    // точка позади камеры или за экраном: прижимаем маркер к эллипсу по краю экрана
    if ((this.tmpPoint.z < 0) || (!this.onScreen)) {
      Vec3 out = this.tmpPoint;
      int y = this.screenY;
      int x = this.screenX;
      out.x = x;
      out.y = y;
      // Offsets run from the point toward the anchor 10 px above the screen centre, and sq is the
      // point's normalised ellipse measure (1 on the ellipse, above 1 outside). For (400,150) on
      // 240x320: dx = -280, dy = 0, so sq = 78400/13225 ≈ 5.93.
      float dx = this.centerX - x;
      float dy = this.centerY - 10 - y;
      float sq;
      if ((sq = dx * dx / this.ellipseRadiusXSq + dy * dy / this.ellipseRadiusYSq) >= 0.0F) {
        float t = (sq - MathUtil.sqrt((long)(sq * 4096.0F)) / 4096.0F) / sq;

        // The marker moves fraction t of the way toward the anchor only when t lies in 0..1;
        // otherwise the raw projection is kept.
        if ((0.0F <= t) && (t <= 1.0F)) {
          out.x = ((int)(x + dx * t));
          out.y = ((int)(y + dy * t));
        }
      }
      this.tmpPoint = out;
      this.screenX = this.tmpPoint.x;
      this.screenY = this.tmpPoint.y;
    }
  }

  /**
   * Projects the entity's world position, which transformPoint writes into tmpPoint2.
   */
  private void projectEntity(Camera2 camera, SpaceObject entity)
  {
    projectPoint(camera, entity.transformPoint(this.tmpPoint2));
  }

  /**
   * Runs five passes in order: route waypoint, backdrop, navigation bodies, targets, asteroids.
   * Each pass draws markers and advances one dwell timer by elapsedTime (ms), and a pass is held
   * back while an earlier selection exists. It ends by choosing music from junkCount.
   */
  public final void drawHud(Ship player, Camera2 camera, CameraRig rig, HudOverlay hudOverlay, int elapsedTime)
  {
    int j;
    // Hidden HUD: targets are made visible so they still render, and no timer advances this frame.
    if (!this.visible) {
      SpaceObject[] targets;
      if ((targets = this.gameState.getTargets()) != null) {
        for (j = 0; j < targets.length; j++) {
          targets[j].visible = true;
        }
      }
      return;
    }
    GameMessage message;
    // A current message that is non-empty and of a type other than 11 or 0 blocks a finished nav
    // lock from selecting.
    boolean hasActiveMessage = (!(message = GameState.getCurrentMessage()).isEmpty()) && (message.getType() != 11) && (message.getType() != 0);

    // While player input is locked, no hover is detected and no timer is updated; markers are
    // still drawn.
    boolean playerBusy = this.gameState.getPlayer().isInputLocked();
    boolean simpleMode = GameState.isTutorial();

    this.visibleTargets = this.gameState.getTargets();
    this.backdropTargets = this.gameState.getBackdrop();
    this.mainTarget = this.gameState.getRoute();
    this.junkTargets = this.gameState.getEnemies();
    this.navPoints = this.gameState.getRenderer().getBodies();

    if (!simpleMode) {
      // Outside the tutorial the player's target must also equal the renderer ship at the index of
      // the member at selectedIndex.
      this.canSelect = ((this.gameState.getPlayer().hasTarget()) && (!this.gameState.getPlayer().isJumping()) && (this.gameState.getPlayer().getTarget() == this.gameState.getRenderer().getShips()[GameState.getCurrentSystem().indexOf(GameState.getCurrentSystem().getMembers()[this.selectedIndex])]));
    }
    else
    {
      this.canSelect = ((this.gameState.getPlayer().hasTarget()) && (!this.gameState.getPlayer().isJumping()));
    }

    // Route waypoint: on screen it gets the lock-on marker and the distance; off screen only the
    // clamped icon is drawn, and only with the target item.
    if ((this.mainTarget != null) && (this.mainTarget.getCurrent() != null)) {
      projectEntity(camera, this.mainTarget.getCurrent());
      this.distanceText = formatDistance(this.mainTarget.getCurrent().x, this.mainTarget.getCurrent().y, this.mainTarget.getCurrent().z, player);

      if (this.onScreen) {
        Game.graphics.drawImage(this.lockonWaypointImage, this.screenX, this.screenY, 3);
        AssetLoader.drawString(this.distanceText, this.screenX - 8, this.screenY + 8, 1);
      } else if (this.hasNavTarget) {
        Game.graphics.drawImage(this.waypointImage, this.screenX, this.screenY, 3);
      }
    }

    // Any asteroid, combat or nav selection stops backdrop objects from being hovered.
    boolean navOrCombatActive = (this.navLockTarget != null) || (this.combatTarget != null) || (this.navTarget != null);
    boolean foundHoverBackdrop = false;

    if (this.backdropTargets != null) {
      for (j = 0; j < this.backdropTargets.length; j++) {
        // Slot 2 is skipped, and so are null or disabled entries.
        if ((j != 2) && (this.backdropTargets[j] != null) && (this.backdropTargets[j].isEnabled()))
        {
          projectEntity(camera, this.backdropTargets[j]);

          if (this.onScreen) {
            // Only the first backdrop object found within the 60x60 box around the crosshair is
            // taken, and slot 3 is never hovered. With the crosshair at (120,160), x must be
            // 91..149 and y 131..189 (strict bounds).
            if ((!navOrCombatActive) && (!foundHoverBackdrop) && (!playerBusy) && (j != 3))
            {
              int left = Hud.screenPos.x - 30;
              int top = Hud.screenPos.y - 30;
              if ((this.screenX > left) && (this.screenX < left + 60) && (this.screenY > top) && (this.screenY < top + 60))
              {
                // A new candidate restarts the timer, so the whole lockTime must pass over that
                // one object.
                if (this.hoverCandidate != this.backdropTargets[j]) {
                  this.hoverTimer = 0;
                }
                this.hoverCandidate = this.backdropTargets[j];
                foundHoverBackdrop = true;
              }
            }

            this.tmpRay = player.applyEffect(this.tmpRay);
            this.tmpVec = this.backdropTargets[j].node.applyEffect(this.tmpVec);

            if (j != 3) {
              Game.graphics.drawImage(this.waypointLockonImage, this.screenX, this.screenY, 3);
            }
            // Slot 0 text starts 25 px right of the marker and the others 5 px, leaving room for
            // the icon.
            AssetLoader.drawString(this.labelTexts[j], j == 0 ? this.screenX + 25 : this.screenX + 5, this.screenY, 0);

            // Slots 0 and 1 show distance from their spawn point; outside the tutorial slot 0 also
            // shows the rank, which moves the distance line to +20.
            if (j < 2)
              if ((j == 0) && (!simpleMode)) {
                AssetLoader.drawString(new StringBuffer().append(Game.texts.get(37)).append(": ").append(GameState.getStation().getRank()).toString(), j == 0 ? this.screenX + 25 : this.screenX + 5, this.screenY + 10, 1);

                this.distanceText = formatDistance(this.backdropTargets[j].spawnX, this.backdropTargets[j].spawnY, this.backdropTargets[j].spawnZ, player);
                AssetLoader.drawString(this.distanceText, j == 0 ? this.screenX + 25 : this.screenX + 5, this.screenY + 20, 1);
              } else {
                this.distanceText = formatDistance(this.backdropTargets[j].spawnX, this.backdropTargets[j].spawnY, this.backdropTargets[j].spawnZ, player);
                AssetLoader.drawString(this.distanceText, j == 0 ? this.screenX + 25 : this.screenX + 5, this.screenY + 10, 1);
              }
          }
          else if (j == 3) {
            // Off-screen slot 3 is shown as a vortex icon at its clamped edge position.
            Game.graphics.drawImage(this.vortexImage, this.screenX, this.screenY, 3);
          }
        }
      }

      if (!playerBusy) {
        // The backdrop selection is rebuilt each frame, so it lasts only while the crosshair stays
        // and hoverTimer is past lockTime.
        if (this.hoverTargetSelected != null) {
          if (this.hoverTargetSelected.isDying()) {
            this.hoverTargetSelected = null;
          }
          this.hoverTargetSelected = null;
        }

        // A lock or scan block keeps the timer from running and clears the candidate unless a
        // selection exists.
        if ((foundHoverBackdrop) && (!this.gameState.getPlayer().isLockBlocked()) && (!this.gameState.getPlayer().isScanBlocked()))
        {
          this.hoverTimer += elapsedTime;
          if (this.hoverTimer > this.lockTime) {
            this.hoverTargetSelected = this.hoverCandidate;
          }

          if (this.hoverTimer > 0)
            if ((this.hoverCandidate != null) && (!this.hoverCandidate.equals(this.hoverTargetSelected)))
            {
              // Progress frame = (frames - 2) * hoverTimer / lockTime; with 12 frames, lockTime
              // 8000 and 4000 ms held this gives frame 5. After selection, frame frames-2 blinks
              // with the pulse phase.
              this.scanSprite.setFrame((int)((this.scanSprite.getRawFrameCount() - 2) * ((float)this.hoverTimer / this.lockTime)));
              this.scanSprite.setRefPixelPosition(Hud.screenPos.x, Hud.screenPos.y);
              this.scanSprite.paint(Game.graphics);
            } else if (MenuPainter.isPulsePhase())
            {
              this.scanSprite.setFrame(this.scanSprite.getRawFrameCount() - 2);
              this.scanSprite.setRefPixelPosition(Hud.screenPos.x, Hud.screenPos.y);
              this.scanSprite.paint(Game.graphics); }
        }
        else
        {
          // The candidate is forgotten only when nothing is selected; the timer resets either way.
          if (this.hoverTargetSelected == null) {
            this.hoverCandidate = null;
          }
          this.hoverTimer = 0;
        }
      }

    }

    // Asteroid, combat or backdrop selections stop navigation bodies from being hovered.
    boolean navSelectionActive = (this.navLockTarget != null) || (this.combatTarget != null) || (this.hoverTargetSelected != null);
    boolean foundNavPoint = false;

    if (this.navPoints != null) {
      // Body 0 is skipped; body j stands for system member j - 1.
      for (j = 1; j < this.navPoints.length; j++) {
        projectPoint(camera, this.navPoints[j].getWorldPosition(this.tmpPoint2));

        if (this.onScreen)
        {
          int[] navIds = GameState.getCurrentSystem().getMembers();
          boolean isCurrentLocation = (navIds[(j - 1)] == GameState.getStation().getId());
          boolean drewJumpIcon = false;

          // Jump icon on the body at the system's kind index, unless it is the current station;
          // mission icons move 14 px right after it.
          if ((GameState.getCurrentSystem().getKindIndex() == j - 1) && (!isCurrentLocation)) {
            Game.graphics.drawImage(this.jumpgateImage, this.screenX + 10, this.screenY - 10, 0);
            drewJumpIcon = true;
          }

          boolean drewMissionMarker = false;
          GameMessage mainMission = GameState.getMainMission();
          GameMessage sideMission = GameState.getSideMission();

          if ((mainMission != null) && (!mainMission.isEmpty()) && (navIds[(j - 1)] == mainMission.getLevel()) && (!isCurrentLocation))
          {
            // Mission images are loaded on first use; main and side markers share a position, so a
            // side marker covers a main one.
            if (this.mainMissionImage == null) {
              this.mainMissionImage = AssetLoader.loadImage("/Resource/interface/menu_map_mainmission.HCi", true);
            }
            Game.graphics.drawImage(this.mainMissionImage, this.screenX + 10 + (drewJumpIcon ? 14 : 0), this.screenY - 10, 0);
            drewMissionMarker = true;
          }

          if ((sideMission != null) && (!sideMission.isEmpty()) && (navIds[(j - 1)] == sideMission.getLevel()) && (!isCurrentLocation))
          {
            if (this.sideMissionImage == null) {
              this.sideMissionImage = AssetLoader.loadImage("/Resource/interface/menu_map_sidemission.HCi", true);
            }
            Game.graphics.drawImage(this.sideMissionImage, this.screenX + 10 + (drewJumpIcon ? 14 : 0), this.screenY - 10, 0);
            drewMissionMarker = true;
          }

          if ((!navSelectionActive) && (!foundNavPoint) && (!playerBusy)) {
            // The planet sprite gets a 100 px box and other bodies 30 px, e.g. 30 >> 1 = 15 px on
            // each side. The planet never becomes pending, but its name is still shown.
            int hitRadius = SpaceScene.planetSpriteIndex == j ? 100 : 30;
            int left = Hud.screenPos.x - (hitRadius >> 1);
            int top = Hud.screenPos.y - (hitRadius >> 1);

            if ((this.screenX > left) && (this.screenX < left + hitRadius) && (this.screenY > top) && (this.screenY < top + hitRadius))
            {
              if (j != SpaceScene.planetSpriteIndex) {
                if (this.pendingNavTarget != this.navPoints[j]) {
                  this.navLockTimer = 0;
                }
                this.selectedIndex = (j - 1);
                this.pendingNavTarget = this.navPoints[j];
                foundNavPoint = true;
              }

              // Name offsets add 14 px for each icon drawn before it.
              AssetLoader.drawString(LevelNames.getNames()[(j - 1)], this.screenX + 10 + (drewJumpIcon ? 14 : 0) + (drewMissionMarker ? 14 : 0), this.screenY - 10, 0);
            }

          }

        }

      }

      // The nav timer runs only when no backdrop object is hovered this frame; navTarget is
      // cleared each frame and set again while the lock holds.
      if ((!foundHoverBackdrop) && (!playerBusy)) {
        if (this.navTarget != null) {
          this.navTarget = null;
        }

        if ((foundNavPoint) && (!this.gameState.getPlayer().isLockBlocked())) {
          this.navLockTimer += elapsedTime;

          if (this.navLockTimer > this.lockTime) {
            // With an active message, status 21 is shown instead; the timer is not reset, so this
            // repeats every frame it stays past lockTime.
            if (hasActiveMessage)
            {
              hudOverlay.setStatusMessage(21, this.gameState.getPlayer());
            } else {
              this.navTarget = this.pendingNavTarget;

              // With the player's target matching the selected member, a finished lock enters the
              // station through the rig.
              if (this.canSelect) {
                this.gameState.getPlayer().enterStation(rig);
              }
            }
          }

          // Same progress and pulse display as the backdrop lock, hidden while a message is active
          // and the pulse hidden while jumping.
          if ((this.navLockTimer > 0) && (!hasActiveMessage)) {
            if ((this.pendingNavTarget != null) && (!this.pendingNavTarget.equals(this.navTarget)))
            {
              this.scanSprite.setFrame((int)((this.scanSprite.getRawFrameCount() - 2) * ((float)this.navLockTimer / this.lockTime)));
              this.scanSprite.setRefPixelPosition(Hud.screenPos.x, Hud.screenPos.y);
              this.scanSprite.paint(Game.graphics);
            } else if ((!this.gameState.getPlayer().isJumping()) && (MenuPainter.isPulsePhase()))
            {
              this.scanSprite.setFrame(this.scanSprite.getRawFrameCount() - 2);
              this.scanSprite.setRefPixelPosition(Hud.screenPos.x, Hud.screenPos.y);
              this.scanSprite.paint(Game.graphics); }
          }
        }
        else
        {
          // The pending body is kept while a nav selection exists; otherwise both it and the timer
          // reset.
          if (this.navTarget == null) {
            this.pendingNavTarget = null;
          }
          this.navLockTimer = 0;
        }

      }

    }

    // A lock on a retreating or dying target is dropped, and navSelectionActive is cleared so this
    // frame's lock timer can run again.
    if ((this.lockedTarget != null) && ((this.lockedTarget.isRetreating()) || (this.lockedTarget.isDying()))) {
      this.lockedTarget = null;
      navSelectionActive = false;
      this.hoverTarget = null;
    }

    boolean foundHoverTarget = false;

    // Targets are drawn only when the target item is fitted.
    if ((this.hasNavTarget) && (this.visibleTargets != null)) {
      for (j = 0; j < this.visibleTargets.length; j++) {
        SpaceObject target;
        // Inactive nodes are skipped, and so are retreating targets unless busy.
        if (((target = this.visibleTargets[j]).node.isActive()) && ((!target.isRetreating()) || (target.isBusy))) {
          projectEntity(camera, target);

          // 1 for busy targets that are dying or retreating; these get brackets and crate icons
          // and can become combat targets.
          int dyingBusinessTarget = ((target.isBusy) && ((target.isDying()) || (target.isRetreating()))) ? 1 : 0;

          if (((!target.isDying()) && (!target.isRetreating())) || (target.isBusy))
          {
            boolean isLockedTarget = target.equals(this.lockedTarget);

            Emitter[] emitterGroup;
            // For each active emitter of kind 6 or 7 in player world slot 1 that reaches this
            // target, a line is drawn from the target marker toward the emitter's screen position.
            if ((!target.isDying()) && (this.gameState.getPlayer().world.hasSlot(1)) && ((emitterGroup = this.gameState.getPlayer().world.slots[1]) != null)) {
              Game.graphics.setStrokeStyle(1);

              for (int k = 0; k < emitterGroup.length; k++) { Emitter emitter;

                if (((emitter = emitterGroup[k]) != null) && ((emitter.kind == 7) || (emitter.kind == 6)) && (emitter.active))
                {
                  this.tmpRay.set(emitter.positions[0]);
                  this.tmpVec = target.transformPoint(this.tmpVec);
                  this.tmpVec.subtract(this.tmpRay);

                  int dist;
                  // Only targets inside emitter range get a line; e.g. dist 300 of range 600 gives
                  // ratio 0.5 and colour 0xFF7F7F00.
                  if ((dist = this.tmpVec.length()) < emitter.getRange()) {
                    float ratio;
                    if ((ratio = (float)dist / emitter.getRange()) > 1.0F) {
                      ratio = 1.0F;
                    }

                    // цвет линии от зелёного (близко) к красному (на пределе дальности)
                    Game.graphics.setColor(0xFF000000 | (int)(ratio * 255.0F) << 16 | (int)((1.0F - ratio) * 255.0F) << 8);

                    // The emitter position is projected with the scene camera and read back from
                    // tmpRay as screen coordinates.
                    Game.scene.getCamera().isOnScreen(this.tmpRay);

                    this.tmpVec.x = this.screenX;
                    this.tmpVec.y = this.screenY;
                    this.tmpVec.z = 0;
                    // The direction from the emitter to the marker is flattened to 2D and shifted
                    // left 12 bits before normalize; after scaling it is added to the emitter
                    // point, and the line ends there.
                    this.tmpVec.subtract(this.tmpRay);

                    this.tmpVec.z = 0;
                    this.tmpVec.x <<= 12;
                    this.tmpVec.y <<= 12;
                    this.tmpVec.normalize();
                    this.tmpVec.scale(16);
                    this.tmpRay.add(this.tmpVec);

                    Game.graphics.drawLine(this.screenX, this.screenY, this.tmpRay.x, this.tmpRay.y);
                  }
                }
              }
              Game.graphics.setStrokeStyle(0);
            }

            // Counted targets select music 3 at the end of drawHud.
            if ((!target.isDisabled) && (!target.isDestroyed) && (dyingBusinessTarget == 0) && (target.node.docked))
            {
              this.junkCount += 1;
            }

            if (this.onScreen) {
              this.tmpRay = player.applyEffect(this.tmpRay);
              this.tmpVec = target.node.applyEffect(this.tmpVec);

              // Near means within 24000 on every axis of the player (a box, not a sphere) and type
              // other than 9996; near targets get bars, far ones a single icon and visible =
              // false.
              if ((this.tmpRay.x - this.tmpVec.x <= 24000) && (this.tmpRay.x - this.tmpVec.x >= -24000) && (this.tmpRay.y - this.tmpVec.y <= 24000) && (this.tmpRay.y - this.tmpVec.y >= -24000) && (this.tmpRay.z - this.tmpVec.z <= 24000) && (this.tmpRay.z - this.tmpVec.z >= -24000) && (target.getTypeId() != 9996))
              {
                target.visible = true;

                if (dyingBusinessTarget != 0) {
                  String[] relationNames = {"\u041d\u0435\u0439\u0442\u0440\u0430\u043b\u044c\u043d\u044b\u0439",
                      "\u0412\u0440\u0430\u0436\u0434\u0435\u0431\u043d\u044b\u0439",
                      "\u0414\u0440\u0443\u0436\u0435\u043b\u044e\u0431\u043d\u044b\u0439"};
                  Game.graphics.drawImage(this.bracketBoxImage, this.screenX, this.screenY, 3);
                } else {
                  // Bar frame base by relation: docked 0, destroyed 6, otherwise 4.
                  int barFrame = target.node.docked ? 0 : target.node.destroyed ? 6 : 4;

                  // Hull percent becomes 0..16 px; at 75% barValue is 12, so the clip keeps rows
                  // screenY+4..screenY+7 of the 16 px fill, and the bar rises from the bottom.
                  this.barValue = (int)(target.node.getHullPercent() / 100.0F * 16.0F);
                  this.barsSprite.setFrame(barFrame + 1);
                  this.barsSprite.setPosition(this.screenX + 8 + 2, this.screenY - 8);
                  this.barsSprite.paint(Game.graphics);

                  this.barsSprite.setFrame(barFrame);
                  Game.graphics.setClip(0, this.screenY - 8 + 16 - this.barValue, Game.screenWidth, this.barValue);
                  this.barsSprite.paint(Game.graphics);
                  // The clip is restored to the full screen after each fill so later drawing is
                  // not cut.
                  Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                  // Shield bar uses the same clipping 5 px right of the hull bar.
                  this.barValue = (int)(target.node.getShieldPercent() / 100.0F * 16.0F);
                  this.barsSprite.setFrame(3);
                  this.barsSprite.setPosition(this.screenX + 8 + 7, this.screenY - 8);
                  this.barsSprite.paint(Game.graphics);

                  this.barsSprite.setFrame(2);
                  Game.graphics.setClip(0, this.screenY - 8 + 16 - this.barValue, Game.screenWidth, this.barValue);
                  this.barsSprite.paint(Game.graphics);
                  Game.graphics.setClip(0, 0, Game.screenWidth, Game.screenHeight);

                  if (isLockedTarget) {
                    Image lockMarker = target.node.docked ? this.lockonEnemyImage : target.node.destroyed ? this.lockonFriendImage : this.lockonNeutralImage;
                    String[] relationNames = {"\u041d\u0435\u0439\u0442\u0440\u0430\u043b\u044c\u043d\u044b\u0439",
                        "\u0412\u0440\u0430\u0436\u0434\u0435\u0431\u043d\u044b\u0439",
                        "\u0414\u0440\u0443\u0436\u0435\u043b\u044e\u0431\u043d\u044b\u0439"};
                    Game.graphics.drawImage(lockMarker, this.screenX, this.screenY, 3);
                  }
                }
              }
              else {
                // Far or busy markers: bracket for busy, far bracket or neutral lock-on for the
                // locked target, radar icon otherwise.
                Image markerImage = dyingBusinessTarget != 0 ? this.bracketBoxImage : isLockedTarget ? target.node.docked ? this.bracketEnemyFarImage : target.node.destroyed ? this.bracketFriendFarImage : this.lockonNeutralImage : target.node.docked ? this.radarEnemyImage : target.node.destroyed ? this.radarFriendImage : this.radarNeutralImage;

                Game.graphics.drawImage(markerImage, this.screenX, this.screenY, 3);
                target.visible = false;
              }

              // Hover rules: no scan block; destroyed targets only when busy; busy ones only when
              // dying; after one is found, only priority targets can take over.
              if ((!this.gameState.getPlayer().isScanBlocked()) && ((!target.isDestroyed) || (dyingBusinessTarget != 0)) && ((!foundHoverTarget) || (target.priority)) && (((dyingBusinessTarget != 0) && (target.isDying())) || (dyingBusinessTarget == 0)))
              {
                // With auto-combat and no combat target, the first eligible busy target is taken
                // at once with no timer.
                if ((dyingBusinessTarget != 0) && (this.combatTarget == null) && (this.autoCombat))
                {
                  this.combatTarget = target;
                  foundHoverTarget = true;
                  this.hoverTarget = target;
                } else {
                  int left = Hud.screenPos.x - 30;
                  int top = Hud.screenPos.y - 30;
                  // Within the 60x60 box, busy targets need the combat item, and others need radar
                  // without canSelect.
                  if ((this.screenX > left) && (this.screenX < left + 60) && (this.screenY > top) && (this.screenY < top + 60) && (((dyingBusinessTarget != 0) && (this.hasCombatAuto)) || ((this.hasRadar) && (!this.canSelect))))
                  {
                    // Switching targets restarts the lock timer.
                    if (this.hoverTarget != target) {
                      this.lockOnTimer = 0;
                    }
                    this.hoverTarget = target;
                    foundHoverTarget = true;
                  }
                }
              }
            } else if (dyingBusinessTarget != 0) {
              // Off-screen busy targets show the radar base with a junk, void-crate (kindId 9) or
              // crate icon.
              Game.graphics.drawImage(this.radarNeutralAltImage, this.screenX, this.screenY, 3);
              Game.graphics.drawImage(this.visibleTargets[j].isDestroyed ? this.spaceJunkImage : this.visibleTargets[j].kindId == 9 ? this.crateVoidImage : this.crateImage, this.screenX, this.screenY, 3);
            } else {
              // Off-screen normal targets get radar icons in lock or plain form by relation.
              Image radarImage = target.node.docked ? isLockedTarget ? this.radarEnemyLockImage : this.radarEnemyImage : target.node.destroyed ? isLockedTarget ? this.radarFriendLockImage : this.radarFriendImage : isLockedTarget ? this.radarNeutralLockImage : this.radarNeutralImage;

              Game.graphics.drawImage(radarImage, this.screenX, this.screenY, 3);
            }
          }
        }
      }
      // Lock timing is skipped while locks are blocked, input is locked or another selection
      // holds.
      if ((!this.gameState.getPlayer().isLockBlocked()) && (!playerBusy) && (!navSelectionActive))
      {
        // 1 when the hovered target is busy and dying or retreating; busy and priority targets
        // take the combat path.
        int combatActive = ((this.hoverTarget != null) && (this.hoverTarget.isBusy) && ((this.hoverTarget.isDying()) || (this.hoverTarget.isRetreating()))) ? 1 : 0;

        if ((this.lockedTarget != null) && ((this.lockedTarget.isRetreating()) || (this.lockedTarget.isDying())))
        {
          this.lockedTarget = null;
        }

        if (foundHoverTarget) {
          this.lockOnTimer += elapsedTime;

          // Normal locks finish after lockTime, combat or priority locks after combatTimeout.
          if (this.lockOnTimer > ((combatActive == 0) && (!this.hoverTarget.priority) ? this.lockTime : this.combatTimeout))
          {
            if ((combatActive == 0) && (!this.hoverTarget.priority))
            {
              // A new normal lock with auto-targeting and within the 24000 box reports the first
              // loot id with a count above 0, or status 22 when the target has no loot table.
              if (this.lockedTarget != this.hoverTarget) {
                this.lockedTarget = this.hoverTarget;

                if (this.autoTargetEnabled) {
                  this.tmpRay = player.applyEffect(this.tmpRay);
                  this.tmpVec = this.lockedTarget.node.applyEffect(this.tmpVec);

                  if ((this.tmpRay.x - this.tmpVec.x <= 24000) && (this.tmpRay.x - this.tmpVec.x >= -24000) && (this.tmpRay.y - this.tmpVec.y <= 24000) && (this.tmpRay.y - this.tmpVec.y >= -24000) && (this.tmpRay.z - this.tmpVec.z <= 24000) && (this.tmpRay.z - this.tmpVec.z >= -24000))
                  {
                    // пары (id предмета, количество): сообщаем о первом непустом
                    int[] loot = this.lockedTarget.lootTable;

                    if (this.lockedTarget.lootTable != null) {
                      for (int i = 0; i < loot.length; i += 2) {
                        if (loot[(i + 1)] > 0) {
                          hudOverlay.queueMessage(loot[i], 1, false, false, false, true);
                          break;
                        }
                      }
                    }
                    else
                      hudOverlay.setStatusMessage(22, this.gameState.getPlayer());
                  }
                }
              }
            }
            else {
              // Without the combat item the combat target is cleared again and status 9 is shown.
              this.combatTarget = this.hoverTarget;

              if (!this.hasCombatAuto) {
                hudOverlay.setStatusMessage(9, this.gameState.getPlayer());
                this.combatTarget = null;
              }

            }

            // Timer restarts after each finished lock, so the check and message repeat every full
            // period while the crosshair holds.
            this.lockOnTimer = 0;
          }

          // Combat progress starts after 500 ms: frame = (frames - 2) * (timer - 500) /
          // (combatTimeout - 500); with 12 frames, 3000 ms and 1750 held this gives 5.
          if ((this.lockOnTimer > ((combatActive == 0) && (!this.hoverTarget.priority) ? 0 : 500)) && (this.hoverTarget != null) && (!this.hoverTarget.equals((combatActive == 0) && (!this.hoverTarget.priority) ? this.lockedTarget : this.combatTarget)))
          {
            this.scanSprite.setFrame((int)((this.scanSprite.getRawFrameCount() - 2) * ((float)(this.lockOnTimer - ((combatActive == 0) && (!this.hoverTarget.priority) ? 0 : 500)) / ((combatActive == 0) && (!this.hoverTarget.priority) ? this.lockTime : this.combatTimeout - 500))));

            this.scanSprite.setRefPixelPosition(Hud.screenPos.x, Hud.screenPos.y);
            this.scanSprite.paint(Game.graphics);
          } } else {
          // The hovered target is kept only while its lock or combat selection stands.
          if (((combatActive != 0) && (this.combatTarget == null)) || ((combatActive == 0) && (this.lockedTarget == null)))
          {
            this.hoverTarget = null;
          }
          this.lockOnTimer = 0;
        }

      }

    }

    // Slots are cleared each frame before asteroids are sampled.
    int nearCount = 0;
    for (j = 0; j < this.nearTargetSlots.length; j++) {
      this.nearTargetSlots[j] = -1;
    }

    // Asteroid sampling is blocked by a hover still timing, a combat target, or a backdrop or nav
    // selection.
    boolean hasActiveHoverOrTarget = ((this.hoverTarget != null) && (this.lockedTarget == null)) || (this.combatTarget != null) || (this.hoverTargetSelected != null) || (this.navTarget != null);

    boolean foundNearJunk = false;

    // No asteroid markers or locks while the player is jumping.
    if (!this.gameState.getPlayer().isJumping()) {
      if (this.junkTargets != null) {
        boolean showJunkScan = false;

        if (this.scanEnabled) {
          // Class icons show only with the scan flag and the player's target position inside the
          // level boundary.
          showJunkScan = this.gameState.insideBoundary(this.gameState.getPlayer().getTargetPos());
        }

        for (j = 0; j < this.junkTargets.length; j++) { SpaceObject junk;
          if ((((junk = this.junkTargets[j]).isBusy) && ((junk.isDying()) || (junk.isRetreating()))) || ((!junk.isDying()) && (!junk.isRetreating())))
          {
            projectEntity(camera, junk);

            int isBusy = (junk.isBusy) && ((junk.isDying()) || (junk.isRetreating())) ? 1 : 0;

            if (this.onScreen) {
              // Only asteroids above 15% size are sampled, and the code treats every entry of
              // junkTargets as an Asteroid.
              if ((!hasActiveHoverOrTarget) && (!foundHoverTarget) && (!foundNearJunk) && (!playerBusy) && (((Asteroid)junk).getSizePercent() > 15) && (!this.canSelect))
              {
                if ((isBusy != 0) && (this.combatTarget == null) && (this.autoCombat))
                {
                  this.combatTarget = junk;
                  foundNearJunk = true;
                  this.hoverTarget = junk;
                } else {
                  int left = Hud.screenPos.x - 20;
                  int top = Hud.screenPos.y - 20;
                  // A 40x40 box around the crosshair; clipped asteroids and any past the fourth
                  // are left out.
                  if ((this.screenX > left) && (this.screenX < left + 40) && (this.screenY > top) && (this.screenY < top + 40) && (!((Asteroid)junk).clipped) && (this.hasRadar) && (nearCount < 4))
                  {
                    this.nearTargetSlots[nearCount] = j;
                    nearCount += 1;
                  }
                }
              }

              int typeComplement;
              // A negative inverse type class means no class icon.
              if ((showJunkScan) && ((typeComplement = ((Asteroid)junk).getInverseTypeClass()) >= 0)) {
                this.meteorSprite.setFrame(typeComplement);
                this.meteorSprite.setRefPixelPosition(this.screenX, this.screenY);
                this.meteorSprite.paint(Game.graphics);
              }

              if (isBusy != 0) {
                Game.graphics.drawImage(this.bracketBoxImage, this.screenX, this.screenY, 3);
              }
            } else if (isBusy != 0) {
              Game.graphics.drawImage(this.radarNeutralAltImage, this.screenX, this.screenY, 3);
              Game.graphics.drawImage(this.asteroidImage, this.screenX, this.screenY, 3);
            }
          }
        }

        // из астероидов под прицелом выбираем ближайший к игроку
        int nearestDist = 999999;
        int nearest = -1;

        // Distance is measured from the player; ties keep the earlier slot.
        for (int i = 0; i < 5; i++) {
          int slot;
          if ((slot = this.nearTargetSlots[i]) >= 0) {
            this.tmpPoint = this.junkTargets[slot].transformPoint(this.tmpPoint);
            this.tmpPoint2 = player.applyEffect(this.tmpPoint2);
            this.tmpPoint.subtract(this.tmpPoint2);

            int dist;
            if ((dist = this.tmpPoint.length()) < nearestDist) {
              nearestDist = dist;
              nearest = slot;
            }
          }
        }

        // A different nearest asteroid restarts the timer.
        if (nearest >= 0) {
          if (this.junkTarget != this.junkTargets[nearest]) {
            this.junkLockTimer = 0;
          }
          this.junkTarget = this.junkTargets[nearest];
          foundNearJunk = true;
        }
        // Asteroid locks run only when no target is hovered; navLockTarget is cleared first and
        // set again each frame the timer is past the threshold.
        if ((!foundHoverTarget) && (!playerBusy)) {
          if (this.navLockTarget != null) {
            if (this.navLockTarget.isDying()) {
              this.navLockTarget = null;
            }
            this.navLockTarget = null;
          }

          int junkCombatActive = ((this.junkTarget != null) && (this.junkTarget.isBusy) && ((this.junkTarget.isDying()) || (this.junkTarget.isRetreating()))) ? 1 : 0;

          if ((foundNearJunk) && (!this.gameState.getPlayer().isLockBlocked())) {
            this.junkLockTimer += elapsedTime;

            // An asteroid lock completes 200 earlier than the others: 7800 when lockTime is 8000.
            // A lock keeps the timer, so it holds while the crosshair stays; a failed lock restarts
            // it, so its status shows once per cycle. A busy asteroid goes to combatTarget and needs
            // the combat radar (else status 9). Any other asteroid goes to navLockTarget and needs
            // the junk radar (else status 20).
            if (this.junkLockTimer > this.lockTime - 200) {
              if (junkCombatActive != 0) {
                if (!this.hasCombatAuto) {
                  hudOverlay.setStatusMessage(9, this.gameState.getPlayer());
                  this.junkLockTimer = 0;
                }
                else {
                  this.combatTarget = this.junkTarget;
                }
              }
              else if (!this.hasJunkAuto) {
                hudOverlay.setStatusMessage(20, this.gameState.getPlayer());
                this.junkLockTimer = 0;
              }
              else {
                this.navLockTarget = this.junkTarget;
              }
            }
            // Progress starts after 500 ms: frame = (frames - 1) * (t - 500) / (lockTime - 500),
            // drawn only below the last frame; 12 frames, 8000 ms and 4250 held give 5.
            if (this.junkLockTimer > 500) {
              if ((this.junkTarget != null) && (!this.junkTarget.equals(junkCombatActive != 0 ? this.combatTarget : this.navLockTarget)))
              {
                int frame;
                if ((frame = (int)((this.scanSprite.getRawFrameCount() - 1) * ((float)(this.junkLockTimer - 500) / (this.lockTime - 500)))) < this.scanSprite.getRawFrameCount() - 1)
                {
                  this.scanSprite.setFrame(frame);
                  this.scanSprite.setRefPixelPosition(Hud.screenPos.x, Hud.screenPos.y);
                  this.scanSprite.paint(Game.graphics);
                }
              } else if (MenuPainter.isPulsePhase())
              {
                this.scanSprite.setFrame(this.scanSprite.getRawFrameCount() - 2);
                this.scanSprite.setRefPixelPosition(Hud.screenPos.x, Hud.screenPos.y);
                this.scanSprite.paint(Game.graphics);
              }
            }
          }
          else {
            // The asteroid is kept only while its lock stands; the timer resets either way.
            if (((junkCombatActive != 0) && (this.combatTarget == null)) || ((junkCombatActive == 0) && (this.navLockTarget == null)))
            {
              this.junkTarget = null;
            }
            this.junkLockTimer = 0;
          }
        }
      }
    }
    // Music 3 while counted targets exist; otherwise 4, unless music 0 is playing; the count
    // restarts next frame.
    if (this.junkCount > 0) {
      if (Game.musicIndex != 3)
        Game.sound.playMusic(3);
    }
    else if ((Game.musicIndex != 4) && (Game.musicIndex != 0)) {
      Game.sound.playMusic(4);
    }
    this.junkCount = 0;
  }

  /**
   * Returns the member id at selectedIndex, not the index itself.
   */
  public final int getSelectedIndex()
  {
    return GameState.getCurrentSystem().getMembers()[this.selectedIndex];
  }

  /**
   * Shows the selected body's name when navTarget is set; otherwise details of navLockTarget, then
   * lockedTarget, then hoverTargetSelected, in that order of precedence.
   */
  public final void drawTargetInfo(HudOverlay hudOverlay)
  {
    if (this.visible) {
      int indi = this.navTarget != null ? 1 : 0;

      if (indi != 0) {
        AssetLoader.drawTextAnchored(LevelNames.getNames()[this.selectedIndex], Game.screenWidth - 2, Game.screenHeight - AssetLoader.getLineHeight() - 2, 1, 18);
      } else {
        SpaceObject infoTarget = null;

        if (this.navLockTarget != null) {
          infoTarget = this.navLockTarget; } else {
          if (this.lockedTarget != null) {
            infoTarget = this.lockedTarget; } else {
            if (this.hoverTargetSelected != null) {
              infoTarget = this.hoverTargetSelected;
            }
          }
        }
        if (infoTarget != null) {
          boolean isNavLockTarget = infoTarget.equals(this.navLockTarget);
          boolean isSelectedTarget = infoTarget.equals(this.hoverTargetSelected);

          // Backdrop label by which slot is selected: slot 0, slot 3, or the slot 1 text.
          String label = this.hoverTargetSelected == this.backdropTargets[0] ? this.labelTexts[0] : this.hoverTargetSelected == this.backdropTargets[3] ? this.labelTexts[3] : this.labelTexts[1];

          if (isNavLockTarget)
          {
            // Asteroid info: picture by spawnId, class icon at the corner, and name text 569 +
            // spawnId left of the icon.
            FaceTables.drawFacePart(((Asteroid)infoTarget).spawnId, hudOverlay.itemsImage, Game.screenWidth - 2, Game.screenHeight - AssetLoader.getLineHeight() - 2, 40);

            this.meteorSprite.setFrame(((Asteroid)infoTarget).getInverseTypeClass());
            this.meteorSprite.setRefPixelPosition(Game.screenWidth - 2, Game.screenHeight - 2);
            this.meteorSprite.paint(Game.graphics);

            AssetLoader.drawTextAnchored(Game.texts.get(569 + ((Asteroid)infoTarget).spawnId), Game.screenWidth - 4 - this.meteorSprite.getHeight(), Game.screenHeight - AssetLoader.getLineHeight() - 2, 1, 18);

          } else {
            if (!isSelectedTarget) {
              // Logo frame by kindId; backdrop selections get their own logo below.
              this.logosSprite.setFrame(infoTarget.kindId);
              this.logosSprite.setRefPixelPosition(Game.screenWidth - 2, Game.screenHeight - AssetLoader.getLineHeight() - 2);
              this.logosSprite.paint(Game.graphics);
            }

            // A label equal to text 833 is shown blinking with the pulse phase instead of the
            // normal line.
            if ((infoTarget.label != null) && (infoTarget.label.equals(Game.texts.get(833)))) {
              if (MenuPainter.isPulsePhase())
                AssetLoader.drawTextAnchored(infoTarget.label, Game.screenWidth - 2, Game.screenHeight - AssetLoader.getLineHeight() - 2, 2, 18);
            } else {
              // Text: the backdrop label, the target's own label, or text 229 + kindId; targets
              // get hull percent appended, e.g. "name 75%".
              String textLabel = isSelectedTarget ? label : infoTarget.label != null ? infoTarget.label : Game.texts.get(229 + infoTarget.kindId);

              if (!isSelectedTarget) {
                textLabel = new StringBuffer().append(textLabel).append(" ").append(infoTarget.node.getHullPercent()).append("%").toString();
              } else {
                if (GameState.isTutorial()) {
                  // Backdrop logo is frame 9 in the tutorial and otherwise the frame given by the
                  // system's getCost.
                  this.logosSprite.setFrame(9);
                }
                else {
                  this.logosSprite.setFrame(GameState.getCurrentSystem().getCost());
                }
                this.logosSprite.setRefPixelPosition(Game.screenWidth - 2, Game.screenHeight - AssetLoader.getLineHeight() - 2);
                this.logosSprite.paint(Game.graphics);

              }

              AssetLoader.drawTextAnchored(textLabel, Game.screenWidth - 2, Game.screenHeight - AssetLoader.getLineHeight() - 2, 1, 18);
            }
          }
        }
      }
    }
  }

  private String formatDistance(int targetX, int targetY, int targetZ, Ship player)
  {
    this.tmpRay = player.applyEffect(this.tmpRay);
    this.tmpBox.x = (this.tmpRay.x >> 1);
    this.tmpBox.y = (this.tmpRay.y >> 1);
    this.tmpBox.z = (this.tmpRay.z >> 1);
    targetX >>= 1;
    targetY >>= 1;
    targetZ >>= 1;

    // Coordinates are halved first; the squares are summed as longs, as a station or the field lies
    // farther than an int sum holds (past 92680 it wrapped and showed "0m"). Example: a single-axis
    // gap of 25600 halves to 12800; 12800² / 4096 = 40000, its root is 200, and 200 * 12 shows "2400 m".
    float distSq = ((long) (this.tmpBox.x - targetX) * (this.tmpBox.x - targetX) + (long) (this.tmpBox.y - targetY) * (this.tmpBox.y - targetY) + (long) (this.tmpBox.z - targetZ) * (this.tmpBox.z - targetZ)) / 4096.0F;

    // квадратный корень двоичным поиском за 20 шагов
    float step = 65536.0F;
    float s = 65536.0F;

    // Bisection root: s starts at 65536 and steps from 32768 down by halves, so 20 steps reach
    // about 0.06 precision over roots up to about 131072.
    for (int i = 0; i < 20; i++) {
      step *= 0.5F;
      float diff;
      if ((diff = distSq - s * s) > 0.0F)
        s += step;
      else if (diff < 0.0F) {
        s -= step;
      }
    }
    // The root is multiplied by 12 to give metres and truncated to int first.
    int b = (int)s * 12;
    String text = new StringBuffer().append(b).append("m").toString();

    if (b >= 1000) {
      text = b % 1000 < 100 ? "0" : new StringBuffer().append(b % 1000).toString();

      text.substring(0, 1);
      // Values of 1000 and above get a space before the unit ("2400 m"); smaller ones do not
      // ("800m").
      text = new StringBuffer().append(b).append(" m").toString();
    }

    return text;
  }

  /**
   * Asteroid lock from the last drawHud, or null.
   */
  public final SpaceObject getFocused() {
    return this.navLockTarget;
  }
  /**
   * Drops the asteroid lock; drawHud sets it again if the crosshair still holds past the
   * threshold.
   */
  public final void clearLock() {
    this.navLockTarget = null;
  }
  /**
   * Target of the last finished normal lock, or null.
   */
  public final SpaceObject getCurrentTarget() {
    return this.lockedTarget;
  }
}
