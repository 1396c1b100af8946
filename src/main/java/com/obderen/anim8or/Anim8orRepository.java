/*
 * Collects what a load produced into name-keyed tables, and also serves as the loader's Scene
 * result. The package-private add methods fill the tables during loading. The public getters
 * return the live tables, or one entry by name, with null for an unknown name.
 */
package com.obderen.anim8or;

import com.sun.j3d.loaders.SceneBase;

import java.util.Hashtable;

import javax.media.j3d.BranchGroup;

public class Anim8orRepository extends SceneBase {

  /**
   * Each add stores the element under its getName() key, so a later element with the same name
   * replaces the earlier one; Hashtable throws NullPointerException on a null name or value.
   */
  Hashtable objects = new Hashtable(); // Anim8orObject
  Hashtable figures = new Hashtable(); // Anim8orFigure
  Hashtable sequences = new Hashtable(); // Anim8orSequence
  Hashtable textures = new Hashtable(); // Anim8orMaterial.Texture
  Hashtable scenes = new Hashtable(); // Anim8orScene
  BranchGroup sceneGroup = null;
  String version = null;

  Anim8orRepository() {
  }

  void setVersion(String version) {
    this.version = version;
  }

  public String getVersion() {
    return this.version;
  }

  void addObject(Anim8orObject o) {
    this.objects.put(o.getName(), o);
  }

  void addFigure(Anim8orFigure f) {
    this.figures.put(f.getName(), f);
  }

  void addSequence(Anim8orSequence s) {
    this.sequences.put(s.getName(), s);
  }

  void addTexture(Anim8orMaterial.Texture t) {
    this.textures.put(t.getName(), t);
  }

  void addScene(Anim8orScene s) {
    this.scenes.put(s.getName(), s);
  }

  public Hashtable getObjects() {
    return objects;
  }

  public Hashtable getFigures() {
    return figures;
  }

  public Hashtable getSequences() {
    return sequences;
  }

  public Hashtable getTextures() {
    return textures;
  }

  public Hashtable getScenes() {
    return scenes;
  }

  public Anim8orObject getObject(String name) {
    return (Anim8orObject)objects.get(name);
  }

  public Anim8orFigure getFigure(String name) {
    return (Anim8orFigure)figures.get(name);
  }

  public Anim8orSequence getSequence(String name) {
    return (Anim8orSequence)sequences.get(name);
  }

  public Anim8orMaterial.Texture getTexture(String name) {
    return (Anim8orMaterial.Texture)textures.get(name);
  }
  
  public Anim8orScene getScene(String name) {
    return (Anim8orScene)scenes.get(name);
  }

  /**
   * Built lazily and cached on the first call. Returns null when neither objects nor figures were
   * loaded.
   */
  public BranchGroup getSceneGroup() {
    if (sceneGroup==null) {
      if (objects.size()==0 && figures.size()==0)
        // No scene at all
        return null;
      sceneGroup = new BranchGroup();
      // A figure is chosen over any object, taking whichever entry the table enumerates first,
      // which need not be the first one added. An object goes in through a Link because a
      // SharedGroup can only be referenced that way.
      if (figures.size()!=0)
        sceneGroup.addChild((Anim8orFigure)figures.elements().nextElement());
      else
        sceneGroup.addChild(((Anim8orObject)objects.elements().nextElement()).getNewLink());
      // The group is compiled once, and later additions to the tables do not change the cached
      // result.
      sceneGroup.compile();
    }
    return sceneGroup;
  } 
}
