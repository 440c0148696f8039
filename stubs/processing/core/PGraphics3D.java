/*
 * Stand-in for Processing 1.x's software 3D renderer, which no served Processing core has.
 * The sketch names it in size() and draws only in 2D, so it is the served Java2D renderer
 * under the old name, adding nothing.
 */
package processing.core;

public class PGraphics3D extends PGraphicsJava2D {
}
