/*
 * Plays a figure's keyframed joint animation as a Java 3D behavior at 24 frames per second.
 * initialize arms a wait for a private post, and start sends it. Each stimulus then sets every
 * joint to its angle for the current frame, moves the figure along an optional translation, and
 * re-arms for the next frame until the run ends. Each AngleAnimation must be compiled before
 * playback.
 */
package com.obderen.anim8or;

import com.sun.j3d.loaders.IncorrectFormatException;

import java.util.ArrayList;
import java.util.Enumeration;

import javax.media.j3d.Behavior;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.WakeupOnBehaviorPost;
import javax.media.j3d.WakeupOnElapsedFrames;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

public class Anim8orSequence extends Behavior {

  String name;
  int frameCount;
  long startingTime;
  AngleAnimation[] joints;
  /**
   * False between runs, so the next stimulus takes the current time as the start of frame zero.
   */
  boolean motion;
  Vector3f translation;
  Anim8orFigure figure;
  Callback callback;

  protected static final int POST_ID = 2486;
  protected WakeupOnElapsedFrames frameWakeup;
  protected WakeupOnBehaviorPost postWakeup;

  public interface Callback {
    public void endOfSequence();
  }

  protected Anim8orSequence(String name,
          Anim8orFigure figure, 
          int frameCount,
          AngleAnimation[] joints) {
    this.name = name;
    this.frameCount = frameCount;
    this.joints = joints;
    this.figure = figure;
    figure.addSequence(this);
    // The behavior runs only while the view's activation volume meets this sphere of radius 100000
    // around the origin.
    setSchedulingBounds(new BoundingSphere(new Point3d(0.0, 0.0, 0.0), 100000.0));
  }

  public void setTranslation(Vector3f translation) {
    this.translation = translation;
  }

  public void setCallback(Callback callback) {
    this.callback = callback;
  }

  public void initialize() {
    // Signals the creation of these wake-up criteria to the Java 3D.
    frameWakeup = new WakeupOnElapsedFrames(0);
    postWakeup = new WakeupOnBehaviorPost(this, POST_ID);
    // Activates the behavior for the first time.
    wakeupOn(postWakeup);
  }

  public void start() {
    postId(POST_ID);
  }

  public void processStimulus(Enumeration enumeration) {
    long time = System.currentTimeMillis();
    if (! motion) {
      // It starts now.
      startingTime = time ;
    }
    // Elapsed milliseconds become frames at 24 per second, so 500 ms gives frame 12.
    int frameNum = (int)((time - startingTime) * 24 / 1000) ;
    motion = (frameNum < frameCount);
    if (motion) {      
      for (int i = 0 ; i < joints.length ; i++) {
        joints[i].processStimulus(frameNum);
      }
      // Handles the translation if any
      if (translation != null) {
        Vector3f t = new Vector3f(translation);
        // The translation is applied in proportion to progress, so frame 12 of 48 moves the figure
        // a quarter of the way.
        t.scale((float)frameNum/frameCount);
        figure.setTranslation(t);
      }

      wakeupOn(frameWakeup);
    } else {
      // At the end the callback fires once, and the behavior sleeps until start posts again.
      if (callback != null)
        callback.endOfSequence();
      wakeupOn(postWakeup);
    }
  }

  public String getName() {
    return this.name;
  }

  public String toString() {
    return this.name;
  }


  public static class AngleAnimation {
    Anim8orFigure.Dof dof;
    ArrayList keyFrameList;
    int frameCount;
    double angles[];

    public AngleAnimation(Anim8orFigure.Dof dof,
            int frameCount) {
      this.dof = dof;
      this.frameCount = frameCount;
      angles = new double[frameCount];
      keyFrameList = new ArrayList();
    }

    public void processStimulus(int frameNum) {
      // Angles read as zero until compile has filled the table.
      dof.setAngle(angles[frameNum]);
    }

    public void addKeyFrame(int frameNum, float angle) {
      // A key frame may sit at frameCount itself; the angle is stored in radians.
      if (frameNum > frameCount)
        throw new IncorrectFormatException("Illegal frameNumber in dof \"" + dof.getName() + "\": " + frameNum +
        ". It shall be smaller than the total frame count " + frameCount);
      keyFrameList.add(new KeyFrame(frameNum, angle * Math.PI / 180));
    }
    
    /**
     * Needs at least one key frame, added in ascending frame order. Frames before the first key
     * hold its angle, frames between keys are linearly interpolated, and later frames hold the
     * last angle. Keys of 0° at frame 0 and 90° at frame 10 give frame 5 an angle of π/4.
     */
    public void compile() {
      KeyFrame[] keyFrames = new KeyFrame[keyFrameList.size()];
      keyFrameList.toArray(keyFrames);
      int i = 0, j = 0;
      while (i < keyFrames[0].frameNum)
        angles[i++] = keyFrames[j].angle;
      j++;
      while (j < keyFrames.length) {
        double deltaAngle = keyFrames[j].angle - keyFrames[j-1].angle;
        int deltaFrameNum = keyFrames[j].frameNum - keyFrames[j-1].frameNum;
        while (i<keyFrames[j].frameNum) {
          angles[i] = keyFrames[j-1].angle + deltaAngle* (i-keyFrames[j-1].frameNum) / deltaFrameNum;
          i++;
        }
        j++;
      }
      while (i<frameCount)
        angles[i++] = keyFrames[j-1].angle;
    }
    
    public static class KeyFrame {
      int frameNum;
      double angle;

      public KeyFrame(int frameNum, double angle) {
        this.frameNum = frameNum;
        this.angle = angle;
      }
    }
  }
}
