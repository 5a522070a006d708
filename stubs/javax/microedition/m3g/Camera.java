/*
 * Stand-in for the JSR-184 (M3G) renderer, which no package registry serves: only the members
 * this game calls. The projection matrices are the real ones.
 */
package javax.microedition.m3g;

public class Camera {
    private final float[] projection = new float[16];

    public Camera() {
        projection[0] = projection[5] = projection[10] = projection[15] = 1F;
    }

    /** fovy is the full vertical field of view in degrees. */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        float h = (float) Math.tan(Math.toRadians(fovy / 2F));
        set(1F / (aspectRatio * h), 1F / h, -(far + near) / (far - near), -2F * far * near / (far - near), -1F, 0F);
    }

    /** fovy is the height of the view volume. */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        set(2F / (aspectRatio * fovy), 2F / fovy, -2F / (far - near), -(far + near) / (far - near), 0F, 1F);
    }

    /**
     * This stub returns nothing and needs a transform; M3G's getProjection returns the projection
     * type and accepts null.
     */
    public void getProjection(Transform transform) {
        transform.set(projection);
    }

    private void set(float sx, float sy, float zz, float zw, float wz, float ww) {
        for (int i = 0; i < 16; i++) {
            projection[i] = 0F;
        }
        projection[0] = sx;
        projection[5] = sy;
        projection[10] = zz;
        projection[11] = zw;
        projection[14] = wz;
        projection[15] = ww;
    }
}
