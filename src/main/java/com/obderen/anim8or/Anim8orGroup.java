/*
 * Creates a named node placed by a base orientation and origin at unit scale; the name also serves
 * as its string form.
 */
package com.obderen.anim8or;

import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * Top level class for representing an Anim8or object
 */
public class Anim8orGroup extends TransformGroup
{
  String name;

  public Anim8orGroup(String name, Vector3f baseOrigin, 
    Quat4f baseOrientation)
  {
    this.name = name;
    Transform3D t = new Transform3D(baseOrientation, baseOrigin, 1.0f);
    setTransform(t);
    Anim8orLoader.debug("group", name, "");
  }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }

}
