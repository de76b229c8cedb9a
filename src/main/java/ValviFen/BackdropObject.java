package ValviFen;

/**
 * 目标追踪标记类（继承自 Anchor）
 * 
 * 功能：
 * - 在场景中显示目标标记
 * - 目标距离过远时把标记投影到固定距离处并按比例缩小
 */
public class BackdropObject extends Anchor {
    /**
     * 路点数组
     * - [0] 用于 aimAt 的变换
     */
    protected Box[] waypoints;
    /** The construction-time position that fillPosition reports. */
    protected int homeX, homeY, homeZ;
    private Vec3 cameraPos = new Vec3();

    /**
     * 构造函数 - 创建目标追踪标记实例
     * 
     * @param type 类型
     * @param gameObject 游戏对象（为 null 时不设置缩放）
     * @param x 标记的 X 坐标
     * @param y 标记的 Y 坐标
     * @param z 标记的 Z 坐标
     */
    public BackdropObject(int type, GameObject gameObject, int x, int y, int z) {
        // The constructor stores the given x, y, z in homeX..homeZ, and fillPosition reports those
        // values rather than originX..originZ.
        super(type, gameObject, x, y, z);
        this.homeX = x;
        this.homeY = y;
        this.homeZ = z;
        if (gameObject != null) {
            Ship s = this.node;
            // 设置碰撞范围
            this.node.radius = 7500.0F;
            // This runs only when gameObject is non-null. Otherwise ship.scale keeps whatever the
            // parent set, and collidesAt then uses that value as its box size.
            this.node.setHullMax(2);
        }
    }

    /**
     * 释放资源
     */
    public void draw() {
        super.draw();
    }

    /**
     * 更新标记状态（每帧调用）
     * 
     * 1. 目标距离不超过 28000 → 将网格移动到目标位置
     * 2. 目标距离超过 28000 → 把标记放到 28000 处并按距离缩小
     * 
     * @param delta 时间增量
     */
    public void update(long delta) {
        if (this.node != null) {
            // tmpVec is the marker's offset from the camera, and the marker is placed back along
            // it.
            cameraPos = Game.scene.getCamera().getPosition(cameraPos);
            
            tmpVec.set(originX, originY, originZ);
            tmpVec.subtract(cameraPos);
            int d;
            
            // d is the length of the rotated offset. The marker is clamped at 28000 units.
            if ((d = tmpVec.length()) > 28000) {
                // 目标超出范围：沿目标方向放到 28000 处
                tmpVec.normalize();
                // This keeps the direction and moves the marker exactly 28000 units out.
                tmpVec.scale(28000);
                
                tmpVec.add(cameraPos);
                this.model.translate(tmpVec);
                
                // 缩放因子 = 28000 / 原始距离，乘以 4096 转为定点数
                d = (int) (28000.0F / d * 4096.0F);
                
                // 4096 means 1.0 in this fixed-point scale. For example, a target 56000 away gives
                // d = 28000 / 56000 * 4096 = 2048, so the marker shows at half size.
                this.model.setLocalOrigin(d, d, d);
                return;
            }
            
            // 目标在范围内 → 恢复原始大小并移动到目标位置
            this.model.setLocalOrigin(4096, 4096, 4096);
            // Full size is restored each frame, so a marker that was shrunk while far snaps back
            // once it is within 28000.
            this.model.translate(originX, originY, originZ);
        }
    }

    /**
     * 检查指定位置是否在标记的范围内
     * 
     * @param x 待检查的 X 坐标
     * @param y 待检查的 Y 坐标
     * @param z 待检查的 Z 坐标
     * @return true 如果在范围内，false 否则
     */
    public boolean collidesAt(int x, int y, int z) {
        // 检查 (x, y, z) 是否在标记的缩放范围内
        if (x - originX < this.node.radius && x - originX > -this.node.radius && 
            y - originY < this.node.radius && y - originY > -this.node.radius && 
            z - originZ < this.node.radius && z - originZ > -this.node.radius) {
            // The bounds are strict, giving an open box of half-width ship.scale around the
            // origin. With scale 7500, a point exactly 7500 away on one axis is outside.
            return true;
        }
        return false;
    }

    /**
     * 填充标记的位置坐标
     * 
     * 将标记的位置存入 Vec3 对象
     * 
     * @param out 输出 Vec3 对象（将被修改）
     * @return 修改后的 Vec3 对象
     */
    public final Vec3 fillPosition(Vec3 out) {
        // These are the construction-time coordinates, so moving the origin does not change the
        // result.
        out.x = this.homeX;
        out.y = this.homeY;
        out.z = this.homeZ;
        return out;
    }

    /**
     * 检查位置是否在标记的范围内
     * 
     * @param pos 要检查的位置
     * @return true 如果在范围内，false 否则
     */
    public boolean canTarget(Vec3 pos) {
        return this.collidesAt(pos.x, pos.y, pos.z);
    }

    /**
     * 用第一个路点变换输出向量
     * 
     * @param out 输出 Vec3 对象
     * @return 变换结果，或 null（如果没有路点）
     */
    public Vec3 aimAt(Vec3 out) {
        if (this.waypoints != null) {
            // Only the first waypoint is used.
            return this.waypoints[0].transformPoint(out);
        }

        return null;
    }
}
