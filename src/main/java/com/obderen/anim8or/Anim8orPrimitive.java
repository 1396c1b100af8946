/*
 * Builds cube, cylinder and sphere primitives from Java 3D utility shapes, placing each under a
 * group made with the given name, origin and orientation. Each adds a front shape with outward
 * normals and, when the material has a back surface, an identical shape with inward normals
 * carrying that back appearance. Full dimensions are halved wherever the Java 3D shape expects
 * half-extents or a radius.
 */
package com.obderen.anim8or;

import com.sun.j3d.utils.geometry.Box;
import com.sun.j3d.utils.geometry.Primitive;

import javax.media.j3d.Transform3D;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

public class Anim8orPrimitive extends Anim8orGroup {

  public static class Cube extends Anim8orPrimitive {
    public Cube(String name,
        Vector3f baseOrigin,
        Quat4f baseOrientation,
        Anim8orMaterial material,
        float xdim,
        float ydim,
        float zdim,
        int xdivision,
        int ydivision,
        int zdivision) {
      // Box takes half-widths, so a 2 by 4 by 6 cube becomes a box with extents 1, 2 and 3.
      super(name, baseOrigin, baseOrientation);
      // Front
      addChild(new Box(xdim/2.0f, ydim/2.0f, zdim/2.0f,
          Primitive.GENERATE_NORMALS | Primitive.GENERATE_TEXTURE_COORDS,
          material.getSurface()));
      // Back
      if (material.getBackSurface()!=null)
        addChild(new Box(xdim/2.0f, ydim/2.0f, zdim/2.0f,
            Primitive.GENERATE_NORMALS_INWARD | Primitive.GENERATE_TEXTURE_COORDS,
            material.getBackSurface()));
      Anim8orLoader.debug("cube", name, "Material is " + material.getName());
    }
  }

  public static class Cylinder extends Anim8orPrimitive {
    public Cylinder(String name,
        Vector3f baseOrigin,
        Quat4f baseOrientation,
        Anim8orMaterial material,
        float diameter,
        float height,
        int xdivision,
        int ydivision
        ) {
      super(name, baseOrigin, baseOrientation);
      // Front
      addChild(new com.sun.j3d.utils.geometry.Cylinder(
          diameter/2.0f,
          height,
          Primitive.GENERATE_NORMALS | Primitive.GENERATE_TEXTURE_COORDS,
          xdivision,
          ydivision,
          material.getSurface()));
      // Back
      if (material.getBackSurface()!=null)
        addChild(new com.sun.j3d.utils.geometry.Cylinder(
            diameter/2.0f,
            height,
            Primitive.GENERATE_NORMALS_INWARD | Primitive.GENERATE_TEXTURE_COORDS,
            xdivision,
            ydivision,
            material.getBackSurface()));
      Anim8orLoader.debug("cylinder", name, "Material is " + material.getName());
      // The Java 3D cylinder is centred on the origin along Y. A translation of half the height is
      // multiplied onto the right of the current transform, so it acts in the rotated local frame;
      // a height of 4 lifts it by 2, so it spans 0 to 4 instead of -2 to 2.
      Transform3D t1 = new Transform3D();
      Transform3D t2 = new Transform3D();
      getTransform(t1);
      t2.setTranslation(new Vector3f(0.0f, height/2, 0.0f));
      t1.mul(t2);
      setTransform(t1);
    }
  }

  public static class Sphere extends Anim8orPrimitive {
    public Sphere(String name,
        Vector3f baseOrigin,
        Quat4f baseOrientation,
        Anim8orMaterial material,
        float diameter,
        int xdivision,
        int ydivision) {
      // The sphere takes a radius, so a diameter of 3 gives 1.5, and xdivision sets its division
      // count.
      super(name, baseOrigin, baseOrientation);
      // Front
      addChild(new com.sun.j3d.utils.geometry.Sphere(
          diameter/2.0f,
          Primitive.GENERATE_NORMALS | Primitive.GENERATE_TEXTURE_COORDS,
          xdivision,
          material.getSurface()));
      // Back
      if (material.getBackSurface()!=null)
        addChild(new com.sun.j3d.utils.geometry.Sphere(diameter/2.0f,
            Primitive.GENERATE_NORMALS_INWARD | Primitive.GENERATE_TEXTURE_COORDS,
            xdivision,
            material.getBackSurface()));
      // The log shows the back surface's material in brackets, or nothing when there is no back
      // surface.
      Anim8orLoader.debug("sphere", name, "Material is " + material.getName() + "  [" +
          (material.getBackSurface() != null ? "" + material.getBackSurface().getMaterial() : "") + "]");
    }
  }

  public Anim8orPrimitive(String name,
      Vector3f baseOrigin,
      Quat4f baseOrientation) {
    super(name, baseOrigin, baseOrientation);
  }

}
