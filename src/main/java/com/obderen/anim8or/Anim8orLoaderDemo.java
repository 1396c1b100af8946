package com.obderen.anim8or;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.utils.applet.MainFrame;
import com.sun.j3d.utils.behaviors.vp.OrbitBehavior;
import com.sun.j3d.utils.universe.SimpleUniverse;
import com.sun.j3d.utils.universe.ViewingPlatform;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Label;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.media.j3d.Alpha;
import javax.media.j3d.AmbientLight;
import javax.media.j3d.Background;
import javax.media.j3d.BoundingSphere;
import javax.media.j3d.BranchGroup;
import javax.media.j3d.Canvas3D;
import javax.media.j3d.DirectionalLight;
import javax.media.j3d.GraphicsConfigTemplate3D;
import javax.media.j3d.Node;
import javax.media.j3d.RotationInterpolator;
import javax.media.j3d.Switch;
import javax.media.j3d.Transform3D;
import javax.media.j3d.TransformGroup;
import javax.vecmath.Color3f;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3f;

/**
 * Demonstrates how to use the Anim8orLoader to read in an Anim8or file
 * and to display it on the screen in an applet panel.
 */
public class Anim8orLoaderDemo extends Applet
{
  private static boolean spin = false;
  private static boolean noTriangulate = false;
  private static boolean noStripify = false;
  private static double creaseAngle = 60.0;
  private static String filename = null;

  private SimpleUniverse u;

  NameSwitch fileSwitch;

  Label label;

  public static Anim8orRepository loadScene(String filename)
  {
    Anim8orLoader.debug = true;
    Anim8orLoader.noTriangulate = noTriangulate;
    Anim8orLoader.noStripify = noStripify;
    Anim8orLoader.creaseAngle = creaseAngle;
    Anim8orLoader loader = new Anim8orLoader();
    Anim8orRepository repository = null;
    try
    {
      repository = (Anim8orRepository)loader.load(filename);
    } 
    catch (FileNotFoundException e)
    {
      System.err.println(e);
      // Any load failure ends the process, so callers never see a null repository.
      System.exit(1);
    } 
    catch (ParsingErrorException e)
    {
      System.err.println(e);
      System.exit(1);
    }
    catch (IncorrectFormatException e)
    {
      System.err.println(e);
      System.exit(1);
    }

    return repository;
  }

  static class NameSwitch extends Switch
  {
    ArrayList names;
    ArrayList children;
    int index;
    int count;

    NameSwitch()
    {
      super();
      // This capability is required so that setWhichChild can be called after the graph goes live.
      this.setCapability(Switch.ALLOW_SWITCH_WRITE);
      setWhichChild(0);
      index = 0;
      count = 0;
      names = new ArrayList();
      children = new ArrayList();
    }

    void addChild(Node n, String name)
    {
      super.addChild(n);
      children.add(n);
      names.add(name);
      ++count;
    }

    Node getChild()
    {
      return (Node)children.get(index);
    }

    public String getName()
    {
      return (String)names.get(index);
    }



    void next()
    {
      index++;
      // This wraps back to 0 after the last child. count is zero when there are no children, which
      // makes this division throw.
      index %= count;
      setWhichChild(index);
    }

    void previous()
    {
      // Adding count-1 steps back by one without going negative. For example, with count 3 and
      // index 0, the result is 2.
      index += count-1;
      index %= count;
      setWhichChild(index);
    }

  }

  /**
   *   Creates a name switch which contains a switches for the figures in the scene.
   *   If no figures are part of the scene, a switch of the primitive objects is returned.
   *   A scene with neither gives null, so that every file switch child has a child.
   */
  public NameSwitch createSceneGroup(Anim8orRepository scene)
  {
    if (scene == null)
      return null;

    NameSwitch switchGroup = new NameSwitch();

    Hashtable figs = scene.getFigures();
    // Figures take precedence. Plain objects are shown only when the file has no figures.
    if (figs.size() > 0)
    {
      Enumeration fe = scene.getFigures().elements();
      while (fe.hasMoreElements()) 
      {
	Anim8orFigure fig = (Anim8orFigure)fe.nextElement();
	switchGroup.addChild(fig, fig.getName());
      }
    } else
    {
      Enumeration oe = scene.getObjects().elements();
      while (oe.hasMoreElements()) 
      {
	Anim8orObject obj = (Anim8orObject)oe.nextElement();
	// Each object contributes a new link rather than the object itself, presumably so the shared
	// geometry can be attached here.
	switchGroup.addChild(obj.getNewLink(), obj.getName());
      }
    }

    if (switchGroup.count == 0)
      return null;
    return switchGroup;
  }

  /**
   * Creates a scene graph that displays the loaded objects.
   * @param scenes the loaded repositories to display
   * @param canvas the Canvas3D we're drawing into; we add a KeyListener to that
   * @param scale the scale factor applied to the whole scene
   * @return BranchGroup the created scene graph
   */
  public BranchGroup createSceneGraph(Anim8orRepository[] scenes, Canvas3D canvas, float scale) {
    BranchGroup objRoot = new BranchGroup();

    /* a group to hold scale information for the entire scene */
    TransformGroup objScale = new TransformGroup();
    Transform3D t3d = new Transform3D();
    t3d.setScale(scale);
    objScale.setTransform(t3d);
    objRoot.addChild(objScale);

    /* a group to hold movement information for the entire scene */
    TransformGroup objTrans = new TransformGroup();
    // The spin interpolator needs write access to this transform once the scene is live.
    objTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_WRITE);
    objTrans.setCapability(TransformGroup.ALLOW_TRANSFORM_READ);
    objScale.addChild(objTrans);
    
    /* The scene graph is made up by this path of nodes:
       Branch
          Transform (scale)
             Transform (translate, spin)
                Switch (select from several files)
                   Switch (select from several figures or objects in the file)
    */
    fileSwitch = new NameSwitch();

    for (int i = 0; i < scenes.length; i++)
    {
      NameSwitch objSwitch = createSceneGroup(scenes[i]);
      if (objSwitch != null)
      {
	fileSwitch.addChild(objSwitch, "file " + i);
      }
    }
    objTrans.addChild(fileSwitch);

    // add key listener to selection for sequences				
    canvas.addKeyListener ( new KeyAdapter ( )
    {
	public void keyPressed (KeyEvent e)
	{
	  char gotChar = e.getKeyChar();
	  char seqChar = 'a';
	  // Every file switch child has a child, so only an empty file switch leaves nothing to do.
	  if (fileSwitch.count == 0)
	    return;
	  NameSwitch objSwitch = (NameSwitch)fileSwitch.getChild();
	  if (objSwitch.getChild() instanceof Anim8orFigure ) {
            Anim8orFigure figure = (Anim8orFigure)objSwitch.getChild();
	      Enumeration se = figure.getSequences().elements();
	      while (se.hasMoreElements()) 
	      {
		Anim8orSequence sequence = (Anim8orSequence)se.nextElement();
		// Keys 'a', 'b', 'c' and so on map to sequences in the hashtable's enumeration order,
		// which is not their insertion order.
		if (gotChar == seqChar++) {
		  sequence.start();
		  label.setText(sequence.getName());
		}
	      }
	      if (gotChar == ' ')
	        figure.reset();
          }

	  if (e.getKeyCode() == KeyEvent.VK_UP) {
		  fileSwitch.previous();
		  updateLabel();
	  }
	  if (e.getKeyCode() == KeyEvent.VK_DOWN) {
		  fileSwitch.next();
		  updateLabel();
	  }
	  if (e.getKeyCode() == KeyEvent.VK_LEFT) {
		  objSwitch.previous();
		  updateLabel();
	  }
	  if (e.getKeyCode() == KeyEvent.VK_RIGHT) {
		  objSwitch.next();
		  updateLabel();
	  }
	}
	  
	public void updateLabel() {
		NameSwitch objSwitch = (NameSwitch)fileSwitch.getChild();
		label.setText(fileSwitch.getName() + " - " + objSwitch.getName());		  
	  }

    });


    // Create a bounds for the light and background node
    BoundingSphere bounds = new BoundingSphere(
            new Point3d(0.0,0.0,0.0), 1000.0);

    /* Rotating stuff */
    if(spin) {
            Transform3D yAxis = new Transform3D();
            // Loops forever (-1), with one full turn every 4000 ms.
            Alpha rotationAlpha = new Alpha(-1, Alpha.INCREASING_ENABLE,
			    0, 0, 4000, 0, 0, 0, 0, 0);

	    RotationInterpolator rotator =
                    new RotationInterpolator(rotationAlpha, objTrans, yAxis,
			    0.0f, (float) Math.PI*2.0f);
            rotator.setSchedulingBounds(bounds);
            objTrans.addChild(rotator);
    }

    /* create the background */
    Color3f bgColor = new Color3f(0.2f, 0.2f, 0.4f);
    Background bgNode = new Background(bgColor);
    bgNode.setApplicationBounds(bounds);
    objRoot.addChild(bgNode);

    /* create the lights */
    Color3f ambientColor = new Color3f(0.5f, 0.5f, 0.5f);
    AmbientLight ambientLightNode = new AmbientLight(ambientColor);
    ambientLightNode.setInfluencingBounds(bounds);
    objRoot.addChild(ambientLightNode);

    Color3f light1Color = new Color3f(1.0f, 1.0f, 0.9f);
    Vector3f light1Direction  = new Vector3f(1.0f, 1.0f, 1.0f);
    Color3f light2Color = new Color3f(0.9f, 0.9f, 1.0f);
    Vector3f light2Direction  = new Vector3f(-1.0f, -1.0f, -1.0f);

    DirectionalLight light1 = new DirectionalLight(light1Color, light1Direction);
    light1.setInfluencingBounds(bounds);
    objRoot.addChild(light1);
    DirectionalLight light2 = new DirectionalLight(light2Color, light2Direction);
    light2.setInfluencingBounds(bounds);
    objRoot.addChild(light2);

    // Let Java 3D perform optimizations on this scene graph.
    objRoot.compile();

    return objRoot;
  }

  /**
   * Creates a new Anim8orLoaderDemo displaying the given loaded scenes.
   */
  public Anim8orLoaderDemo(Anim8orRepository[] scenes) {

    setLayout(new BorderLayout());
    GraphicsConfigTemplate3D template = new GraphicsConfigTemplate3D();

    GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice device = env.getDefaultScreenDevice();
    GraphicsConfiguration config = device.getBestConfiguration(template);
	
    Canvas3D c = new Canvas3D(config);
    add("Center", c);

    label = new Label("Anim8orLoaderDemo", Label.CENTER);
    this.add("South", label);

    // The whole scene is shrunk 100x. For example, a model 200 units wide ends up 2 units wide.
    float scale = 0.01f;
    BranchGroup mainGroup = createSceneGraph(scenes, c, scale);

    u = new SimpleUniverse(c);

    ViewingPlatform viewingPlatform = u.getViewingPlatform();
    viewingPlatform.setNominalViewingTransform();
    // Orbit navigation is only installed when not spinning, so the two never fight over the view.
    if (!spin)
    {
      OrbitBehavior orbit = new OrbitBehavior(c, OrbitBehavior.REVERSE_ALL);
      BoundingSphere bounds = new BoundingSphere(
		      new Point3d(0.0,0.0,0.0), 1000.0);
      orbit.setSchedulingBounds(bounds);
      viewingPlatform.setViewPlatformBehavior(orbit);
    }

    System.out.println("Now adding the scene.");

    u.addBranchGraph(mainGroup);
  } // end of Anim8orLoaderDemo (constructor)

  public void destroy()
  {
    u.removeAllLocales();
  }

  /**
   * Prints command-line usage information for the Anim8orLoaderDemo program.
   */
  private static void usage()
  {
    System.out.println("Usage: java Anim8orLoaderDemo [-s] [-n] [-t] [-c degrees] <.an8 file>");
    System.out.println("  -s Spin (no user interaction)");
    System.out.println("  -n No triangulation");
    System.out.println("  -t No stripification");
    System.out.println("  -c Set crease angle for normal generation (default is 60 without");
    System.out.println("     smoothing group info, otherwise 180 within smoothing groups)");
    System.out.println("If the file contains Anim8or sequences, you can activate them by clicking on the window and pressing the keys 'a', 'b', 'c', etc.");
    System.out.println("Pressing the space bar will reset the figure to its starting (default) position.");
    // This exits the JVM, so usage never returns to its caller.
    System.exit(0);
  }

  /**
   * Parses command-line arguments and sets up for scene graph creation.
   */
  public static void parseArgs(String[] args)
  {
    String argv[] = args;
    int argc = args.length;
    if (argc == 0)
      usage();

    for (int i = 0; i < argc; i++)
    {
      if (argv[i].startsWith("-"))
      {
        if (argv[i].equals("-s"))
          spin = true;
        else if (argv[i].equals("-n"))
          noTriangulate = true;
        else if (argv[i].equals("-t"))
          noStripify = true;
        else if (argv[i].equals("-c"))
        {
          // -c consumes the next argument. When it is missing, the program prints usage and exits.
          // A non-numeric value throws NumberFormatException.
          if (i < argc - 1)
            creaseAngle =  (new Double(argv[++i])).doubleValue();
          else
            usage();
        }
        else
          System.err.println("Argument '" + argv[i] + "' ignored.");
      }
      else
        filename = argv[i];
    }

    if (filename == null)
      usage();
  }

  /**
   * Starts this program and displays the specified Anim8or object file.
   */
  public static void main(String[] args)
  {
    try
    {
      parseArgs(args);
      Anim8orLoaderDemo demo = new Anim8orLoaderDemo(
	      	    new Anim8orRepository[]{loadScene(filename)});
      // Create the frame
      new MainFrame(demo, 700, 700);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      System.exit(1);
    }
  } // end of main (method of Anim8orLoaderDemo)

} // end of class Anim8orLoaderDemo
