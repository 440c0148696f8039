/*
 * Runs a two-player Pong game in which each player moves a paddle by moving in front of a webcam.
 * Each frame, draw paces itself by wall-clock time and shows the mirrored camera image. Two
 * detector Things then find the centroid of the pixels that changed between the previous and
 * latest camera frames inside each paddle's column, and the paddles ease toward those heights. The
 * ball moves and bounces off paddles and walls, while the shared countdown and points fields drive
 * scoring, the Ready/Set/Go sequence and the winner screen. Thing is an inner class, so it draws
 * through the applet and reads its current, reference and tollerance fields.
 */
import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PImage;
import processing.video.Capture;

public class video_pong_v5 extends PApplet {

  /**
   * When true the camera image is drawn mirrored, and the detectors' column ranges are mirrored to
   * match.
   */
  boolean flop = true;
  int  frame = 0; // count frames
  float now, then; // Time-stamps to synchronize to for fps-independent rendering.
  boolean takeSnap = false;

  PFont font;
  int bigFontSize = 60;  // Size of text
  int littleFontSize = 20;

  Capture capture;
  PImage current;
  PImage reference;

  boolean haveVideo = false;
  String errorMessage;

  /**
   * Threshold on the summed absolute red, green and blue difference of a pixel between two frames;
   * the keys keep it within 1 to 255.
   */
  int tollerance = 40;
  /**
   * Frames left to show the tolerance value after a key changes it.
   */
  int showtollerance = 0;

  Thing ball;
  Thing paddlea;
  Thing paddleb;
  Thing detectora;
  Thing detectorb;
  int pointsa;
  int pointsb;
  /**
   * Frames left in the serve countdown or the winner display; resetBall sets it to 90.
   */
  int countdown;
  int playto = 5;

  public void setup() {
    size(640, 480, "processing.core.PGraphics3D");

    try {
      println("Available video devices:");
      println(Capture.list());
      // findMovement scans columns and rows up to the window's width and height, so it relies on
      // camera frames of that size.
      capture = new Capture(this, width, height, 15);
      haveVideo=true;
    } catch (Throwable t) {
      errorMessage = t.toString();
      println("Error accessing video camera.");
      println(errorMessage);
    }


    background(0);
    frameRate(60);
    font = loadFont("Futura-Medium.vlw");
    textFont(font, bigFontSize);

    resetAll();

  }

  public void resetAll() {
    
    // At 640 wide a cell is 21.33 px, so paddles are 21.33 by 106.67, the left one a cell in from
    // its edge and the right one two cells in.
    float cell = width/30.0f;
    
    ball = new Thing(width/2-cell/2,height/2-cell/2,0,0,cell,cell);
    paddlea = new Thing(cell,0,0,0,cell,cell*5);
    paddleb = new Thing(width-cell*2,0,0,0,cell,cell*5);
    detectora = new Thing(0, 0, 0, 0, 0, 0);
    detectorb = new Thing(0, 0, 0, 0, 0, 0);
    pointsa = 0;
    pointsb = 0;
    
    // Clearing reference pauses detection and play until two camera frames have arrived again.
    reference=null;
    resetBall();
    
    // Seeds the timestamp so the first draw's dt counts from here.
    now = millis();       
  }

  public void resetBall() {
    ball.c = color(255,255,255);
    ball.moveTo(width/2-ball.width/2,height/2-ball.height/2);
    int dir = 1;
    if (random(1)<0.5) dir=-1;
    // Horizontal speed is in [width/6, width/2) px/s, e.g. 106.7 to 320 at 640 wide; vertical is
    // in [-width/6, width/6), so serves go up or down.
    ball.setVelocity(dir*(random(width/3)+width/6),random(width/3)-width/6);
    // 90 gives 30 frames each of Ready, Set and Go; the ball starts moving once this drops below
    // 30.
    countdown = 90;
  }

  public void draw() {
    float dt;
    int i;

    frame++;
    then = now;

    dt=0;
    // Busy-waits until at least 10 ms have passed, so dt is never zero and drawing stays near or
    // below 100 fps.
    while (dt<0.01f) {
      now = millis();
      dt = (now - then)/1000.0f;
    }
    // Caps a step at 1/12 s after a stall, so a ball at 320 px/s jumps at most about 26.7 px.
    if (dt > 1.0f/12) dt = 1.0f/12;

    // Capture latest image and display it.
    if (haveVideo) {
      if (capture.available()) {
        // The previous camera frame becomes the reference, so detection sees frame-to-frame
        // change; between 15 fps camera frames the same pair is compared again on each draw.
        reference = current;
        capture.read();
        current = capture.get(); // fetch current image and remember as background prototype
      }

      if (current == null) {
        // No camera frame has arrived yet, so there is no image to show.
      } else if (flop) {
        pushMatrix();
        // After flipping horizontally the image must be drawn at -width to land back on screen.
        scale(-1.0f, 1.0f);
        image(current, -width, 0, width, height);
        popMatrix();
      } else {
        image(current, 0, 0, width, height);
      }

      if (showtollerance>0) {
        textFont(font,littleFontSize);
        centerText("Tollerance:"+tollerance,height/2,color(255));
        textFont(font,bigFontSize);        
        showtollerance--;
      }

      if (reference != null) {

        // Mirroring maps screen column x to camera column width-x, e.g. the left paddle at
        // 21.33..42.67 scans camera columns 598 to 619; only the detectors' y is used.
        detectora.findMovement(width-(int)(paddlea.x+paddlea.width),width-(int)paddlea.x,0,height-1);
        // For the right paddle these bounds come out reversed (43, then 22), which findMovement
        // swaps.
        detectorb.findMovement(width-(int)paddleb.x,width-(int)(paddleb.x+paddleb.width),0,height-1);

        float ypa = detectora.y-paddlea.height/2.0f;
        float ypb = detectorb.y-paddleb.height/2.0f;
        float smoothness = 0.5f;
        float oya = paddlea.y;
        float oyb = paddleb.y;
        // Moves each paddle halfway to its target per frame, e.g. from 100 toward 246.67 it lands
        // at 173.33.
        paddlea.y = paddlea.y * (1.0f-smoothness)+ ypa * smoothness;
        paddleb.y = paddleb.y * (1.0f-smoothness)+ ypb * smoothness;
        // Paddle speed in px/s, added at half strength to the ball's vertical speed on a hit.
        paddlea.vy = (paddlea.y - oya)/dt;
        paddleb.vy = (paddleb.y - oyb)/dt;

        paddlea.c = color(255,255,255);
        paddleb.c = color(255,255,255);
        
        noStroke();
        int cx = width/2-2;
        // Dashed centre line, one dash per ball height, each with a shadow offset by 5 px.
        for (i=0;i<height;i+=ball.height) {
          fill(0,0,0,127);
          rect(cx+5,i+5,4,ball.height/2.0f);
          fill(255,255,255,127);
          rect(cx,i,4,ball.height/2.0f);
        }
        
        if ((pointsa<playto)&&(pointsb<playto)) {
          if (countdown>0) {
            String msg = null;
            if (countdown>60) {
              msg = "Ready";
            } else if (countdown>30) {
              msg = "Set";
            } else {
              msg = "Go!";
            }
            if (msg!=null) {
              centerText(msg,(int)(height/2-ball.height*2-30),color(255));
            }
            countdown--;           
          }
          
          // The ball moves only during Go and after the countdown ends.
          if  (countdown<30) {
          
            ball.move(dt);
          

            // Testing direction first keeps a ball that still overlaps a paddle after reversing
            // from being reflected again; each hit speeds it up by 5%.
            if ((ball.vx<0)&&ball.intersects(paddlea)) {
              ball.vx = -ball.vx*1.05f;
              ball.vy += paddlea.vy/2;
            }
            else if ((ball.vx>0)&&ball.intersects(paddleb)) {
              ball.vx = -ball.vx*1.05f;
              ball.vy += paddleb.vy/2;
            }
         
            if ((ball.y<0)||(ball.y+ball.height>height)) {
              ball.vy = -ball.vy;
              // Steps the ball back by one frame of vertical motion so it leaves the wall before
              // the next check.
              ball.y += ball.vy*dt;
            }
         
            // A point counts only once the ball is entirely past an edge; resetBall then serves
            // again with a fresh countdown.
            if (ball.x+ball.width<0) {
              pointsb++;
              resetBall();
            } else if (ball.x>width) {
              pointsa++;
              resetBall();
            }
          }
        }
        else {
          String msg = "Winner!";
          centerText(msg,height/2,color(255));
          // After the winning point the countdown arrives here at 90, so Winner! shows for about
          // 90 frames before resetAll clears the scores.
          if (countdown==0) {
            countdown = 90;
          } else if (countdown==1) {
            resetAll();          
          }
          countdown--;
          // Bit 1 of the countdown is clear in two of every four frames, so the winner's paddle
          // flashes yellow.
          if ((countdown&2)==0) {
            if (pointsa>pointsb) {
              paddlea.c = color(255,255,0);
            } else {
              paddleb.c = color(255,255,0);
            }
          }
        }
       
        paddlea.draw();
        if ((pointsa<playto)&&(pointsb<playto)) {
          ball.draw();
        }
        paddleb.draw();
        
        // Scores use the paddle colours, so the winner's score flashes too; the right score is
        // right-aligned three paddle widths from the edge.
        myText(""+pointsa,(int)paddlea.width*3,bigFontSize+10,paddlea.c);
        myText(""+pointsb,(int)(width-paddleb.width*3-textWidth(""+pointsb)),bigFontSize+10,paddleb.c);
        
      }
         
      if (takeSnap) {
        // Saves the frame as drawn so far, overlays included; snapshots happen only while video is
        // available.
        saveFrame();
        takeSnap = false;
      }
    }
    else {
      background(0);
      textFont(font,littleFontSize);
      centerText("Error accessing video camera",height/2-15,color(255));
      centerText(errorMessage,height/2+15,color(255));
      textFont(font,bigFontSize);
    }
  }


  public void keyPressed() {
    if ((key == 's')||(key == 'S')) {
      takeSnap = true;
    } else if ((key == '=')||(key == '+')) {
      tollerance += 1;
      if (tollerance>255) tollerance=255;
      showtollerance = 10;
    } else if ((key == '-')||(key == '_')) {
      tollerance -= 1;
      if (tollerance<1) tollerance=1;
      showtollerance = 10;
    }
  }
  
  public void mouseClicked() {
    // Re-serves from the centre with a new countdown, leaving the score unchanged.
    resetBall();
  }
  
  public void centerText(String s, int y,int col) {
    // Centres using the current font's text width, so callers set the font first.
    myText(s,(int)(width/2 - textWidth(s)/2.0f),y,col);
  }
  
  public void myText(String s,int x, int y, int col) {
    // Draws a half-transparent black copy 5 px down and right as a drop shadow.
    fill(0,0,0,127);
    text(s,x+5,y+5);      
    fill(col);
    text(s,x,y);
  }
  
  public static void main(String args[]) {
    PApplet.main(new String[] { "video_pong_v5" });
  }


 /**
  * Axis-aligned rectangle with position, velocity, size and fill colour, used for the ball and
  * paddles and as a motion detector whose x and y hold the last centroid.
  */
 class Thing {
  
  float x,y;
  float vx,vy;
  float width,height;
  int c;
  
  public void draw() {
    fill(0,0,0,127);
    rect(x+5,y+6,width,height);
    fill(c);
    rect(x,y,width,height);
  }

  public void move(float dt) {
    x += vx*dt;
    y += vy*dt;
  }

  public void moveTo(float xx, float yy) {
    x = xx;
    y = yy;
  }
  
  public void setVelocity(float xx, float yy) {
    vx = xx;
    vy = yy;
  }  

  public boolean intersects(Thing b) {
    // Strict comparisons, so rectangles that only touch at an edge do not intersect.
    if ((x<b.x+b.width)&&(x+width>b.x)&&(y<b.y+b.height)&&(y+height>b.y)) {
      return true;
    } else {
      return false;
    }
  }
    
  // Moves to the centroid of the pixels that changed between the reference and current frame.
  public boolean findMovement(int minx,int maxx,int miny, int maxy) {
  
    int count;
    float tx,ty;
    int mx,Mx,my,My;
    
    
    // Normalizes the bounds so callers may pass them in either order.
    Mx = max(minx,maxx);
    mx = min(minx,maxx);
    My = max(miny,maxy);
    my = min(miny,maxy);
  
  
    count = 0;
    tx = 0;
    ty = 0;
      
    stroke(255,255,0);
    
    // Sampling every second column and row reads a quarter of the pixels, e.g. 11 by 240 = 2640
    // samples for a paddle strip.
    int density=2;  
    for (int x=mx; x<=Mx; x+=density) {
      for (int y=my; y<=My; y+=density) {
        // Row-major index, so x and y must lie inside the current frame.
        int loc = x + y*current.width;
        int cur = current.pixels[loc];
        int ref = reference.pixels[loc];
        if (abs(red(cur) - red(ref)) + abs(green(cur) - green(ref)) + abs(blue(cur) - blue(ref)) > tollerance) {
          // Marks each changed pixel in yellow, mirrored like the displayed image.
          point(current.width-x,y);
          tx += x;
          ty += y;
          count += 1;
        }
       }
    }
    
    // 50 or fewer changed samples count as no movement and leave the position unchanged, so the
    // paddle keeps easing toward the last detected height.
    if (count > 50) {
      moveTo(tx/count,ty/count);
      return true;
    } else {
      return false;
    }
  }
    
  public Thing(float xx, float yy, float vxx, float vyy, float ww, float hh) {
    x = xx;
    y = yy;
    vx = vxx;
    vy = vyy;
    width = ww;
    height = hh;
    // Every Thing starts white.
    c = color(255,255,255);
  }
  
 }
  
}
