package com.obderen.anim8or;

import javax.media.j3d.Link;
import javax.media.j3d.SharedGroup;

    /**
     * This Node caps the 3D hierachy, offering a 3D obect that can be displayed.
     */
public class Anim8orObject extends SharedGroup {

  String name;

  public Anim8orObject(
      String name,
      Anim8orMaterial[] materials,
      Anim8orGroup[] groups
  ) {
    this.name = name;
    for (int i = 0 ; i < groups.length ; i++)
      addChild(groups[i]);
    Anim8orLoader.debug("object", name,
        "It contains " + groups.length + " group(s).");
    // Compiled once, after all children are added; no children are added here after this point.
    compile();
  }

  /**
   * Each call returns a new Link, because a Link node can have only one parent.
   */
  public Link getNewLink() {
    Link l = new Link();
    l.setSharedGroup(this);
    return l;
  }
  
  public String getName() {
    return name;
  }

}
