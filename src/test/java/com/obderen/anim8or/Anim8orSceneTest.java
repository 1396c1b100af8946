/*
 * Checks that the sample's scene and its sky texture are stored, and what getSceneGroup puts
 * first: the figure itself when there is one, else a Link to an object's shared group, and null
 * when the file defines neither.
 */
package com.obderen.anim8or;

import static org.junit.Assert.*;

import javax.media.j3d.BranchGroup;
import javax.media.j3d.Link;

import org.junit.Test;

public class Anim8orSceneTest {

  @Test
  public void sceneWithCameraLightAndElementsIsStored() throws Exception {
    Anim8orRepository r = (Anim8orRepository)new Anim8orLoader().load(Anim8orLoaderTest.SAMPLE);
    assertEquals("stage", r.getScene("stage").getName());
    assertEquals(1, r.getScenes().size());
    assertNotNull(r.getTexture("sky").getObject());
  }

  @Test
  public void sceneGroupShowsFigureElseObject() throws Exception {
    Anim8orRepository r = Anim8orLoaderTest.parse("figure { \"f\" bone { \"b\" length { 1 }"
        + " cube { name { \"c\" } material { \" -- default --\" } scale { 1 1 1 } divisions { 1 1 1 } } } }");
    BranchGroup group = r.getSceneGroup();
    assertSame(r.getFigure("f"), group.getChild(0));
    // The figure is also registered by name among the named objects.
    assertSame(r.getFigure("f"), r.getNamedObjects().get("f"));

    r = Anim8orLoaderTest.parse("object { \"o\" cube { name { \"c\" } material { \" -- default --\" }"
        + " scale { 1 1 1 } divisions { 1 1 1 } } }");
    // An object is reached through a Link, so the same shared group can be used in more than one
    // place.
    assertSame(r.getObject("o"), ((Link)r.getSceneGroup().getChild(0)).getSharedGroup());

    assertNull(Anim8orLoaderTest.parse("").getSceneGroup());
  }
}
