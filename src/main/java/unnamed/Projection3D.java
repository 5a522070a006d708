/*
 * Keeps one M3G camera pose that is shared by a perspective camera and a parallel camera, and uses
 * that pose both to render and to map world points to screen pixels. setupCamera or
 * updatePerspective sets the aspect and projection from the view size. setCuePose then places the
 * camera on an orbit around a point. Every later render, projection, visibility test and distance
 * query reads that same static pose. computeBallPose repeats the orbit math on its own transform
 * and leaves the camera where it is.
 */
package unnamed;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Transform;

public class Projection3D {
    /**
     * Scales a world radius into the screen margin that isOnScreen allows.
     */
    public static float perspectiveFactor = 2.2282286F;
    /**
     * Scratch homogeneous vector (x, y, z, w) shared by projectToScreen and isOnScreen; each call
     * overwrites it.
     */
    private static float[] clipCoords = new float[4];
    public static float aspect;
    private static Camera perspCamera = new Camera();
    private static Camera parallelCamera = new Camera();
    private static Transform projection = new Transform();
    /**
     * Camera node transform passed with every setCamera call; setCuePose rewrites it in place.
     */
    private static Transform cameraTransform = new Transform();
    /**
     * Holds only the yaw and tilt of the last setCuePose, with no translation.
     */
    private static Transform cueTransform = new Transform();
    private static Transform ballTransform = new Transform();
    private static Vec4 cueWorldPos = new Vec4();
    private static Vec4 cueWorldRot = new Vec4();
    private static Transform projTransform = new Transform();
    private static Transform invCamera = new Transform();

    public static final void setupCamera(Graphics3D graphics3D) {
        // Starts from identity, so the camera sits at the origin until setCuePose runs.
        Projection3D.cameraTransform = new Transform();
        
        // A zero viewHeight gives an infinite or NaN aspect.
        aspect = (float)GameState.viewWidth / (float)GameState.viewHeight;
        
        perspCamera.setPerspective(60F, aspect, 1.0F, 3000F);
        // For the parallel camera M3G reads the first value as the view height rather than an
        // angle.
        parallelCamera.setParallel(60F, aspect, 1.0F, 3000F);
        Projection3D.projection = new Transform();
        perspCamera.getProjection(projection);
        graphics3D.setCamera(perspCamera, cameraTransform);
    }

    public static final void useSceneCamera(Graphics3D graphics3D) {
        graphics3D.setCamera(perspCamera, cameraTransform);
    }

    public static final void useParallelCamera(Graphics3D graphics3D) {
        graphics3D.setCamera(parallelCamera, cameraTransform);
    }

    /**
     * Recomputes the aspect and perspective projection after the view size changes; the parallel
     * camera keeps its old aspect.
     */
    public static final void updatePerspective() {
        aspect = (float)GameState.viewWidth / (float)GameState.viewHeight;
        perspCamera.setPerspective(60F, aspect, 1.0F, 3000F);
        projection = new Transform();
        perspCamera.getProjection(projection);
    }

    /**
     * The inverse camera transform moves the point into view space, and the projection moves it
     * into clip space. Dividing by w gives normalised -1..1 values, which are scaled to 0..2*half
     * with y flipped. For example, normalised (0.5, 0.5) with half sizes 120 and 160 gives pixel
     * (180, 80). A w of zero yields infinite or NaN coordinates.
     */
    public static final void projectToScreen(Vec4 point, ScreenPoint screenPoint, int halfWidth, int halfHeight) {
        clipCoords[0] = point.x;
        clipCoords[1] = point.y;
        clipCoords[2] = point.z;
        clipCoords[3] = 1.0F;
        
        perspCamera.getProjection(projTransform);
        invCamera.set(cameraTransform);
        invCamera.invert();
        invCamera.transform(clipCoords);
        projTransform.transform(clipCoords);
        clipCoords[0] = clipCoords[0] / clipCoords[3] * (float)halfWidth + (float)halfWidth;
        clipCoords[1] = (float)halfHeight - clipCoords[1] / clipCoords[3] * (float)halfHeight;
        // Adding 0.5 before the cast rounds non-negative values; negative values truncate toward
        // zero.
        screenPoint.x = (int)(clipCoords[0] + 0.5F);
        screenPoint.y = (int)(clipCoords[1] + 0.5F);
    }

    /**
     * Projects the point the same way as projectToScreen, then tests it against the screen widened
     * by a radius-based margin.
     */
    public static final boolean isOnScreen(Vec4 point, float radius, int halfWidth, int halfHeight) {
        clipCoords[0] = point.x;
        clipCoords[1] = point.y;
        clipCoords[2] = point.z;
        clipCoords[3] = 1.0F;
        
        perspCamera.getProjection(projTransform);
        invCamera.set(cameraTransform);
        invCamera.invert();
        invCamera.transform(clipCoords);
        projTransform.transform(clipCoords);
        clipCoords[0] = clipCoords[0] / clipCoords[3] * (float)halfWidth + (float)halfWidth;
        clipCoords[1] = (float)halfHeight - clipCoords[1] / clipCoords[3] * (float)halfHeight;
        int screenX = (int)(clipCoords[0] + 0.5F);
        int screenY = (int)(clipCoords[1] + 0.5F);
        int depth = (int)(clipCoords[2] + 0.5F);
        // Screen-space margin for the given radius
        float margin = radius * perspectiveFactor / clipCoords[2] * (float)halfWidth;
        // The margin shrinks as clip z grows, so a radius of 0 tests the bare screen rectangle.
        // The point is also rejected when its rounded clip-space z is negative.
        if (screenX < -margin || screenX > (halfWidth << 1) + margin || screenY < -margin || screenY > (halfHeight << 1) + margin || depth < 0) {
            return false;
        }
        return true;
    }

    /**
     * Orbits the camera: it moves to position, yaws about Z, tilts about X, then backs off by
     * distance along the rotated local Z. With zero rotation, position (10, 20, 0) and distance
     * 50, the camera lands at (10, 20, 50).
     */
    public static final void setCuePose(Vec4 position, Vec4 rotation, float distance) {
        cameraTransform.setIdentity();
        Projection3D.cueTransform.setIdentity();
        cameraTransform.postTranslate(position.x, position.y, position.z);
        cameraTransform.postRotate(rotation.z, 0F, 0F, 1F);
        cameraTransform.postRotate(rotation.x, 1F, 0F, 0F);
        // Same rotations in the same order, without either translation.
        cueTransform.postRotate(rotation.z, 0F, 0F, 1F);
        cueTransform.postRotate(rotation.x, 1F, 0F, 0F);
        cameraTransform.postTranslate(0F, 0F, distance);
        float[] matrix = new float[16];
        // The translation of the row-major matrix sits in elements 3, 7 and 11.
        cameraTransform.get(matrix);
        cueWorldPos.x = matrix[3];
        cueWorldPos.y = matrix[7];
        cueWorldPos.z = matrix[11];
        cueWorldRot.x = rotation.x;
        cueWorldRot.y = 0F;
        cueWorldRot.z = rotation.z;
    }

    public static final Transform getCueTransform() {
        return cueTransform;
    }

    public static final Vec4 getCuePosition() {
        return cueWorldPos;
    }

    /**
     * Distance from the camera position stored by the last setCuePose, computed in double before
     * narrowing to float.
     */
    public static final float distanceToCue(Vec4 point) {
        double dx = point.x - cueWorldPos.x;
        double dy = point.y - cueWorldPos.y;
        double dz = point.z - cueWorldPos.z;
        return (float)Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Same orbit chain as setCuePose, on a separate transform; only the resulting position is
     * written to result.
     */
    public static final void computeBallPose(Vec4 rotation, Vec4 position, float distance, Vec4 result) {
        ballTransform.setIdentity();
        ballTransform.postTranslate(position.x, position.y, position.z);
        ballTransform.postRotate(rotation.z, 0F, 0F, 1F);
        ballTransform.postRotate(rotation.x, 1F, 0F, 0F);
        ballTransform.postTranslate(0F, 0F, distance);
        float[] matrix = new float[16];
        ballTransform.get(matrix);
        result.x = matrix[3];
        result.y = matrix[7];
        result.z = matrix[11];
    }

    /**
     * The tilt angle passed to the last setCuePose.
     */
    public static final float getCueAngle() {
        return cueWorldRot.x;
    }
}
