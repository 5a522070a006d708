/*
 * Stand-in for the JSR-184 (M3G) renderer, which no package registry serves: it keeps the camera
 * and the bound target and draws nothing; the game draws its 2D layer with lcdui.
 */
package javax.microedition.m3g;

public class Graphics3D {
    private static final Graphics3D instance = new Graphics3D();
    private Camera camera;
    private Transform cameraTransform;
    private Object target;

    public static Graphics3D getInstance() {
        return instance;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        cameraTransform = transform;
    }

    public void bindTarget(Object target) {
        this.target = target;
    }

    /** Draws nothing. */
    public void render(Node node, Transform transform) {
    }

    public void releaseTarget() {
        target = null;
    }
}
