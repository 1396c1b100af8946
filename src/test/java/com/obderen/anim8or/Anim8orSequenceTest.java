/*
 * First checks that compiling an angle animation stores one angle per frame, holding values
 * outside the keys and interpolating linearly between them. Then plays the sample's turn sequence
 * live in a SimpleUniverse and checks that it lasts long enough, turns root-Y, moves the figure
 * along x and calls the end-of-sequence callback.
 */
package com.obderen.anim8or;

import static org.junit.Assert.*;

import com.sun.j3d.utils.universe.SimpleUniverse;

import java.awt.Frame;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Vector3f;

import org.junit.Test;

public class Anim8orSequenceTest {

  @Test
  public void compileHoldsAndInterpolatesKeys() {
    // The animation spans 10 frames, so compile fills angles[0] to angles[9].
    Anim8orSequence.AngleAnimation a = new Anim8orSequence.AngleAnimation(
        new Anim8orFigure.Dof("b", "X", -90, 0, 90), 10);
    a.addKeyFrame(2, 10);
    a.addKeyFrame(6, 50);
    a.compile();
    // Keys are 10 at frame 2 and 50 at frame 6: frames 0 and 1 hold 10, frames 3 to 5 step by (50
    // - 10) / 4 = 10, and frames 7 to 9 hold 50, all stored in radians.
    double[] expected = {10, 10, 10, 20, 30, 40, 50, 50, 50, 50};
    for (int i = 0; i < expected.length; i++)
      assertEquals("frame " + i, Math.toRadians(expected[i]), a.angles[i], 1e-9);
  }

  @Test
  public void startedSequenceTurnsDofMovesFigureAndCallsBack() throws Exception {
    Anim8orRepository r = (Anim8orRepository)new Anim8orLoader().load(Anim8orLoaderTest.SAMPLE);
    Anim8orFigure figure = r.getFigure("walker");
    // Java 3D refuses getTransform on a live node without this capability, and the figure becomes
    // live once added to the universe.
    figure.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    Anim8orSequence turn = r.getSequence("turn");
    final CountDownLatch ended = new CountDownLatch(1);
    turn.setCallback(new Anim8orSequence.Callback() {
      public void endOfSequence() {
        ended.countDown();
      }
    });
    // The figure's final x position is then checked to lie above 80 and below 100.
    turn.setTranslation(new Vector3f(100, 0, 0));

    Canvas3D canvas = new Canvas3D(SimpleUniverse.getPreferredConfiguration());
    Frame frame = new Frame();
    frame.add(canvas);
    frame.setSize(200, 200);
    frame.setVisible(true);
    SimpleUniverse u = new SimpleUniverse(canvas);
    try {
      BranchGroup bg = new BranchGroup();
      bg.addChild(figure);
      u.addBranchGraph(bg);
      long start = System.currentTimeMillis();
      // A start posted before the behavior is initialized is lost, so post until it plays.
      while (!turn.motion && ended.getCount() > 0) {
        figure.startSequence("turn");
        Thread.sleep(100);
      }
      // The callback is awaited for at most 20 seconds before the test fails.
      assertTrue("callback not called", ended.await(20, TimeUnit.SECONDS));
      // 48 frames at 24 frames a second
      assertTrue(System.currentTimeMillis() - start >= 2000);

      Transform3D t = new Transform3D();
      figure.getDof("root-Y").getTransform(t);
      assertFalse("root-Y did not turn", t.epsilonEquals(new Transform3D(), 1e-3));
      figure.getTransform(t);
      Vector3f moved = new Vector3f();
      t.get(moved);
      assertTrue("figure at " + moved, moved.x > 80 && moved.x < 100);
    } finally {
      // Removing the locales detaches the scene graph before the window is disposed.
      u.removeAllLocales();
      frame.dispose();
    }
  }
}
