/*
 * Stand-in for the JSR-184 (M3G) renderer, which no package registry serves: only the calls this
 * game makes, and it draws nothing; the game draws its 2D layer with lcdui.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();

    public static Graphics3D getInstance() {
        return instance;
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void bindTarget(Object target) {
    }

    /**
     * Draws nothing here, unlike M3G's render.
     */
    public void render(Node node, Transform transform) {
    }

    public void releaseTarget() {
    }
}
