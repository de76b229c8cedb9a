package ValviFen;

/**
 * A particle effect object driven by a single emitter, shown once it
 * has been placed in the world.
 */ 
public final class WaterPlane extends GameObject
{
	private ParticleEmitter water;
	/**
	 * This flag is true until placeAt. Afterwards, update(long) advances the emitter, and update()
	 * removes its system from the scene overlays.
	 */
	private boolean ready;

	private WaterPlane(Disposable graphics, int colorR, int colorG, int colorB, int variance, int count, int xVariance, int yVariance, int zVariance)
	{
		water = new ParticleEmitter(10, graphics, 33, 225, 63, 255, 500, 700, 100, (byte)2);
		water.system.setKind(2);
		ready = true;
	}

	public WaterPlane(Disposable graphics)
	{
		this(graphics, 33, 225, 63, 255, 10, 700, 100, 500);
	}
	
	public final void translate(int x, int y, int z)
	{
		water.system.translate(x, y, z);
	}
	
	public final void placeAt(Vec3 position)
	{
		int z = position.z;
		int y = position.y;
		int x = position.x;
		water.system.translate(x, y, z);
		//Restart the emitter at the new position.
		water.resetParticles();
		//The emitter is active from now on.
		ready = false;
	}
	
	public final void update(long elapsed)
	{
		if(!ready)
		{	
			water.update((int)elapsed);
		}
	}
	
	public final void update()
	{
		if(!ready)
		{
			Game.scene.add(water.system);
		}
	}

	@Override
	public final void attachTo(Disposable root)
	{
	}
	@Override
	public final void destroy()
	{
		// The system is set to null after being destroyed, so a repeated destroy skips the destroy
		// call.
		ParticleEmitter dust = water;
		
		if(water.system != null)
			dust.system.destroy();
		
		dust.system = null;
	}
	@Override
	public final SceneNode createNode()
	{
		return null;
	}
}
