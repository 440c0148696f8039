/*
 * Runs the video_pong_v5 sketch as a whole on two PNG frames and checks its game rules frame by
 * frame. frames() writes the images, start() points the capture.frames property at them, launches
 * the sketch and stops its draw loop once it is ready, and step() then advances it one drawn frame
 * at a time. Each test sets sketch fields, steps, and reads fields or pixels back; startPlaying()
 * also sets countdown to zero so that the ball moves at once. close() disposes the sketch and its
 * window after each test.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import processing.core.PApplet;
import processing.video.Capture;

/** Starts the real sketch as its main does, on frames written for the stand-in camera, and steps it frame by frame. */
public class VideoPongTest {

  /**
   * Opaque ARGB values with alpha in the top byte, as compared against paddle colours and the
   * pixels returned by get().
   */
  static final int WHITE = 0xffffffff, YELLOW = 0xffffff00;

  @Rule public TemporaryFolder folder = new TemporaryFolder();
  video_pong_v5 sketch;

  /** A black frame and one with a block of the given grey in each edge strip; played in turn, the blocks are the motion. */
  File frames(int grey, int leftTop, int leftRows, int rightTop, int rightRows) throws Exception {
    // TYPE_INT_RGB images start all zero, so the black frame needs no drawing; 640x480 is the size
    // the tests also give Capture.
    BufferedImage black = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    BufferedImage blocks = new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB);
    for (int x = 0; x < 64; x++) {
      // The "left" block is written into columns 576 to 639 and the "right" one into columns 0 to
      // 63; grey * 0x10101 copies the grey into R, G and B, so 60 gives 0x3c3c3c.
      for (int y = 0; y < leftRows; y++) blocks.setRGB(639 - x, leftTop + y, grey * 0x10101);
      for (int y = 0; y < rightRows; y++) blocks.setRGB(x, rightTop + y, grey * 0x10101);
    }
    File dir = folder.newFolder();
    // Capture sorts file names, so a.png (black) plays before b.png (blocks), and the two
    // alternate as it loops.
    ImageIO.write(black, "png", new File(dir, "a.png"));
    ImageIO.write(blocks, "png", new File(dir, "b.png"));
    return dir;
  }

  /** Starts the sketch on the frames (null: none) and stops its loop once play can begin. */
  void start(File frames) throws Exception {
    // With the property cleared, Capture's constructor finds no folder and throws "no camera
    // frames".
    if (frames == null) System.clearProperty("capture.frames");
    else System.setProperty("capture.frames", frames.getPath());
    sketch = new video_pong_v5();
    PApplet.runSketch(new String[] { "video_pong_v5" }, sketch);
    // Polls at most 1000 times at 10 ms, about ten seconds, until three frames are drawn and, if
    // video is present, a reference image exists.
    for (int i = 0; i < 1000 && (sketch.frameCount < 3 || sketch.haveVideo && sketch.reference == null); i++) Thread.sleep(10);
    // From here on, frames are drawn only on redraw(), so a test's field changes cannot race the
    // draw loop.
    sketch.noLoop();
    // Waits until frameCount holds for 100 ms, so a frame already in progress ends before the test
    // starts.
    for (int seen = -1; seen != sketch.frameCount; Thread.sleep(100)) seen = sketch.frameCount;
  }

  void step(int frames) throws Exception {
    for (int i = 0; i < frames; i++) {
      int seen = sketch.frameCount;
      // redraw() only requests a frame; the loop below blocks until frameCount moves, so each pass
      // is exactly one draw.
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

  @Test(timeout = 20000)
  public void startsAndPlaysOnCameraFrames() throws Exception {
    start(frames(255, 200, 80, 200, 80));
    step(20);
    assertTrue(sketch.haveVideo);
    assertEquals(0, sketch.pointsa + sketch.pointsb);
    // blocks span rows 200 to 279; the paddles, 5 cells tall, centre on them
    assertEquals(239 - sketch.paddlea.height / 2, sketch.paddlea.y, 2);
    assertEquals(239 - sketch.paddleb.height / 2, sketch.paddleb.y, 2);
    // a camera that has not yet delivered its first frame: drawing goes on without an image
    sketch.capture = new Capture(sketch, 640, 480, 15) { public boolean available() { return false; } };
    // With both images cleared, the two steps below check that drawing still runs and does not
    // throw.
    sketch.current = sketch.reference = null;
    step(2);
  }

  @Test
  public void withoutCameraShowsTheError() throws Exception {
    start(null);
    assertFalse(sketch.haveVideo);
    assertTrue(sketch.errorMessage, sketch.errorMessage.endsWith("no camera frames"));
    step(2); // the error screen keeps drawing
  }

  @Test
  public void motionPullsThePaddleHalfway() throws Exception {
    // grey 60 differs from black by 180 in all; the right block gives 3 rows of 12 samples
    start(frames(60, 100, 80, 300, 6));
    // Starting the paddle at 0 makes the halfway pull measurable: with the detector at 139, the
    // paddle ends at (139 - height/2) / 2.
    sketch.paddlea.y = 0;
    sketch.detectorb.y = 400;
    step(1);
    // Rows 100 to 179 centre on 139.
    assertEquals(139, sketch.detectora.y, 1);
    assertEquals((sketch.detectora.y - sketch.paddlea.height / 2) / 2, sketch.paddlea.y, 0.001f);
    assertEquals(400, sketch.detectorb.y, 0);
    // A tolerance of 200 is above the 180 difference, so the block no longer counts as motion and
    // the detector stays where it is put.
    sketch.tollerance = 200;
    sketch.detectora.y = 400;
    step(1);
    assertEquals(400, sketch.detectora.y, 0);
  }

  @Test
  public void serveWaitsThroughReadySetGo() throws Exception {
    startPlaying();
    sketch.resetBall();
    float x = sketch.ball.x, y = sketch.ball.y;
    assertEquals(320, x + sketch.ball.width / 2, 0.001f);
    step(60);
    // The countdown drops by one each frame from 90, so 60 frames leave 30 with the ball still
    // held at its serve point.
    assertEquals(30, sketch.countdown);
    assertEquals(x, sketch.ball.x, 0);
    assertEquals(y, sketch.ball.y, 0);
    step(1);
    assertNotEquals(x, sketch.ball.x, 0);
  }

  @Test
  public void ballBouncesOffEdgesAndPaddles() throws Exception {
    startPlaying();
    throwBall(300, -2, 10, -100);
    step(1);
    assertEquals(100, sketch.ball.vy, 0);
    throwBall(300, 480 - sketch.ball.height + 2, 10, 100);
    step(1);
    assertEquals(-100, sketch.ball.vy, 0);

    float target = sketch.paddlea.y;
    // Raising the paddle 40 px above the blocks makes it move down during the step, which gives it
    // a positive vy.
    sketch.paddlea.y = target - 40;
    throwBall(sketch.paddlea.x + 2, target, -100, 0);
    step(1);
    assertTrue(sketch.paddlea.vy > 0);
    // A ball moving at -100 comes back at 105, reversed and sped up by 5%.
    assertEquals(105, sketch.ball.vx, 0.001f);
    assertEquals(sketch.paddlea.vy / 2, sketch.ball.vy, 0.001f);

    throwBall(sketch.paddlea.x + 2, target, 100, 0); // moving away: no bounce
    step(1);
    assertEquals(100, sketch.ball.vx, 0);
    throwBall(sketch.paddleb.x + 2, target, 100, 0);
    step(1);
    assertEquals(-105, sketch.ball.vx, 0.001f);
  }

  @Test
  public void ballOutScoresForTheOtherSideAndServesAgain() throws Exception {
    startPlaying();
    // The ball starts wholly past the left edge, so the point goes to side b and a new serve
    // starts from the centre.
    throwBall(-sketch.ball.width - 1, 200, -100, 0);
    step(1);
    assertEquals(0, sketch.pointsa);
    assertEquals(1, sketch.pointsb);
    assertEquals(90, sketch.countdown);
    assertEquals(320, sketch.ball.x + sketch.ball.width / 2, 0.001f);
    sketch.countdown = 0;
    throwBall(641, 200, 100, 0);
    step(1);
    assertEquals(1, sketch.pointsa);
    assertEquals(90, sketch.countdown);
  }

  @Test
  public void fivePointsWinThenTheGameStartsAgain() throws Exception {
    startPlaying();
    sketch.pointsa = 4;
    throwBall(641, 200, 100, 0);
    step(1);
    assertEquals(5, sketch.pointsa);
    boolean flashed = false;
    // For the 89 frames after the winning point, paddle a must flash yellow at least once and
    // paddle b must stay white.
    for (int i = 0; i < 89; i++) {
      step(1);
      flashed |= sketch.paddlea.c == YELLOW;
      assertEquals(WHITE, sketch.paddleb.c);
    }
    assertTrue(flashed);
    assertNotEquals(WHITE, sketch.get(312, 246)); // the ball, served at the centre, is hidden
    assertEquals(5, sketch.pointsa);
    step(1);
    assertEquals(0, sketch.pointsa + sketch.pointsb);
    assertTrue(sketch.countdown > 60);
    while (sketch.reference == null) step(1); // play waits for two new camera frames
    assertEquals(WHITE, sketch.get(312, 246));
  }

  @Test
  public void toleranceKeysStayWithinRangeAndShow() throws Exception {
    startPlaying();
    for (char key : "+=-_-".toCharArray()) {
      sketch.key = key;
      sketch.keyPressed();
    }
    // The five presses, in this order, leave the tolerance at 39.
    assertEquals(39, sketch.tollerance);
    step(9);
    assertEquals(1, sketch.showtollerance);
    step(1);
    assertEquals(0, sketch.showtollerance);
    // 255 and 1 are the limits that the keys do not go past.
    sketch.tollerance = 255;
    sketch.key = '+';
    sketch.keyPressed();
    assertEquals(255, sketch.tollerance);
    sketch.tollerance = 1;
    sketch.key = '-';
    sketch.keyPressed();
    assertEquals(1, sketch.tollerance);
  }

  @Test
  public void clickServesAgain() throws Exception {
    startPlaying();
    throwBall(100, 100, 100, 0);
    sketch.mouseClicked();
    assertEquals(90, sketch.countdown);
    assertEquals(320, sketch.ball.x + sketch.ball.width / 2, 0.001f);
    assertEquals(240, sketch.ball.y + sketch.ball.height / 2, 0.001f);
  }

  @Test
  public void servesGoUpAndDown() throws Exception {
    startPlaying();
    // A fixed seed makes the twenty serves the same on every run.
    sketch.randomSeed(1);
    int up = 0, down = 0;
    for (int i = 0; i < 20; i++) {
      sketch.resetBall();
      if (sketch.ball.vy < 0) up++;
      if (sketch.ball.vy > 0) down++;
      // Each serve's vy must lie in [-640/6, 640/6), roughly ±106.7.
      assertTrue(sketch.ball.vy >= -640 / 6f && sketch.ball.vy < 640 / 6f);
    }
    assertTrue(up > 0 && down > 0);
  }

  @Test
  public void oneSnapKeyPressSavesOnePicture() throws Exception {
    startPlaying();
    // A fresh, empty folder means the file count equals the number of pictures saved.
    sketch.sketchPath = folder.newFolder().getPath();
    sketch.key = 's';
    sketch.keyPressed();
    // Three frames after one key press must still give a single picture, not one per frame.
    step(3);
    assertEquals(1, new File(sketch.sketchPath).list().length);
  }
}
