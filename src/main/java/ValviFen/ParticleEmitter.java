/*
 * Drives a Billboard of particles that start near the origin and grow while alive, then fade out,
 * then collapse. The constructor and resetParticles scatter positions and stagger lifetimes.
 * update ages every particle by the elapsed time.
 */
package ValviFen;

import java.util.Random;

/**
 * Billboard-based particle emitter.
 */
public final class ParticleEmitter {
    public GameObject system;
    /**
     * Remaining life per particle, counted down by update and allowed to go negative.
     */
    private int[] life;
    private int baseLife;
    private int speed;
    private int lifeRange;

    /**
     * Creates a particle emitter with the given number of particles, spawn radius, particle size, movement speed, lifespan and lifespan range.
     */
    public ParticleEmitter(int count, Disposable resources, int radiusX, int radiusY, int radiusZ, int size, int speed, int baseLife, int lifeRange, byte mode) {
        this.speed = speed;

        this.baseLife = baseLife;
        this.life = new int[count];
        this.lifeRange = lifeRange;

        // Particle positions, scales and colors live in the Billboard's arrays and are edited in
        // place here.
        system = new Billboard(256, radiusX, radiusY, radiusZ, size, speed, count, (byte) 2);
        system.attachTo(resources);

        Billboard billboard = (Billboard) system;
        int[] positions = billboard.getTriangles();
        int[] scales = billboard.getScales();
        Random random = new Random();

        for (int i = 0; i < count; i++) {
            // Each particle uses three consecutive ints for x, y and z. Speed 20 gives offsets
            // from -5 to 4, and speed must be at least 2 or nextInt throws.
            positions[i * 3] = random.nextInt(speed >> 1) - (speed >> 2);
            positions[i * 3 + 1] = random.nextInt(speed >> 1) - (speed >> 2);
            positions[i * 3 + 2] = random.nextInt(speed >> 1) - (speed >> 2);
            scales[i] = 0;
            // lifeRange must be positive; with lifeRange 10 and baseLife 100, lives fall between
            // 95 and 104.
            this.life[i] = random.nextInt(lifeRange) - (lifeRange >> 1) + this.baseLife;
        }
    }

    /**
     * Reinitializes all particles within the emitter by distributing them randomly.
     */
    public final void resetParticles() {
        Billboard billboard = (Billboard) system;
        int[] positions = billboard.getTriangles();
        int[] scales = billboard.getScales();
        int[] colors = billboard.getColours();
        Random random = new Random();

        for (int i = 0; i < scales.length; i++) {
            positions[i * 3] = random.nextInt(speed >> 1) - (speed >> 2);
            positions[i * 3 + 1] = random.nextInt(speed >> 1) - (speed >> 2);
            positions[i * 3 + 2] = random.nextInt(speed >> 1) - (speed >> 2);
            scales[i] = 0;
            // Unlike the constructor, a reset also restores full opacity.
            colors[i] = 0xffffffff;
            life[i] = random.nextInt(lifeRange) - (lifeRange >> 1) + baseLife;
        }
    }

    /**
     * Grows live particles, then fades them out and finally collapses them once their life runs out.
     */
    public final void update(int delta) {
        int delta2 = delta;
        int[] scales = ((Billboard) system).getScales();
        int[] colors = ((Billboard) system).getColours();
        // baseLife must not be 0. With delta 40, speed 20 and baseLife 100, a live particle grows
        // by 8.
        int movement = (delta2 * speed) / baseLife;

        for (int i = 0; i < scales.length; i++) {
            if (life[i] > 0 && life[i] < baseLife) {
                scales[i] += movement;
            } else {
                // At or below zero life, and at or above baseLife, alpha drops by a quarter of
                // delta, so 255 becomes 245 for delta 40. Below -1024 the particle collapses to
                // size 0.
                if (life[i] > -1024) {
                    int opacity = (colors[i] >>> 24) - (delta2 >> 2);
                    if (opacity < 0) opacity = 0;
                    colors[i] = (opacity << 24) | 0xffffff;
                } else {
                    scales[i] = 0;
                }
            }
            life[i] -= delta2;
        }
    }
}
