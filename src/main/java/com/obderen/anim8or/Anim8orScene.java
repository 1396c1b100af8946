/*
 * Holds a scene's name, which is its repository key, and declares transform-group types for scene
 * objects, lights and cameras; a Camera keeps only its name.
 */
package com.obderen.anim8or;

import javax.media.j3d.TransformGroup;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;

public class Anim8orScene {
  String name;

  public Anim8orScene(String name) {
    this.name = name;
  }

  public String getName() {
    return this.name;
  }

  public static class ObjectElement extends TransformGroup {
  }

  public static class Light extends TransformGroup {
  }

  public static class Camera extends TransformGroup {
    String name;

    public Camera(String name,
          Point3f location,
          Quat4f orientation,
          float fieldOfVision
    ) {
      this.name = name;
    }
  }
}
