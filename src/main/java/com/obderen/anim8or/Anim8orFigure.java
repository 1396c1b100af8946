/*
 * Builds an animated figure as a Java 3D transform tree: the figure node holds a base placement
 * plus any translation applied on top of it, and a chain of bones hangs below it. Each bone nests
 * its rotation nodes one inside the next, so their turns compose. Rotation nodes are also kept in
 * a map by bone-axis name, so the figure can find them or reset them all to their default angles.
 * Sequences are both mapped by name and attached as children, so they can be started by name.
 */
package com.obderen.anim8or;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.j3d.Group;
import javax.media.j3d.Node;
import javax.media.j3d.SceneGraphObject;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

/**
 * This class represents an Anim8orFigure read from an Anim8orLoader
 * stream.
 */

public class Anim8orFigure extends TransformGroup
{
  String	name;
  
  static final int X_AXIS = 0;
  static final int Y_AXIS = 1;
  static final int Z_AXIS = 2;

  Hashtable	dofs;
  Hashtable	sequences;
  /**
   * The base placement is kept apart from any translation, so setTranslation can rebuild the full
   * transform from it each time.
   */
  Transform3D	position;

  protected Anim8orFigure(String name)
  {
    super();
    this.name = name;
    sequences = new Hashtable();
    dofs = new Hashtable();
    position = new Transform3D();
    // Sequences with a translation write this transform while the figure is live.
    setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
  }

  public void setTranslation(Vector3f translation)
  {
    Transform3D t = new Transform3D();
    t.setTranslation(translation);
    // The result is translation times base, so the base applies first and the offset after it;
    // with an identity base and translation (0,2,0) the node moves up 2. Calling super below
    // leaves position untouched.
    t.mul(position);
    super.setTransform(t);
  }

  public void setTransform(Transform3D t)
  {
    super.setTransform(t);
    // The reference is stored, not copied, so later edits to the caller's transform change the
    // base that setTranslation uses.
    position = t;
  }
  
  public void addDof(Dof dof)
  {
    // Keyed by Dof.getName(), e.g. "arm-X"; a second DOF with the same name replaces the first in
    // the map.
    dofs.put(dof.getName(), dof);
  }

  public Dof getDof(String name)
  {
    return (Dof)(dofs.get(name));
  }

  public void addSequence(Anim8orSequence sequence)
  {
    sequences.put(sequence.getName(), sequence);
    addChild(sequence);
  }

  public Hashtable getSequences()
  {
    return sequences;
  }

  public void startSequence(String name)
  {
    Anim8orSequence sequence = (Anim8orSequence)(sequences.get(name));
    // Unknown names are ignored.
    if (sequence != null)
      sequence.start();
  }

  public void setRootBone(Element rootBone)
  {
    addChild(rootBone);
  }

  public void reset()
  {
        Enumeration e = dofs.elements();
        while (e.hasMoreElements())
            ((Dof)e.nextElement()).reset();
    }

  public String getName()
  {
    return name;
  }

  public String toString()
  {
    return name;
  }

  public static int getAxisOfTransform(String axisName)
  {
  // Only a single upper-case letter X, Y or Z maps to 0, 1 or 2. Anything else, lower case
  // and the empty string included, gives -1.
  if (axisName.length() != 1)
    return -1;
  // For "Y" this gives 'Y'-'X' = 1; "W" gives -1 and is rejected below.
  int axis = axisName.charAt(0) - 'X';
  if (axis < X_AXIS || axis > Z_AXIS)
    return -1;
  else
    return axis;
  }

  public static class Element extends TransformGroup 
  {
  }

  public static class Bone extends Element
  {
    String		name;
    float		length;
    TransformGroup	transform;
    Element		lastDof;
    
    public Bone(String name, float length, Quat4f orientation)
    {
    this.name = name;
    transform = new TransformGroup();
    // Marks the bone tip, a shift of length along local Y, under which sub-bones start.
    transform.setTransform(new Transform3D(new Quat4f(), new Vector3f(0.0f, length, 0.0f), 1.0f));
    setTransform(new Transform3D(orientation, new Vector3f(), 1.0f));
    // The chain starts at the bone itself; each added DOF becomes the new end.
    lastDof = this;
    Anim8orLoader.debug("bone", name, "");
    }
    
    public void addDof(Dof dof)
    {
    // Nesting makes each DOF rotate everything added after it.
    lastDof.addChild(dof);
    lastDof = dof;
    } 

    public void lastDof()
    {
    // Must follow all addDof calls, or later DOFs would not turn the sub-bones hung under the tip.
    lastDof.addChild(transform);
    }
    
    public void addSubBone(Element e)
    {
    transform.addChild(e);
    }
    
    public void addObject(Node o)
    {
    // The object follows only the DOFs added before this call.
    lastDof.addChild(o);
    }
    
    public void addObject(Node o, Vector3f baseOrigin, Quat4f baseOrientation)
    {
    TransformGroup base = new TransformGroup();
    base.setTransform(new Transform3D(baseOrientation, baseOrigin, 1.0f));
    base.addChild(o);
    lastDof.addChild(base);
    }

    public String getName()
    {
    return name;
    }
  }
    
  public static class Dof extends Element
  {
    String 	boneName;
    String      axisName;
    protected float     minVal;
    protected float     defaultVal;
    protected float     maxVal;

    public Dof(String boneName, String axisName, float minValue,
            float defaultValue, float maxValue)
    {
        this.boneName = boneName;
        this.axisName = axisName;
        minVal = minValue;
        maxVal = maxValue;
        defaultVal = defaultValue;
        Anim8orLoader.debug("dof", getName(), "");

        setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
        setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    }

    public void reset()
    {
        // The stored value is in degrees and setAngle takes radians, so 90 becomes PI/2.
        setAngle(defaultVal * Math.PI / 180.0);
    }

    public void setAngle(double angle)
    {
        Transform3D t = new Transform3D();

        // Only the first character counts; any other letter leaves the transform unchanged.
        switch (axisName.charAt(0))
        {
            case 'X':
                t.rotX(angle);
                break;
            case 'Y':
                t.rotY(angle);
                break;
            case 'Z':
                t.rotZ(angle);
                break;
            default:
                return;
        }

        setTransform(t);
    }

    public String getName()
    {
        // This is also the key under which Anim8orFigure.addDof files this DOF.
        return boneName + "-" + axisName;
    }
  }
}
