/*
 * Mutable float vector with x, y and z used by most operations, plus a w that only the
 * constructors and addTo and subtractTo touch. A static 20-entry array acts as a stack pool:
 * initPool must run before acquire, each acquire pops from the top, and each release pushes back.
 * After initPool, acquire returns pool[19] and leaves the top at 18, and release stores the next
 * entry back at 19.
 */
package unnamed;

public final class Vec4
{
  public static Vec4[] pool = new Vec4[20];

  /**
   * Index of the entry the next acquire returns.
   */
  private static int poolTop = 0;

  public float x;
  public float y;
  public float z;
  public float w;

  public Vec4()
  {
  }

  public Vec4(float a, float b, float c)
  {
    x = a;
    y = b;
    z = c;
    w = 0.0F;
  }

  public static final void initPool()
  {
    for (int i = 0; i < 20; i++) {
      pool[i] = new Vec4();
    }
    poolTop = 19;
  }

  public static final Vec4 acquire()
  {
    Vec4 entry = pool[poolTop];
    poolTop -= 1;
    return entry;
  }

  public static final void release(Vec4 entry)
  {
    poolTop += 1;
    pool[poolTop] = entry;
  }

  public final void set(float a, float b, float c)
  {
    x = a;
    y = b;
    z = c;
  }

  /**
   * Copies x, y and z only, so w keeps its old value.
   */
  public final void copyFrom(Vec4 other)
  {
    x = other.x;
    y = other.y;
    z = other.z;
  }

  public final float dot(Vec4 other)
  {
    return x * other.x + y * other.y + z * other.z;
  }

  /**
   * Unlike add, this form includes w and writes into result.
   */
  public final void addTo(Vec4 other, Vec4 result)
  {
    result.x = (x + other.x);
    result.y = (y + other.y);
    result.z = (z + other.z);
    result.w = (w + other.w);
  }

  public final void add(Vec4 other)
  {
    x += other.x;
    y += other.y;
    z += other.z;
  }

  public final void subtractTo(Vec4 other, Vec4 result)
  {
    result.x = (x - other.x);
    result.y = (y - other.y);
    result.z = (z - other.z);
    result.w = (w - other.w);
  }

  public final void scale(float factor)
  {
    x *= factor;
    y *= factor;
    z *= factor;
  }

  public final void scaleTo(float factor, Vec4 result)
  {
    result.x = (x * factor);
    result.y = (y * factor);
    result.z = (z * factor);
  }

  /**
   * Works in double and divides each part by the length; for example (3, 0, 4) has length 5 and
   * becomes (0.6, 0, 0.8).
   */
  public final void normalise()
  {
    double dx = x;
    double dy = y;
    double dz = z;
    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
    try
    {
      x = ((float)(dx / length));
      y = ((float)(dy / length));
      z = ((float)(dz / length));
    }
    catch (ArithmeticException e)
    {
      System.out.println("Divide by zero in V4Float.normalise()");
      e.printStackTrace();
    }
  }
}
