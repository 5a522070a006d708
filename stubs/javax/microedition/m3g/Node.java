/* Stand-in for the JSR-184 (M3G) renderer: a scene node that holds nothing. */
package javax.microedition.m3g;

public abstract class Node {
}
