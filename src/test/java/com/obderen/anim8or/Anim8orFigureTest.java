/*
 * Checks that a loaded figure nests bones and their degrees of freedom as children in a fixed
 * order, that reset returns turned DOFs to the sample's defaults, and how axis names map to
 * indices. assertRotation is also used by the demo test to check DOF angles.
 */
package com.obderen.anim8or;

import static org.junit.Assert.*;

import javax.media.j3d.Group;
import javax.media.j3d.Transform3D;

import org.junit.Test;

public class Anim8orFigureTest {

  /**
   * Builds the expected rotation from the axis letter and compares it with the DOF's transform
   * within 1e-5; any letter other than X, Y or Z leaves the expected transform as identity.
   */
  static void assertRotation(Anim8orFigure.Dof dof, char axis, double degrees) {
    Transform3D expected = new Transform3D();
    if (axis == 'X') expected.rotX(Math.toRadians(degrees));
    if (axis == 'Y') expected.rotY(Math.toRadians(degrees));
    if (axis == 'Z') expected.rotZ(Math.toRadians(degrees));
    Transform3D actual = new Transform3D();
    dof.getTransform(actual);
    assertTrue(dof.getName() + " is " + actual, expected.epsilonEquals(actual, 1e-5));
  }

  @Test
  public void bonesNestAndResetPutsDofsAtDefaults() throws Exception {
    Anim8orRepository r = (Anim8orRepository)new Anim8orLoader().load(Anim8orLoaderTest.SAMPLE);
    Anim8orFigure figure = r.getFigure("walker");
    Anim8orFigure.Dof rootY = figure.getDof("root-Y");
    Anim8orFigure.Dof armX = figure.getDof("arm-X");
    Anim8orFigure.Dof armZ = figure.getDof("arm-Z");

    // root-Y carries the root bone's length offset, which holds the arm bone; arm-Z hangs under
    // arm-X and holds the arm's named object and its sphere.
    Anim8orFigure.Bone root = (Anim8orFigure.Bone)figure.getChild(0);
    assertSame(rootY, root.getChild(0));
    Anim8orFigure.Bone arm = (Anim8orFigure.Bone)((Group)rootY.getChild(0)).getChild(0);
    assertEquals("arm", arm.getName());
    assertSame(armX, arm.getChild(0));
    assertSame(armZ, armX.getChild(0));
    assertTrue(((Group)armZ.getChild(1)).getChild(0) instanceof javax.media.j3d.Link);
    assertEquals("hand", armZ.getChild(2).toString());

    // Both DOFs are turned away from their defaults first, so the checks below pass only if reset
    // really sets them back.
    armX.setAngle(1.0);
    rootY.setAngle(1.0);
    figure.reset();
    assertRotation(rootY, 'Y', 0);
    assertRotation(armX, 'X', 0);
    // arm-Z was never turned, yet reads 20 degrees: reset uses the default angle from the sample,
    // not zero.
    assertRotation(armZ, 'Z', 20);

    // Only upper-case axis names map, with Z giving index 2; lower case and the empty string give
    // -1.
    assertEquals(2, Anim8orFigure.getAxisOfTransform("Z"));
    assertEquals(-1, Anim8orFigure.getAxisOfTransform("x"));
    assertEquals(-1, Anim8orFigure.getAxisOfTransform(""));
  }
}
