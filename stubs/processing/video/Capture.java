/*
 * Stand-in for the camera (Processing's video Capture): no camera device is read. Feed it a
 * folder of image files with -Dcapture.frames=FOLDER; they play in name order, looping, at the
 * requested fps, each scaled to the requested size. Without the property, the folder or an
 * image in it, the constructor throws, as with no camera attached.
 */
package processing.video;

import java.io.File;
import java.util.Arrays;
import processing.core.PApplet;
import processing.core.PImage;

public class Capture extends PImage {

  PImage[] frames;
  int next;
  long interval, due;

  public static String[] list() {
    File folder = folder();
    return folder == null ? new String[0] : new String[] { folder.getPath() };
  }

  static File folder() {
    String name = System.getProperty("capture.frames");
    return name != null && new File(name).isDirectory() ? new File(name) : null;
  }

  public Capture(PApplet parent, int width, int height, int fps) {
    super(width, height);
    File folder = folder();
    String[] names = folder == null ? new String[0] : folder.list((dir, name) -> name.matches("(?i).*\\.(png|jpe?g|gif|tga)"));
    if (names.length == 0) {
      throw new RuntimeException("no camera frames");
    }
    Arrays.sort(names);
    frames = new PImage[names.length];
    for (int i = 0; i < names.length; i++) {
      frames[i] = parent.loadImage(new File(folder, names[i]).getAbsolutePath());
      frames[i].resize(width, height);
    }
    interval = 1000 / fps;
  }

  public boolean available() {
    return System.currentTimeMillis() >= due;
  }

  public void read() {
    PImage frame = frames[next];
    next = (next + 1) % frames.length;
    frame.loadPixels();
    System.arraycopy(frame.pixels, 0, pixels, 0, pixels.length);
    updatePixels();
    due = System.currentTimeMillis() + interval;
  }
}
