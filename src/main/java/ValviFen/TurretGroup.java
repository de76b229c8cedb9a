/*
 * Drives a timed sequence of geometry objects: either several staggered objects plus a base
 * object, or the base object alone. advance adds to the elapsed time and sends message 1 to each
 * object whose start time has passed, and triggers the base once the last one has started. isReady
 * turns true 1000 after the last start time, or after 2000 on the base-only path. With no
 * staggered objects (a count of 1 or less, or after dispose) every method takes the base-only
 * path.
 */
package ValviFen;

public final class TurretGroup
{
  private GameObject[] turrets;
  private GameObject baseTurret;
  private int[] timestamps;
  private int elapsed;

  public TurretGroup(int id)
  {
    if (id > 1)
    {
      this.turrets = new GameObject[id];
      this.timestamps = new int[id];
      for (int h = 0; h < this.turrets.length; h++)
      {
        this.turrets[h] = AssetLoader.getGeometry(9992);
        this.turrets[h].setPriority(1000);
        this.turrets[h].onKey(100, 200);
        this.turrets[h].setScale(16384, 8000, 16384);
        this.turrets[h].setKind(2000);
        this.turrets[h].onActivate();
        if (h == 0)
          this.timestamps[h] = 0;
        else {
          // Start times are staggered: the first at 0, each next one 10000 to 19999 after the
          // previous, for example 0, 12000, 25500.
          this.timestamps[h] = (this.timestamps[(h - 1)] + Game.random.nextInt(10000) + 10000);
        }
      }

    }

    this.baseTurret = AssetLoader.getGeometry(9992);
    this.baseTurret.setPriority(100);
    this.baseTurret.onKey(1, 20);
    this.baseTurret.setScale(8192, 8192, 8192);
    this.baseTurret.setKind(2);
    this.baseTurret.onActivate();
  }

  public final void resetTimer()
  {
    this.elapsed = 0;
  }

  public final void stopMotion()
  {
    if (this.baseTurret != null)
    {
      this.baseTurret.setScale(32768, 32768, 32768);
      this.baseTurret.setPriority(100);
    }
  }

  /**
   * Only the staggered objects are destroyed; the base object stays usable, and later calls take
   * the base-only path.
   */
  public final void dispose()
  {
    this.timestamps = null;
    int h;
    if (this.turrets != null)
    {
      for (h = 0; h < this.turrets.length; h++)
      {
        if (this.turrets[h] == null)
          continue;

        this.turrets[h].destroy();
      }

    }

    this.turrets = null;
  }

  public final void aimAt(int x, int y, int z)
  {
    if (this.turrets == null)
    {
      this.baseTurret.setPosition(x, y, z);
      this.baseTurret.onMessage((byte)1);
      this.elapsed = 0;
      return;
    }

    int h;
    for (h = 0; h < this.turrets.length; h++)
    {
      this.turrets[h].setPosition(x, y, z);
    }

    this.baseTurret.setPosition(x, y, z);
  }

  public final boolean isFiring()
  {
    if ((this.baseTurret != null) && (!this.baseTurret.isSolid()))
    {
      return true;
    }return false;
  }

  public final void advance(long timeElapsed)
  {
    this.elapsed = ((int)(this.elapsed + timeElapsed));

    if (this.turrets != null)
    {
      for (int h = 0; h < this.turrets.length; h++)
      {
        // An object that has started gets message 1 again on each later advance, not just once.
        if (this.elapsed <= this.timestamps[h])
          continue;

        if (h == this.turrets.length - 1)
        {
          this.baseTurret.setScale(16384, 16384, 16384);
          this.baseTurret.onMessage((byte)1);
        }
        this.turrets[h].onMessage((byte)1);
      }

      return;
    }
    // On the base-only path the base object is added to the scene on every call.
    Game.scene.add(this.baseTurret);
  }

  public final boolean isReady()
  {
    if (this.turrets != null)
    {
      if (this.elapsed > this.timestamps[(this.timestamps.length - 1)] + 1000)
        return true;
    }
    else if (this.elapsed > 2000) {
      return true;
    }

    return false;
  }
}
