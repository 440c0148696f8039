import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import processing.core.PApplet;

/** Starts the real sketch as its main does, on frames written for the stand-in camera, and steps it frame by frame. */
public class VideoPongTest {

  static final int WHITE = 0xffffffff, YELLOW = 0xffffff00;

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  video_pong_v5 sketch;

  /** A black frame and one with a block of the given grey in each edge strip; played in turn, the blocks are the motion. */
  File frames(int grey, int leftTop, int leftRows, int rightTop, int rightRows) throws Exception {
    BufferedImage black = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    BufferedImage blocks = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) {
      for (int y = 0; y < leftRows; y++) blocks.setRGB(639 - x, leftTop + y, grey * 0x10101);
      for (int y = 0; y < rightRows; y++) blocks.setRGB(x, rightTop + y, grey * 0x10101);
    }
    File dir = folder.newFolder();
    ImageIO.write(black, "png", new File(dir, "a.png"));
    ImageIO.write(blocks, "png", new File(dir, "b.png"));
    return dir;
  }

  /** Starts the sketch on the frames (null: none) and stops its loop once play can begin. */
  void start(File frames) throws Exception {
    if (frames == null) System.clearProperty("capture.frames");
    else System.setProperty("capture.frames", frames.getPath());
    sketch = new video_pong_v5();
    PApplet.runSketch(new String[] { "video_pong_v5" }, sketch);
    for (int i = 0; i < 1000 && (sketch.frameCount < 3 || sketch.haveVideo && sketch.reference == null); i++) Thread.sleep(10);
    sketch.noLoop();
    for (int seen = -1; seen != sketch.frameCount; Thread.sleep(100)) seen = sketch.frameCount;
  }

  void step(int frames) throws Exception {
    for (int i = 0; i < frames; i++) {
      int seen = sketch.frameCount;
      sketch.redraw();
      while (sketch.frameCount == seen) Thread.sleep(1);
    }
  }

  void startPlaying() throws Exception {
    start(frames(255, 200, 80, 200, 80));
    step(20); // paddles settle on the blocks
    sketch.countdown = 0;
  }

  void throwBall(float x, float y, float vx, float vy) {
    sketch.ball.moveTo(x, y);
    sketch.ball.setVelocity(vx, vy);
  }

  @After
  public void close() {
    if (sketch == null) return;
    sketch.dispose();
    ((PApplet) sketch).frame.dispose(); // the sketch names its frame counter "frame"
  }

  @Test
  public void startsAndPlaysOnCameraFrames() throws Exception {
    start(frames(255, 200, 80, 200, 80));
    step(20);
    assertTrue(sketch.haveVideo);
    assertEquals(0, sketch.pointsa + sketch.pointsb);
    // blocks span rows 200 to 279; the paddles, 5 cells tall, centre on them
    assertEquals(239 - sketch.paddlea.height / 2, sketch.paddlea.y, 2);
    assertEquals(239 - sketch.paddleb.height / 2, sketch.paddleb.y, 2);
  }

  @Test
  public void withoutCameraShowsTheError() throws Exception {
    start(null);
    assertFalse(sketch.haveVideo);
    assertTrue(sketch.errorMessage, sketch.errorMessage.endsWith("no camera frames"));
    step(2); // the error screen keeps drawing
  }

}
