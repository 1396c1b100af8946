/*
 * Drives the demo applet through key events sent straight to its canvas and checks the label text
 * and the DOF reset, then checks that command-line options change how a mesh with two faces
 * meeting at a right angle is built. parseArgs writes static loader settings, so an @After hook
 * puts them back after each test.
 */
package com.obderen.anim8or;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.util.HashSet;

import javax.media.j3d.Canvas3D;
import javax.media.j3d.GeometryArray;
import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;
import javax.media.j3d.TriangleArray;
import javax.media.j3d.TriangleStripArray;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.After;
import org.junit.Test;

public class Anim8orLoaderDemoTest {

  /**
   * Without this, the -t and -c 100 options parsed in optionsChangeHowMeshesAreBuilt would stay in
   * force for later tests in the same JVM.
   */
  @After
  public void restoreLoaderSettings() {
    Anim8orLoader.debug = false;
    Anim8orLoader.noStripify = false;
    Anim8orLoader.creaseAngle = 44.0;
  }

  /**
   * Component.dispatchEvent hands the event to the listeners on the calling thread, so the label
   * can be checked right after each press.
   */
  static void press(Component c, int keyCode, char keyChar) {
    c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, keyCode, keyChar));
  }

  @Test
  public void keysStartSequencesSwitchAndReset() throws Exception {
    Anim8orRepository r = Anim8orLoaderDemo.loadScene(Anim8orLoaderTest.SAMPLE);
    Anim8orLoaderDemo demo = new Anim8orLoaderDemo(new Anim8orRepository[]{r});
    Frame frame = new Frame();
    frame.add(demo);
    frame.setSize(300, 300);
    frame.setVisible(true);
    try {
      Canvas3D canvas = (Canvas3D)demo.getComponent(0);
      Anim8orFigure figure = r.getFigure("walker");
      // The 'a' key is expected to start the first sequence in the figure's table, whose name then
      // shows in the label.
      String first = figure.getSequences().elements().nextElement().toString();
      press(canvas, KeyEvent.VK_A, 'a');
      assertEquals(first, demo.label.getText());
      // The right arrow moves the label on to the figure, shown with its file index.
      press(canvas, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
      assertEquals("file 0 - walker", demo.label.getText());

      // arm-Z is turned away from its 20-degree default so that the space key's reset can be seen.
      figure.getDof("arm-Z").setAngle(1.0);
      press(canvas, KeyEvent.VK_SPACE, ' ');
      Anim8orFigureTest.assertRotation(figure.getDof("arm-Z"), 'Z', 20);
    } finally {
      demo.destroy();
      frame.dispose();
    }
  }

  /** The normals at the edge where a floor meets a wall at 90 degrees. */
  static HashSet edgeNormals(File model) {
    // The fold object's first child is the mesh group, and its first Shape3D holds the geometry.
    Group mesh = (Group)Anim8orLoaderDemo.loadScene(model.getPath()).getObject("fold").getChild(0);
    Shape3D shape = (Shape3D)mesh.getChild(0);
    GeometryArray g = (GeometryArray)shape.getGeometry(shape.numGeometries() - 1);
    HashSet normals = new HashSet();
    for (int i = 0; i < g.getVertexCount(); i++) {
      Point3f p = new Point3f();
      g.getCoordinate(i, p);
      // Vertices with y and z both zero lie on the shared edge from (0,0,0) to (10,0,0); the set
      // keeps only distinct normals, so it counts one normal if the faces were smoothed and two if
      // the crease stayed sharp.
      if (p.y == 0 && p.z == 0) {
        Vector3f n = new Vector3f();
        g.getNormal(i, n);
        normals.add(n);
      }
    }
    // A tag for the geometry kind goes into the same set, so one result reports both the normals
    // and strips versus triangles.
    normals.add(g instanceof TriangleStripArray ? "strips" : g instanceof TriangleArray ? "triangles" : g);
    return normals;
  }

  @Test
  public void optionsChangeHowMeshesAreBuilt() throws Exception {
    // Two square faces share the edge between points 0 and 1: the floor lies in the plane y = 0
    // and the wall in the plane z = 0, so they meet at 90 degrees.
    File model = File.createTempFile("fold", ".an8");
    model.deleteOnExit();
    Files.write(model.toPath(), (Anim8orLoaderTest.HEADER + "object { \"fold\" mesh { name { \"m\" }"
        + " material { \" -- default --\" } smoothangle { 45 } materiallist { materialname { \" -- default --\" } }"
        + " points { (0 0 0) (10 0 0) (10 0 10) (0 0 10) (10 10 0) (0 10 0) }"
        + " faces { 4 0 0 -1 ( (0) (1) (2) (3) ) 4 0 0 -1 ( (0) (5) (4) (1) ) } } }").getBytes());

    // With default options the geometry is stripified and the 90-degree edge stays sharp, giving
    // two normals there.
    Anim8orLoaderDemo.parseArgs(new String[]{model.getPath()});
    HashSet sharp = edgeNormals(model);
    assertTrue(sharp.toString(), sharp.remove("strips"));
    assertEquals(2, sharp.size());

    // -t yields plain triangles, and -c 100 sets a crease angle above the 90-degree fold, so the
    // edge normals merge into one.
    Anim8orLoaderDemo.parseArgs(new String[]{"-t", "-c", "100", model.getPath()});
    HashSet smooth = edgeNormals(model);
    assertTrue(smooth.toString(), smooth.remove("triangles"));
    assertEquals(1, smooth.size());
  }
}
