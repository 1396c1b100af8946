/*
 * Checks loading the sample by file path, URL and reader, what the repository then holds, and the
 * errors raised for missing files, bad syntax and unresolved names. parse, messageOf, SAMPLE and
 * HEADER are shared with the other test classes, which build small models by putting text after
 * HEADER.
 */
package com.obderen.anim8or;

import static org.junit.Assert.*;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.StringReader;
import java.net.URL;

import javax.media.j3d.Group;
import javax.media.j3d.Shape3D;

import org.junit.Test;

public class Anim8orLoaderTest {

  /**
   * A relative path, resolved against the working directory, so the tests must run where the
   * examples folder is found.
   */
  static final String SAMPLE = "examples/sample.an8";
  static final String HEADER = "header { version { \"0.85\" } build { \"test\" } }\n";

  /** Loads a model given as text, after a standard header. */
  static Anim8orRepository parse(String body) throws Exception {
    return (Anim8orRepository)new Anim8orLoader().load(new StringReader(HEADER + body));
  }

  /**
   * fail throws, so the return null after it is reached only to satisfy the compiler.
   */
  static String messageOf(String body) throws Exception {
    try {
      parse(body);
    } catch (ParsingErrorException e) {
      return e.getMessage();
    }
    fail("no ParsingErrorException for " + body);
    return null;
  }

  @Test
  public void loadsSampleFile() throws Exception {
    Anim8orRepository r = (Anim8orRepository)new Anim8orLoader().load(SAMPLE);
    assertEquals("0.85", r.getVersion());
    assertTrue(r.getDescription().startsWith("A hand-written sample: a textured pyramid object, a two-bone"));
    assertNotNull(r.getObject("pyramid"));
    assertNotNull(r.getFigure("walker"));
    assertNotNull(r.getSequence("wave"));
    assertNotNull(r.getSequence("turn"));
    assertNotNull(r.getScene("stage"));
    assertNotNull(r.getTexture("checker").getObject());

    // The mesh: red front and back shapes, then the textured shape; then the group and the cube.
    Group object = r.getObject("pyramid");
    // The three children are the mesh, the group and the cube, in that order.
    assertEquals(3, object.numChildren());
    Group mesh = (Group)object.getChild(0);
    assertEquals(3, mesh.numChildren());
    Shape3D front = (Shape3D)mesh.getChild(0);
    Shape3D back = (Shape3D)mesh.getChild(1);
    Shape3D textured = (Shape3D)mesh.getChild(2);
    // Front and back each get an Appearance of their own, even though both are red and untextured.
    assertNotSame(front.getAppearance(), back.getAppearance());
    assertNull(front.getAppearance().getTexture());
    // The textured shape uses the very texture object stored in the repository.
    assertSame(r.getTexture("checker").getObject(), textured.getAppearance().getTexture());
    assertTrue(object.getChild(1) instanceof Anim8orGroup);
    assertTrue(object.getChild(2) instanceof Anim8orPrimitive.Cube);
  }

  @Test
  public void loadsFromUrlAndReader() throws Exception {
    Anim8orRepository r = (Anim8orRepository)new Anim8orLoader().load(new File(SAMPLE).toURI().toURL());
    assertNotNull(r.getFigure("walker"));
    assertEquals(2, r.getSequences().size());
    try {
      // Resolved against the sample's URL, this names examples/missing.an8, and the exception
      // message must include that name.
      new Anim8orLoader().load(new URL(new File(SAMPLE).toURI().toURL(), "missing.an8"));
      fail("no FileNotFoundException");
    } catch (FileNotFoundException e) {
      assertTrue(e.getMessage().contains("missing.an8"));
    }
    assertTrue(messageOf("object { \"o\" mesh }").startsWith("at line 2: "));
  }

  @Test
  public void reportsBadInput() throws Exception {
    try {
      new Anim8orLoader().load("examples/missing.an8");
      fail("no FileNotFoundException");
    } catch (FileNotFoundException e) {
    }

    File bad = File.createTempFile("bad", ".an8");
    bad.deleteOnExit();
    java.nio.file.Files.write(bad.toPath(), (HEADER + "\nobject { \"o\" sphere { } }\n").getBytes());
    try {
      new Anim8orLoader().load(bad.getPath());
      fail("no ParsingErrorException");
    } catch (ParsingErrorException e) {
      assertTrue(e.getMessage(), e.getMessage().startsWith("in \"" + bad.getPath() + "\", at line 3: awaited 'name'"));
    }

    // A template figure with one bone, b, having only an X DOF; %s takes extra bone content, or
    // nothing.
    String bone = "figure { \"f\" bone { \"b\" length { 1 } dof { \"X\" 0 0 90 } %s } }\n";
    assertTrue(messageOf("object { \"o\" cube { name { \"c\" } material { \"nothing\" }"
        + " scale { 1 1 1 } divisions { 1 1 1 } } }").contains("Unknown material reference \"nothing\""));
    assertTrue(messageOf(String.format(bone, "namedobject { \"nothing\" name { \"n\" } material { \"m\" } }"))
        .contains("Unknown object \"nothing\""));
    // DOF names are formed as bone name, dash, axis, so asking for Y on bone b finds no "b-Y".
    assertTrue(messageOf(String.format(bone, "") + "sequence { \"s\" figure { \"f\" } frames { 10 }"
        + " jointangle { \"b\" \"Y\" track { } } }").contains("Undefined DOF \"b-Y\""));
    try {
      // The key sits at frame 11 while frames is 10; this fails with IncorrectFormatException, not
      // ParsingErrorException, and the message names the DOF b-X.
      parse(String.format(bone, "") + "sequence { \"s\" figure { \"f\" } frames { 10 }"
          + " jointangle { \"b\" \"X\" track { floatkey { 11 5 \"S\" } } } }");
      fail("no IncorrectFormatException");
    } catch (IncorrectFormatException e) {
      assertTrue(e.getMessage().contains("b-X"));
    }
  }
}
