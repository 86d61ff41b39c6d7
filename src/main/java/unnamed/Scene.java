package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 在舞台中实现的场景
 */
public abstract class Scene {
    public GameController game;

    // 运行时变量
    public boolean active;
    public int stage;
    public boolean enabled = true;

    public Scene(GameController game) {
        this.game = game;
    }

    /**
     * 设置场景状态
     *
     * @param active 标记场景是否激活.
     * @param stage 当前所处的舞台.
     */
    public final void setActive(boolean active, int stage) {
        // onActiveChanged fires only when the active flag actually changes. Repeating the same
        // value just updates the stage.
        if (this.active != active) {
            this.active = active;
            onActiveChanged(active);
        }
        // The stage is stored on every call, whether or not the active flag changed.
        this.stage = stage;
        // A collection is requested on every scene switch, including calls that change nothing.
        System.gc();
    }

    /**
     * 当场景被切换时回调
     *
     * @param active 新的场景状态
     */
    public void onActiveChanged(boolean active) {
    }

    /**
     * 执行场景逻辑
     */
    public abstract void update();

    /**
     * 渲染场景
     *
     * @param g 渲染图形的画布
     */
    public abstract void paint(Graphics g);

    /**
     * 是否绘制菜单的这一层
     * @param level 菜单层
     */
    public boolean showsLevel(int level){
        // By default every level is drawn.
        return true;
    }

    /**
     * 绘制额外内容
     */
    public boolean paintExtra(Graphics g, int level) {
        return false;
    }

    /**
     * 绘制单元的文字, 返回 true 时菜单不再绘制
     */
    public boolean drawLabel(Graphics g, int level, Object item, int index, int x, int y) {
        return false;
    }

    /**
     * 绘制单元
     */
    public void drawCell(Graphics g, int level, Object item, int index, int x, int y) {
    }
}
