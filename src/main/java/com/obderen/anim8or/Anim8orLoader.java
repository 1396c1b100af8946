/*
 * Reads the text scene format of Anim8or through a SimpleTokenizer and builds an
 * Anim8orRepository, which load hands back as a Java3D Scene. Every load overload ends in
 * load(Reader, String), which wraps the reader in a tokenizer and calls parseFile. parseFile
 * checks the fixed header, then sends each top-level block to a recursive-descent parse method
 * that consumes its own braces and returns a model object. Later blocks find earlier ones by name,
 * so objects, figures, textures and materials must come in the file before anything that looks
 * them up. Unsupported features are either consumed with a warning or rejected with a parsing
 * exception.
 */
package com.obderen.anim8or;

import com.sun.j3d.loaders.IncorrectFormatException;
import com.sun.j3d.loaders.LoaderBase;
import com.sun.j3d.loaders.ParsingErrorException;
import com.sun.j3d.loaders.Scene;
import com.obderen.util.SimpleTokenizer;
import com.obderen.util.SimpleTokenizer.ParsingException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Hashtable;

import javax.vecmath.Color3b;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

/**
 * Instances hold no parsing state in fields, so one loader can read several files in turn. Each
 * parseFile call builds its own repository and material tables.
 */
public class Anim8orLoader extends LoaderBase {
	
	/**
	 * Global switches shared by every loader instance: debug turns on the console trace of
	 * debug(), and warn turns on the messages of warn(), which go to standard error.
	 */
	static public boolean debug = false;
	static public boolean warn = true;
	
	/**
	 * How meshes are built: faces as fans instead of triangulated polygons, no triangle strips, and
	 * the crease angle in degrees for normal generation (44 is NormalGenerator's own default).
	 */
	static public boolean noTriangulate = false;
	static public boolean noStripify = false;
	static public double creaseAngle = 44.0;
	
	/**
	 * Prints one line of the form Added new <type> "<name>". <more>, but only while debug is true.
	 */
	public static void debug(String type, String name, String more) {
		if (debug)
			System.out.println("Added new "+type+" \""+name+"\". "+more);
	}

	/**
	 * Reports a non-fatal problem by printing just the throwable's message, without a stack trace,
	 * and only while warn is set. Parsing carries on afterwards. Callers build tokenizer parsing
	 * exceptions here only to get a formatted message.
	 */
	public static void warn(Throwable t) {
		if (warn)
			System.err.println("Warning: "+t.getMessage());
	}
	
	/**
	 * FileReader opens the file with the platform default charset, so a missing file surfaces as
	 * FileNotFoundException from the constructor before any parsing starts.
	 */
	public Scene load(String fileName) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		FileReader reader = new FileReader(fileName);
		try {
			return load(reader, fileName);
		} finally {
			// A failure while closing is only warned about, so it never replaces the scene already
			// returned or the exception already thrown by the inner load.
			try {
				reader.close();
			} catch (IOException e) {
				warn(e);
			}
		}
	}
	
    /**
     * The Loader signature allows only these exceptions, so an IOException from opening or closing the
     * stream is reported as FileNotFoundException, keeping its message.
     */
    public Scene load(URL url) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		// Try-with-resources closes the stream whether parsing returns or throws. The
		// InputStreamReader decodes with the default charset, and the URL text becomes the
		// tokenizer's source name.
		try (InputStream in = url.openStream()) {
			return load(new InputStreamReader(in), url.toString());
		} catch (IOException e) {
			throw new FileNotFoundException("IOException while opening URL <"+url+">: "+e.getMessage());
		}
    }
	
	public Scene load(Reader reader) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
        // No file name is passed, so the tokenizer receives null in place of a source name.
        return load(reader, null);
    }
	
	public Scene load(Reader reader, String fileName) throws FileNotFoundException, IncorrectFormatException, ParsingErrorException {
		try {
			// The tokenizer is given the ParsingErrorException class, yet its failures still
			// arrive here as SimpleTokenizer.ParsingException and are converted below.
			SimpleTokenizer st = new SimpleTokenizer(reader, fileName, ParsingErrorException.class);
			return parseFile(st);
		} catch (SimpleTokenizer.ParsingException e) {
			// Rewraps the failure as the Loader's ParsingErrorException with the same message and
			// the original stack trace, so callers still see which parse method failed.
			ParsingErrorException ex = new ParsingErrorException(e.getLocalizedMessage());
			ex.setStackTrace(e.getStackTrace());
			throw ex;
		}
	}

    /**
     * Parses from the tokenizer's position to end of input. The header { version {..} build {..} }
     * block is mandatory and comes first. Optional description and environment blocks follow, then
     * any number of top-level blocks in any order.
     */
    public Anim8orRepository parseFile(SimpleTokenizer st) throws ParsingException {
    	
    	Anim8orRepository repository = new Anim8orRepository();
    	
    	st.parseFixedWord("header");
    	st.parseOrdinaryChar('{');
    	st.parseFixedWord("version");
    	st.parseOrdinaryChar('{');
    	String version = st.parseString("the Anim8or version info");
    	st.parseOrdinaryChar('}');
    	
    	// An unlisted version is not rejected. It produces only a warning, and parsing continues
    	// with the same grammar: "0.9" warns, while "0.85" passes silently.
    	boolean versionOK = false;
    	if(version.equals("0.6")) 		versionOK = true;
    	if(version.equals("0.7")) 		versionOK = true;
    	if(version.equals("0.8")) 		versionOK = true;
    	if(version.equals("0.8 beta")) 	versionOK = true;
    	if(version.equals("0.85")) 		versionOK = true;
    	if(!versionOK) warn(st.makeParsingException("Untested anim8or file version "+version+" - there might be parsing problems.").fillInStackTrace());
    	
    	repository.setVersion(version);
    	
    	st.parseFixedWord("build");
    	st.parseOrdinaryChar('{');
    	// The build string is read only to move past it.
    	st.parseString("the Anim8or build info");
    	st.parseOrdinaryChar('}');
    	st.parseOrdinaryChar('}');
    	
    	if(st.nextWordIs("description")) {
    		st.parseOrdinaryChar('{');
    		// Description strings are joined with no separator until the closing brace, so "ab"
    		// and "cd" give "abcd". An empty block still passes an empty string to addDescription.
    		StringBuffer description = new StringBuffer();
    		while(!st.nextCharIs('}')) {
    			description.append(st.parseString("a string containing the description"));
    		}
    		repository.addDescription(description.toString());
    		st.parseOrdinaryChar('}');
    	}
    	
    	// Environment values are consumed and dropped: four grid integers, one framerate integer,
    	// then an optional empty limitplayback block before the closing brace.
    	if(st.nextWordIs("environment")) {
    		st.parseOrdinaryChar('{');
    		st.parseFixedWord("grid");
    		st.parseOrdinaryChar('{');
    		for(int i=0; i<4; i++) 
    			st.parseInteger();
    		st.parseOrdinaryChar('}');
    		st.parseFixedWord("framerate");
   			st.parseOrdinaryChar('{');
   			st.parseInteger();
   			st.parseOrdinaryChar('}');
    		if(st.nextWordIs("limitplayback")) {
       			st.parseOrdinaryChar('{');
       			st.parseOrdinaryChar('}');
   			}
    		st.parseOrdinaryChar('}');
    	}
    	
    	// One table serves the whole file. A material declared at top level or inside any object
    	// can be referenced by any mesh or primitive parsed after it, while figures keep their own
    	// tables.
    	MaterialTable materialTable = new MaterialTable(this); // Used for parsing
    	
    	while(!st.eof()) {
    		// parseOneOf yields the position of the keyword in this array, so the case numbers
    		// must stay in step with the array order. Any other value reaches the default branch.
    		switch(st.parseOneOf(new String[]{"object", "figure", "sequence", "material", "texture", "scene"}, "a model type")){
    		case 0:
    			// The object sees the texture table as it stands at this point, so a texture must
    			// be declared before an object that names it.
    			Anim8orObject o = parseObject(st, materialTable, repository.getTextures());
    			// Each object is registered twice: under its name as a fresh link from getNewLink,
    			// and in the objects table that figures and scenes search by name.
    			repository.addNamedObject(o.getName(), o.getNewLink());
    			repository.addObject(o);
    			break;
    		case 1:
    			// namedobject references inside the figure are resolved against objects parsed
    			// before this point.
    			Anim8orFigure f = parseFigure(st, repository.getObjects(), repository.getTextures());
    			repository.addNamedObject(f.getName(), f);
    			repository.addFigure(f);
    			break;
    		case 2:
    			// The sequence's figure is looked up in the figures table, so the figure must come
    			// earlier in the file.
    			Anim8orSequence s = parseSequence(st, repository.getFigures());
	    		repository.addSequence(s);
    			break;
    		case 3:
    			// Top-level materials go only into the shared table, not into any object's
    			// material list.
    			Anim8orMaterial m = parseMaterial(st, repository.getTextures());
    			materialTable.add(m);
    			break;
    		case 4:
    			Anim8orMaterial.Texture t = parseTexture(st);
    			repository.addTexture(t);
    			break;
    		case 5:
    			Anim8orScene sc = parseScene(st, repository.getObjects(), repository.getFigures());
    			repository.addScene(sc);
    			break;
    		default:
    			throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown model type").fillInStackTrace();
    		}
		}
    	
    	return repository;
    }
    
    /**
     * Parses a scene block. frames, groundgrid and shadowbias are mandatory, must come in that
     * order, and are read without being kept. The returned scene is constructed from the name
     * alone.
     */
    Anim8orScene parseScene(SimpleTokenizer st, Hashtable objects, Hashtable figures) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the scene name");
    	st.parseFixedWord("frames");
    	st.parseOrdinaryChar('{');
    	st.parseInteger();
    	st.parseOrdinaryChar('}');
    	st.parseFixedWord("groundgrid");
    	st.parseOrdinaryChar('{');
    	st.parseInteger();
    	st.parseOrdinaryChar('}');
    	st.parseFixedWord("shadowbias");
    	st.parseOrdinaryChar('{');
    	st.parseFloat();
    	st.parseOrdinaryChar('}');
    	
    	// This default background of 102, 102, 153 stays unless a background block follows.
    	Color3b backgroundColor = new Color3b((byte)102,(byte)102,(byte)153); // Default
    	
    	if(st.nextWordIs("background")) {
    		st.parseOrdinaryChar('{');
        	backgroundColor = parseColor(st);
    		st.parseOrdinaryChar('}');
    	}
    	
    	// The image file name is parsed, so it must form a valid file URL. A panorama block of
    	// four floats is accepted only directly after an image.
    	if(st.nextWordIs("image")) {
    		st.parseOrdinaryChar('{');
    		parseFileName(st);
    		st.parseOrdinaryChar('}');
    		
	    	if(st.nextWordIs("panorama")) {
	    		st.parseOrdinaryChar('{');
	    		st.parseFloat();
	    		st.parseFloat();
	    		st.parseFloat();
	    		st.parseFloat();
	    		st.parseOrdinaryChar('}');
	    	}
    	}
    	
    	while(!st.nextCharIs('}')) {
    		// Reads children until the closing brace. figureelement and objectelement share
    		// parseObjectElement through cases 1 and 2, and "null" consumes only its keyword, with
    		// no block.
    		switch(st.parseOneOf(new String[]{"camera", "figureelement", "objectelement", "light", "null"}, "a scene object type")){
    		case 0:
    			parseCamera(st);
    			break;
    		case 2:
    		case 1: 
    			parseObjectElement(st, objects);
    			break;
    		case 3:
    			parseLight(st);
    			break;
    		case 4:
    			break;
    		default:
    			throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown scene object type").fillInStackTrace();
    		}
    	}
    	st.parseOrdinaryChar('}');
    	
    	return new Anim8orScene(name);
    	
    }
    
    /**
     * A light block holds only a name and an optional empty invert block. invert produces a
     * warning.
     */
    Anim8orScene.Light parseLight(SimpleTokenizer st) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the light name");
    	if(st.nextWordIs("invert")) {
    		st.parseOrdinaryChar('{');
    		st.parseOrdinaryChar('}');
   			warn(st.makeParsingException("In texture "+name+": Inverting not supported.").fillInStackTrace());
    	}
    	st.parseOrdinaryChar('}');
    	return new Anim8orScene.Light();
    }
    
    /**
     * Camera layout: name, optional loc, optional orientation, then a mandatory fov. Without loc,
     * the location stays at 0, 0, 0.
     */
    Anim8orScene.Camera parseCamera(SimpleTokenizer st) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the camera name");
    	
    	Point3f location = new Point3f();
    		
    	if(st.nextWordIs("loc")) {
    		st.parseOrdinaryChar('{');
    		location = parsePoint(st);
    		st.parseOrdinaryChar('}');
    	}

    	Quat4f orientation = new Quat4f(); 
	    	
		if(st.nextWordIs("orientation")) {
        	st.parseOrdinaryChar('{');
        	orientation = parseOrientation(st);
        	st.parseOrdinaryChar('}');
        }
		
		st.parseFixedWord("fov");
		st.parseOrdinaryChar('{');
		float fieldOfVision = st.parseFloat();
		st.parseOrdinaryChar('}');
		st.parseOrdinaryChar('}');
    	return new Anim8orScene.Camera(name, location, orientation, fieldOfVision);
    }
    
    /**
     * Reads the element name and object name, then optional loc and orientation. The objects table
     * is not consulted here.
     */
    Anim8orScene.ObjectElement parseObjectElement(SimpleTokenizer st, Hashtable objects) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	st.parseString("the object element name");
    	st.parseString("the object name");
    	
    	Point3f location = new Point3f();
    		
    	if(st.nextWordIs("loc")) {
    		st.parseOrdinaryChar('{');
    		location = parsePoint(st);
    		st.parseOrdinaryChar('}');
    	}

    	Quat4f orientation = new Quat4f(); 
	    	
		if(st.nextWordIs("orientation")) {
        	st.parseOrdinaryChar('{');
        	orientation = parseOrientation(st);
        	st.parseOrdinaryChar('}');
        }
		
		st.parseOrdinaryChar('}');
    	return new Anim8orScene.ObjectElement();
    }

    /**
     * Texture layout: name, an optional empty invert block, then either a cubemap section or a
     * single file block.
     */
    Anim8orMaterial.Texture parseTexture(SimpleTokenizer st) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the texture name");

    	if(st.nextWordIs("invert")) {
    		st.parseOrdinaryChar('{');
    		st.parseOrdinaryChar('}');
   			warn(st.makeParsingException("In texture "+name+": Inverting not supported.").fillInStackTrace());
    	}

    	// The cubemap layout is an empty cubemap {} marker, six file blocks, then the texture's
    	// closing brace. Every file name is parsed, but each one overwrites url, so the texture
    	// keeps the sixth file.
    	if(st.nextWordIs("cubemap")) {
    		st.parseOrdinaryChar('{');
   			st.parseOrdinaryChar('}');
    		URL url = null;
    		for(int i=0; i<6; i++) {
    			st.parseFixedWord("file");
    			st.parseOrdinaryChar('{');
    			url = parseFileName(st);
    			st.parseOrdinaryChar('}');
    		}
    		st.parseOrdinaryChar('}');
   			warn(st.makeParsingException("In texture "+name+": Cube maps not supported.").fillInStackTrace());
   			return new Anim8orMaterial.Texture(name, url);
    	}
    	
    	st.parseFixedWord("file");
		st.parseOrdinaryChar('{');
		URL url = parseFileName(st);
		st.parseOrdinaryChar('}');
		st.parseOrdinaryChar('}');
		return new Anim8orMaterial.Texture(name, url);
    }
    
    /**
     * An object holds materials and geometry in any order until its closing brace. A material must
     * precede any geometry that names it, because meshes and primitives resolve names through
     * materialTable as they are parsed.
     */
    Anim8orObject parseObject(SimpleTokenizer st, MaterialTable materialTable, Hashtable textures) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the object name");
    	// Parse materials and meshes
    	ArrayList materialList = new ArrayList();
    	ArrayList groupList = new ArrayList();
    	while(!st.nextCharIs('}')) {
    		switch(st.parseOneOf(new String[]{"material", "mesh", "subdivision", "group", "sphere", "cylinder", "cube"}, "an object type")){
    		case 0:
    			Anim8orMaterial material = parseMaterial(st, textures);
    			materialList.add(material);
    			// The material goes both into this object's list and into the file-wide table, so
    			// later objects can use it. Hashtable put lets a material with the same name
    			// replace the earlier table entry.
    			materialTable.add(material);
    			break;
    		case 1: 
    			groupList.add(parseMesh(st, materialTable));
    			break;
    		// A subdivision block uses exactly the mesh grammar. Its divisions value only triggers
    		// a warning inside parseMesh.
    		case 2: 
    			groupList.add(parseMesh(st, materialTable));
    			break;
    		case 3:
    			groupList.add(parseGroup(st, materialTable));
    			break;
    		case 4:
    			groupList.add(parseSphere(st, materialTable));
    			break;
    		case 5:
    			groupList.add(parseCylinder(st, materialTable));
    			break;
    		case 6:
    			groupList.add(parseCube(st, materialTable));
    			break;
    		default:
    			throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown object property").fillInStackTrace();
    		}
    	}
    	st.parseOrdinaryChar('}');

		// Both lists become arrays in file order for the Anim8orObject constructor.
		Anim8orMaterial[] materials = new Anim8orMaterial[materialList.size()];
		materialList.toArray(materials);
    	Anim8orGroup[] groups = new Anim8orGroup[groupList.size()];
    	groupList.toArray(groups);
    	return new Anim8orObject(name, materials, groups);
    }
	
    /**
     * Figure layout: name, any number of material blocks, then exactly one root bone, which holds
     * the whole bone tree.
     */
    Anim8orFigure parseFigure(SimpleTokenizer st, Hashtable objects, Hashtable textures) throws ParsingException {
    	
    	// A fresh table per figure keeps figure materials out of the file-wide table. It also
    	// means top-level materials cannot be referenced by primitives attached to bones.
    	MaterialTable materialTable = new MaterialTable(this); // used for parsing
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the figure name");
    	Anim8orFigure f = new Anim8orFigure(name);
    	
    	while(st.nextWordIs("material")) {
    		materialTable.add(parseMaterial(st, textures));
    	}
    	
    	st.parseFixedWord("bone");

    	Anim8orFigure.Element rootBone = parseBone(st, f, objects, materialTable);
    	
    	st.parseOrdinaryChar('}');
    	
    	f.setRootBone(rootBone);
    	
    	return f;
    }
    
    /**
     * Parses one bone and, by recursion, all of its sub-bones. Inside the block the order is
     * fixed: mandatory length, optional orientation, dof entries, optional influence, then
     * children until the closing brace.
     */
    Anim8orFigure.Element parseBone(SimpleTokenizer st, Anim8orFigure f, Hashtable objects, MaterialTable materialTable) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the bone name");
    	
    	st.parseFixedWord("length");
    	st.parseOrdinaryChar('{');
    	float length = st.parseFloat();
    	st.parseOrdinaryChar('}');
    	
    	Quat4f orientation = new Quat4f();    	
    	
    	if(st.nextWordIs("orientation")) {
        	st.parseOrdinaryChar('{');
        	orientation = parseOrientation(st);
        	st.parseOrdinaryChar('}');
        }
    	
    	Anim8orFigure.Bone b = new Anim8orFigure.Bone(name, length, orientation);
    	
    	// Each dof gives an axis name and the min, default and max values, then optional empty
    	// locked and unlimited blocks in that order, which are consumed without effect. The dof is
    	// registered on the figure, where sequences look it up, and on the bone.
    	while(st.nextWordIs("dof")) {
    		st.parseOrdinaryChar('{');
    		String axis = st.parseString("the axis name");
    		float minVal = st.parseFloat();
    		float defVal = st.parseFloat();
    		float maxVal = st.parseFloat();
    		if(st.nextWordIs("locked")) {
    			st.parseOrdinaryChar('{');
    			st.parseOrdinaryChar('}');
    		}
    		if(st.nextWordIs("unlimited")) {
    			st.parseOrdinaryChar('{');
    			st.parseOrdinaryChar('}');
    		}
    		st.parseOrdinaryChar('}');
    		Anim8orFigure.Dof dof = new Anim8orFigure.Dof(name, axis, minVal, defVal, maxVal);
    		f.addDof(dof);
    		b.addDof(dof);
    	}
    	// lastDof runs once after the final dof, including for a bone that has none.
    	b.lastDof();
    	if(st.nextWordIs("influence")) {
    		st.parseOrdinaryChar('{');
    		for(int i=0; i<6; i++) st.parseFloat();
    		st.parseOrdinaryChar('}');
   			warn(st.makeParsingException("bone influence not supported").fillInStackTrace());
    	}
    	while(!st.nextCharIs('}')) {
    		Anim8orObject o;
    		// namedobject attaches a link to an already parsed object, bone recurses, and the
    		// primitive keywords build new geometry from this figure's material table.
    		switch(st.parseOneOf(new String[]{"namedobject", "bone", "sphere", "cylinder", "cube"}, "a bone property")){
    			case 0:
    				st.parseOrdinaryChar('{');
    				// This first string is the key into the objects table. The string inside the
    				// following name block is read and dropped.
    				String objName = st.parseString("the named objects name");
    				st.parseFixedWord("name");
    				st.parseOrdinaryChar('{');
    				st.parseString("an object name");
    				st.parseOrdinaryChar('}');
    				o = (Anim8orObject) objects.get(objName);
    				if (o == null)
    					throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown object \""+objName+"\".").fillInStackTrace();
    				// Base
    				Vector3f baseOrigin = new Vector3f();
    				Quat4f baseOrientation = new Quat4f();
    				// parseBase returns true only if a base block was present. In that case the
    				// link is attached with the parsed origin and orientation; otherwise it is
    				// attached plainly.
    				if(!parseBase(st, baseOrigin, baseOrientation))
    					b.addObject(o.getNewLink());
    				else
    					b.addObject(o.getNewLink(), baseOrigin, baseOrientation);
					// Material
    				st.parseFixedWord("material");
    				// The material name is consumed without any table lookup, so it need not match
    				// a known material.
    				st.parseOrdinaryChar('{');
    				st.parseString("a material name");
    				st.parseOrdinaryChar('}');
    				// Weighted by
    				while(st.nextWordIs("weightedby")) {
    					// Any number of weightedby blocks may follow, each naming one bone. They
    					// are consumed without effect.
    					st.parseOrdinaryChar('{');
    					st.parseString("the name of a bone influencing this object's shape");
    					st.parseOrdinaryChar('}');
    				}
    				st.parseOrdinaryChar('}');
    				break;
    			case 1:
    				b.addSubBone(parseBone(st, f, objects, materialTable));
    				break;
				case 2:
					b.addObject(parseSphere(st, materialTable));
					break;
    			case 3:
    				b.addObject(parseCylinder(st, materialTable));
					break;
    			case 4:
    				b.addObject(parseCube(st, materialTable));
					break;
    			default:
    				throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown bone property").fillInStackTrace();
    		}
    	}
    	st.parseOrdinaryChar('}');
    	
    	return b;
    }
    
    /**
     * Sequence layout: name, a figure reference, the frame count, then any number of jointangle
     * tracks.
     */
    Anim8orSequence parseSequence(SimpleTokenizer st, Hashtable figures) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the sequence name");
    	st.parseFixedWord("figure");
    	st.parseOrdinaryChar('{');
    	String figName = st.parseString("a figure name");
    	// The figure must have been parsed earlier; otherwise parsing stops with an exception
    	// naming it.
    	Anim8orFigure figure = (Anim8orFigure)figures.get(figName); // get the specified figure
    	if(figure == null)
    		throw (SimpleTokenizer.ParsingException)st.makeParsingException("Undefined figure \""+figName+"\"").fillInStackTrace();
    	st.parseOrdinaryChar('}');
    	st.parseFixedWord("frames");
    	st.parseOrdinaryChar('{');
    	int frameCount = st.parseInteger();
    	st.parseOrdinaryChar('}');
    	ArrayList angleList = new ArrayList();
    	while(st.nextWordIs("jointangle")) {
    		angleList.add(parseAngleAnimation(st, frameCount, figure));
    	}
    	Anim8orSequence.AngleAnimation[] angles = new Anim8orSequence.AngleAnimation[angleList.size()]; 
    	angleList.toArray(angles);
    	st.parseOrdinaryChar('}');
    	return new Anim8orSequence(name, figure, frameCount, angles);
    }
    
    /**
     * A jointangle names a bone and an axis. The dof key joins them with a hyphen, so bone "arm"
     * and axis "Y" give "arm-Y", which must match a dof that parseBone added to this figure.
     */
    Anim8orSequence.AngleAnimation parseAngleAnimation(SimpleTokenizer st, int frameCount, Anim8orFigure f) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String boneName = st.parseString("a bone name");
    	String axisName = st.parseString("an axis");
    	Anim8orFigure.Dof dof = f.getDof(boneName+"-"+axisName); // get the DOF of the animation
    	if(dof == null) 
    		throw (SimpleTokenizer.ParsingException)st.makeParsingException("Undefined DOF \""+boneName+"-"+axisName+"\"").fillInStackTrace();
    	Anim8orSequence.AngleAnimation angleAnim = new Anim8orSequence.AngleAnimation(dof, frameCount);
    	st.parseFixedWord("track");
    	st.parseOrdinaryChar('{');
    	// Each floatkey gives a frame number, an angle and a direction string. The direction is
    	// read and dropped, and the keys are added in file order.
    	while(st.nextWordIs("floatkey")) {
    		st.parseOrdinaryChar('{');
    		int frameNum = st.parseInteger();
    		float angle = st.parseFloat();
    		st.parseString("a direction");
    		angleAnim.addKeyFrame(frameNum, angle);
    		st.parseOrdinaryChar('}');
    	}
    	st.parseOrdinaryChar('}');
    	// compile runs once the track's braces are closed, so every key is known, and before the
    	// jointangle's own closing brace is read.
    	angleAnim.compile();
    	st.parseOrdinaryChar('}');
    	return angleAnim;
    }
    
    /**
     * A material has a name, a mandatory surface and an optional backsurface. backSurface stays
     * null when the optional block is absent.
     */
    Anim8orMaterial parseMaterial(SimpleTokenizer st, Hashtable textures) throws ParsingException {
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the object name");
    	Anim8orMaterial.Surface surface = null;
    	Anim8orMaterial.Surface backSurface = null;
        st.parseFixedWord("surface");
        surface = parseSurface(st, textures);
        if(st.nextWordIs("backsurface"))
        	backSurface = parseSurface(st, textures);
    	st.parseOrdinaryChar('}');
    	return new Anim8orMaterial(name, surface, backSurface);
    }
    
    /**
     * Handles two surface formats. If any of ambiant, diffuse, specular or emissive uses the rgb
     * form, v08Color becomes true and the four components feed the full constructor. Otherwise
     * only rgb, brilliance, phong and phongSize go to the older constructor.
     */
    Anim8orMaterial.Surface parseSurface(SimpleTokenizer st, Hashtable textures) throws ParsingException {
    	boolean v08Color = false;
    	st.parseOrdinaryChar('{');
    	Color3b rgb = new Color3b();
    	if(st.nextWordIs("rgb")) {
    		st.parseOrdinaryChar('{');
        	rgb = parseColor(st);
    		st.parseOrdinaryChar('}');
    	}
    	boolean lockAmbientAndDiffuse = false;
    	if(st.nextWordIs("lockambiantdiffuse")) {
    		st.parseOrdinaryChar('{');
    		st.parseOrdinaryChar('}');
    		lockAmbientAndDiffuse = true;
    	}
		// Defaults for absent components: grey 224 for ambient and diffuse, 255 for specular
		// (stored as the byte -1), black for emissive. Every factor is 0.0 except emissive's 1.0.
		Anim8orMaterial.ColorComponent ambientColor = new Anim8orMaterial.ColorComponent(new Color3b((byte)224,(byte)224,(byte)224), 0.0f); // Default colors
    	Anim8orMaterial.ColorComponent diffuseColor = new Anim8orMaterial.ColorComponent(new Color3b((byte)224,(byte)224,(byte)224), 0.0f); // Default colors
    	Anim8orMaterial.ColorComponent specularColor = new Anim8orMaterial.ColorComponent(new Color3b((byte)255,(byte)255,(byte)255), 0.0f); // Default colors
    	Anim8orMaterial.ColorComponent emissiveColor = new Anim8orMaterial.ColorComponent(new Color3b(), 1.0f); // Default colors
		// brilliance stays -1 when no brilliance block appears, and transparency stays 1.0 without
		// an alpha block.
		int brilliance = -1;
		float phong = 0.0f;
		int phongSize = 0;
		float transparency = 1.0f;
    	// Each optional keyword is checked once, in this fixed order. A block out of order is not
    	// recognised and ends up failing the closing-brace check. The |= keeps v08Color true once
    	// any component used the rgb form.
    	if(st.nextWordIs("ambiant")) v08Color |= parseColor(st, ambientColor, textures);
    	if(st.nextWordIs("diffuse")) v08Color |= parseColor(st, diffuseColor, textures);
    	if(st.nextWordIs("specular")) v08Color |= parseColor(st, specularColor, textures);
    	if(st.nextWordIs("emissive")) v08Color |= parseColor(st, emissiveColor, textures);
		if(st.nextWordIs("brilliance")) {
	    	st.parseOrdinaryChar('{');
	    	brilliance = st.parseInteger();
	    	st.parseOrdinaryChar('}');
		}

		if(st.nextWordIs("alpha")) {
	    	st.parseOrdinaryChar('{');
	    	// The alpha integer is scaled to a fraction of 255: 255 gives 1.0, and 128 gives about
	    	// 0.502.
	    	transparency = (float)st.parseInteger()/255.0f;
	    	st.parseOrdinaryChar('}');
		}
		
    	// A second place where ambiant may appear, after alpha. This one overwrites ambientColor
    	// but cannot change v08Color.
    	if(st.nextWordIs("ambiant")) parseColor(st, ambientColor, textures);
		
		if(st.nextWordIs("phong")) {
	    	st.parseOrdinaryChar('{');
	    	phong = st.parseFloat();
	    	st.parseOrdinaryChar('}');
		}
		
		if(st.nextWordIs("phongsize")) {
	    	st.parseOrdinaryChar('{');
	    	phongSize = st.parseInteger();
	    	st.parseOrdinaryChar('}');
		}
		
		// A map block is rejected with an exception, which ends the whole load.
		if(st.nextWordIs("map"))
			throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unsupported feature: additionnal maps.").fillInStackTrace();
    	
		st.parseOrdinaryChar('}');
		// This runs after the whole block is parsed, so ambient takes diffuse's final color while
		// keeping ambient's own factor.
		if(lockAmbientAndDiffuse) 
			ambientColor = new Anim8orMaterial.ColorComponent(diffuseColor, ambientColor.factor);

		if(v08Color) return new Anim8orMaterial.Surface(ambientColor, diffuseColor, specularColor, emissiveColor, brilliance, phong, phongSize, transparency); // v0.8 model   	
		else return new Anim8orMaterial.Surface(rgb, brilliance, phong, phongSize); // v0.6 model    	
    }
    
    /**
     * Parses one component block. The rgb form reads a color, a mandatory factor and an optional
     * texture reference, whose blend and alpha modes are read and dropped, then returns true.
     * Otherwise a single integer is consumed, the component keeps its defaults, and the method
     * returns false.
     */
    boolean parseColor(SimpleTokenizer st, Anim8orMaterial.ColorComponent colorComponent, Hashtable textures) throws ParsingException {
		boolean v08Color = false;
    	st.parseOrdinaryChar('{');
    	if(st.nextWordIs("rgb")) {
    		st.parseOrdinaryChar('{');
    		Color3b color = parseColor(st);
    		st.parseOrdinaryChar('}');
    		st.parseFixedWord("factor");
    		st.parseOrdinaryChar('{');
    		float factor = st.parseFloat();
    		st.parseOrdinaryChar('}');
   			colorComponent.setColor(color, factor);
    		if(st.nextWordIs("texturename")) { 
        		st.parseOrdinaryChar('{');
        		String textureName = st.parseString("the texture name");
        		st.parseOrdinaryChar('}');
        		st.parseFixedWord("textureparams");
        		st.parseOrdinaryChar('{');
        		st.parseFixedWord("blendmode");
        		st.parseOrdinaryChar('{');
        		st.parseKeyword("the blend mode");
        		st.parseOrdinaryChar('}');
        		st.parseFixedWord("alphamode");
        		st.parseOrdinaryChar('{');
        		st.parseKeyword("the alpha mode");
        		st.parseOrdinaryChar('}');
        		st.parseOrdinaryChar('}');
        		// The texture is found by name in the textures table. Hashtable get returns null
        		// for a name not declared before this point.
        		colorComponent.setTexture((Anim8orMaterial.Texture)textures.get(textureName));
    		}
    		v08Color = true;
    	} else {
			st.parseInteger();
		}
		st.parseOrdinaryChar('}');             	    	
    	return v08Color;
    }
    

    /**
     * Group layout: name, optional base, optional pivot that is consumed but not kept, then
     * children until the closing brace. Nested groups recurse.
     */
    Anim8orGroup parseGroup(SimpleTokenizer st, MaterialTable materialTable) throws ParsingException {
    	Vector3f baseOrigin = new Vector3f();
    	Quat4f baseOrientation = new Quat4f();
    	
		st.parseOrdinaryChar('{');
    	
    	String name = parseName(st);
    	
    	parseBase(st, baseOrigin, baseOrientation);
    	
    	parsePivot(st);
    	
    	Anim8orGroup group = new Anim8orGroup(name, baseOrigin, baseOrientation);
    	
    	while(!st.nextCharIs('}')) {
    		switch(st.parseOneOf(new String[]{"mesh", "group", "sphere", "cylinder", "cube"}, "a group child type")){
    			case 0:
    				group.addChild(parseMesh(st, materialTable));
    				break;
    			case 1:
    				group.addChild(parseGroup(st, materialTable));
    				break;
    			case 2:
    				group.addChild(parseSphere(st, materialTable));
    				break;
    			case 3:
    				group.addChild(parseCylinder(st, materialTable));
    				break;
    			case 4:
	    			group.addChild(parseCube(st, materialTable));
    				break;
    			default:
    				throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown group child type").fillInStackTrace();
    		}
    	}
    	st.parseOrdinaryChar('}');
    	
    	return group;
    }
    
    /**
     * Sphere layout: name, optional base, then material, diameter and longlat with two division
     * counts. All except base are mandatory and come in this order.
     */
    Anim8orPrimitive parseSphere(SimpleTokenizer st, MaterialTable materialTable) throws ParsingException {
    	Vector3f baseOrigin = new Vector3f();
    	Quat4f baseOrientation = new Quat4f();
    	
    	st.parseOrdinaryChar('{');
    	
    	String name = parseName(st);
    	
    	parseBase(st, baseOrigin, baseOrientation);
    	
    	st.parseFixedWord("material");
    	st.parseOrdinaryChar('{');
    	// getByName reads the material name token itself and throws on an unknown name.
    	Anim8orMaterial material = materialTable.getByName(st);
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("diameter");
    	st.parseOrdinaryChar('{');
    	float diameter = st.parseFloat();
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("longlat");
    	st.parseOrdinaryChar('{');
    	int xdivisions = st.parseInteger();
    	int ydivisions = st.parseInteger();
    	st.parseOrdinaryChar('}');

    	st.parseOrdinaryChar('}');
    	    	
    	return new Anim8orPrimitive.Sphere(name, baseOrigin, baseOrientation, material, diameter, xdivisions, ydivisions);
    }

    /**
     * Cylinder layout: the sphere fields plus length and topdiameter in a fixed order, and empty
     * capend and capstart markers that must both be present.
     */
    Anim8orPrimitive parseCylinder(SimpleTokenizer st, MaterialTable materialTable) throws ParsingException {
    	Vector3f baseOrigin = new Vector3f();
    	Quat4f baseOrientation = new Quat4f();
    	
        st.parseOrdinaryChar('{');
    	
    	String name = parseName(st);
    	
    	parseBase(st, baseOrigin, baseOrientation);
    	
    	st.parseFixedWord("material");
    	st.parseOrdinaryChar('{');
    	Anim8orMaterial material = materialTable.getByName(st);
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("length");
    	st.parseOrdinaryChar('{');
    	float length = st.parseFloat();
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("diameter");
    	st.parseOrdinaryChar('{');
    	float diameter = st.parseFloat();
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("topdiameter");
    	st.parseOrdinaryChar('{');
    	st.parseFloat(); // Top diameter is ignored.
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("longlat");
    	st.parseOrdinaryChar('{');
    	int xdivisions = st.parseInteger();
    	int ydivisions = st.parseInteger();
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("capend");
    	st.parseOrdinaryChar('{');
    	st.parseOrdinaryChar('}');

    	st.parseFixedWord("capstart");
    	st.parseOrdinaryChar('{');
    	st.parseOrdinaryChar('}');

    	st.parseOrdinaryChar('}');
    	    	
    	return new Anim8orPrimitive.Cylinder(name, baseOrigin, baseOrientation, material, diameter, length, xdivisions, ydivisions);
    }

    /**
     * Cube layout: name, optional base, material, three scale floats and three division integers.
     */
    Anim8orPrimitive parseCube(SimpleTokenizer st, MaterialTable materialTable) throws ParsingException {
    	Vector3f baseOrigin = new Vector3f();
    	Quat4f baseOrientation = new Quat4f();
    	
        st.parseOrdinaryChar('{');
    	
    	String name = parseName(st);
    	
    	parseBase(st, baseOrigin, baseOrientation);
    	
    	st.parseFixedWord("material");
    	st.parseOrdinaryChar('{');
    	Anim8orMaterial material = materialTable.getByName(st);
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("scale");
    	st.parseOrdinaryChar('{');
    	float xdim = st.parseFloat();
    	float ydim = st.parseFloat();
    	float zdim = st.parseFloat();
    	st.parseOrdinaryChar('}');
    	
    	st.parseFixedWord("divisions");
    	st.parseOrdinaryChar('{');
    	int xdivisions = st.parseInteger();
    	int ydivisions = st.parseInteger();
    	int zdivisions = st.parseInteger();
    	st.parseOrdinaryChar('}');

    	st.parseOrdinaryChar('}');
    	    	
    	return new Anim8orPrimitive.Cube(name, baseOrigin, baseOrientation, material, xdim, ydim, zdim, xdivisions, ydivisions, zdivisions);
    }

    /**
     * Parses a mesh header, then its material list, points, edges, texture coordinates and faces.
     * Faces are grouped by material index, and each material that has faces becomes one
     * MaterialPart of the returned mesh.
     */
    Anim8orMesh parseMesh(SimpleTokenizer st, MaterialTable materialTable) throws ParsingException {
    	Vector3f baseOrigin = new Vector3f();
    	Quat4f baseOrientation = new Quat4f();
    	
    	st.parseOrdinaryChar('{');
    	
    	String name = parseName(st);
    	
    	parseBase(st, baseOrigin, baseOrientation);
    	
    	Quat4f pivot = parsePivot(st);
    	
    	st.parseFixedWord("material");
    	st.parseOrdinaryChar('{');
    	// The mesh-level material name is checked, so an unknown name throws, but the result is
    	// not kept.
    	materialTable.getByName(st);
    	st.parseOrdinaryChar('}');
    	
    	// The smoothangle integer and the optional working integer that follows are consumed and
    	// dropped.
    	st.parseFixedWord("smoothangle");
    	st.parseOrdinaryChar('{');
    	st.parseInteger();
    	st.parseOrdinaryChar('}');
  	
    	if(st.nextWordIs("working")) {
	    	st.parseOrdinaryChar('{');
	    	st.parseInteger();
	    	st.parseOrdinaryChar('}');
    	}
    	
    	if(st.nextWordIs("divisions")) {
	    	st.parseOrdinaryChar('{');
	    	st.parseInteger();
	    	st.parseOrdinaryChar('}');
	    	warn(st.makeParsingException("Divisions not implemented.").fillInStackTrace());
    	}

    	// Material list
    	ArrayList materialList = new ArrayList();
    	// The order of this list defines the material indices that faces use: index i selects
    	// materialList entry i.
    	st.parseFixedWord("materiallist");
    	st.parseOrdinaryChar('{');
    	while(!st.nextCharIs('}')) {
          	st.parseFixedWord("materialname");
        	st.parseOrdinaryChar('{');
        	materialList.add(materialTable.getByName(st));
        	st.parseOrdinaryChar('}');
    	}
    	st.parseOrdinaryChar('}');
    	
    	ArrayList pointList = new ArrayList();
    	if(st.nextWordIs("points")) {
	    	st.parseOrdinaryChar('{');
	    	while(!st.nextCharIs('}')) {
	    		pointList.add(parsePoint(st));
	    	}
	    	st.parseOrdinaryChar('}');
    	}
    	Point3f[] points = new Point3f[pointList.size()];
    	pointList.toArray(points);

    	// Edges are skipped
    	if(st.nextWordIs("edges")) {
	    	st.parseOrdinaryChar('{');
	    	while(!st.nextCharIs('}')) {
	    		st.parseOrdinaryChar('(');
	    		st.parseInteger();
	    		st.parseInteger();
	    		st.parseOrdinaryChar(')');
	    	}
	    	st.parseOrdinaryChar('}');
    	}

    	ArrayList texCoordList = new ArrayList();
    	if(st.nextWordIs("texcoords")) {
	    	st.parseOrdinaryChar('{');
	    	while(!st.nextCharIs('}')) {
	    		texCoordList.add(parseCoord(st));
	    	}
	    	st.parseOrdinaryChar('}');
    	}
    	TexCoord2f[] texCoords = new TexCoord2f[texCoordList.size()];
    	texCoordList.toArray(texCoords);
    	
    	// One bucket per material entry, so a face's material index picks the list it joins. A
    	// mesh with no materials rejects any face.
    	ArrayList[] faceList = new ArrayList[materialList.size()];
    	for(int i=0; i<materialList.size(); i++) {
    		faceList[i] = new ArrayList();
    	}
    	// Faces
    	if(st.nextWordIs("faces")) {
	    	st.parseOrdinaryChar('{');
	    	while(!st.nextCharIs('}')) {
		    	Anim8orMesh.Face face = new Anim8orMesh.Face();
		    	// A negative count is rejected. A count of zero gives an empty face.
		    	int edgeCount = st.parseInteger();
		    	if(edgeCount < 0)
		    		throw (SimpleTokenizer.ParsingException)st.makeParsingException("Invalid edge count "+edgeCount+".").fillInStackTrace();
		    	// The arrays start at no more than 16 entries, so a huge declared count allocates
		    	// nothing until its vertices are actually read. enlarge grows them on demand: for
		    	// 40 edges the arrays go from 16 to 32 at i=16, then to 40 at i=32.
		    	int[] edgeIndices = new int[Math.min(edgeCount, 16)];
		    	int[] texIndices = new int[edgeIndices.length];
		    	
		    	// Only bit 4 of flags is examined below.
		    	int flags = st.parseInteger();
	    		int materialIndex = st.parseInteger();
	    		// The index must fall within the material list. With three materials, 0 to 2 are
	    		// accepted and 3 throws.
	    		if(materialIndex < 0 || materialIndex >= faceList.length)
	    			throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown material index "+materialIndex+".").fillInStackTrace();
	    		st.parseInteger(); // Face normal
		    	st.parseOrdinaryChar('(');
		    	// Each vertex is a parenthesised point index, followed by a texture index when
		    	// flag bit 4 is set.
		    	for(int i=0; i<edgeCount; i++) {
		    		if(i == edgeIndices.length) {
		    			edgeIndices = enlarge(edgeIndices, edgeCount);
		    			texIndices = enlarge(texIndices, edgeCount);
		    		}
			    	st.parseOrdinaryChar('(');
					edgeIndices[i] = st.parseInteger();
		    		// The flag value 4 means each vertex also carries a texture index. Without
		    		// it, texIndices stays all zeros.
		    		if((flags & 4) != 0)
		    			texIndices[i] = st.parseInteger();
			    	st.parseOrdinaryChar(')');
		    	}
		    	st.parseOrdinaryChar(')');
		    	face.edgeIndices = edgeIndices;
		    	face.texIndices = texIndices;
		    	
		    	faceList[materialIndex].add(face);
	    	}
	    	st.parseOrdinaryChar('}');
    	}
    	
    	st.parseOrdinaryChar('}');	
    	
    	if(points.length == 0) return null; // Meshes without points are skipped.

    	// Every part receives the same full points and texCoords arrays, and its faces index into
    	// them.
    	Anim8orMesh mesh = new Anim8orMesh(name, baseOrigin, baseOrientation, pivot);
		for(int i=0; i<materialList.size(); i++) {
    		// Materials that no face uses produce no part.
    		if(faceList[i].size() > 0) {
    			Anim8orMesh.Face[] faces = new Anim8orMesh.Face[faceList[i].size()];
    			faceList[i].toArray(faces);
    			Anim8orMaterial partMaterial = (Anim8orMaterial)materialList.get(i);
    			mesh.addChild(new Anim8orMesh.MaterialPart(points, texCoords, faces, partMaterial));
    		}
    	}
    	return mesh;
    }
    
    /**
     * Returns a copy that is twice as long, at least 1 and at most max, with new slots left at
     * zero. Length 16 with max 40 gives 32, and length 32 gives 40.
     */
    private static int[] enlarge(int[] array, int max) {
    	int[] larger = new int[Math.min(Math.max(array.length * 2, 1), max)];
    	System.arraycopy(array, 0, larger, 0, array.length);
    	return larger;
    }
    
    /**
     * Reads the mandatory name { "..." } block that opens groups, meshes and primitives.
     */
    String parseName(SimpleTokenizer st) throws ParsingException {
        st.parseFixedWord("name");
    	st.parseOrdinaryChar('{');
    	String name = st.parseString("the object name");
    	st.parseOrdinaryChar('}');
    	return name;
    }
    
    /**
     * Fills the caller's origin and orientation in place and reports whether a base block existed.
     * Inside it, origin and orientation are each optional and keep the caller's values when
     * absent.
     */
    boolean parseBase(SimpleTokenizer st, Vector3f baseOrigin, Quat4f baseOrientation) throws ParsingException {
    	if(st.nextWordIs("base")) {
	    	st.parseOrdinaryChar('{');
	    	if(st.nextWordIs("origin")) {
	        	st.parseOrdinaryChar('{');
	        	baseOrigin.set(parsePoint(st));
	        	st.parseOrdinaryChar('}');
	        }
	    	if(st.nextWordIs("orientation")) {
	        	st.parseOrdinaryChar('{');
	        	baseOrientation.set(parseOrientation(st));
	        	st.parseOrdinaryChar('}');
	        }
	    	st.parseOrdinaryChar('}');
	    	return true;
    	}
    	return false;
    }
    
    /**
     * Any pivot origin is parsed and dropped, and only the orientation is returned. Without a
     * pivot block the result is a new Quat4f().
     */
    Quat4f parsePivot(SimpleTokenizer st) throws ParsingException {
    	Vector3f origin = new Vector3f();
    	Quat4f pivot = new Quat4f();
    	
    	if(st.nextWordIs("pivot")) {
        	st.parseOrdinaryChar('{');
        	if(st.nextWordIs("origin")) {
	        	st.parseOrdinaryChar('{');
	        	origin.set(parsePoint(st));
	        	st.parseOrdinaryChar('}');
	        }
	    	if(st.nextWordIs("orientation")) {
	        	st.parseOrdinaryChar('{');
	        	pivot.set(parseOrientation(st));
	        	st.parseOrdinaryChar('}');
	        }
	    	st.parseOrdinaryChar('}');
        }
    	
    	return pivot;
    }
    
    /**
     * Reads "(u v)". Java evaluates arguments left to right, so the first float becomes u.
     */
    TexCoord2f parseCoord(SimpleTokenizer st) throws ParsingException {
    	st.parseOrdinaryChar('(');
    	TexCoord2f point = new TexCoord2f(st.parseFloat(), st.parseFloat());
    	st.parseOrdinaryChar(')');
    	return point;
    }

    /**
     * Reads "(x y z)". Left-to-right argument evaluation maps the three floats to x, y and z in
     * file order.
     */
    Point3f parsePoint(SimpleTokenizer st) throws ParsingException {
    	st.parseOrdinaryChar('(');
    	Point3f point = new Point3f(st.parseFloat(), st.parseFloat(), st.parseFloat());
    	st.parseOrdinaryChar(')');
    	return point;
    }
    
    Color3b parseColor(SimpleTokenizer st) throws ParsingException {
    	// Each integer is cast to byte, so values 128 to 255 keep their bits but read as negative
    	// bytes. For example, 200 is stored as -56.
    	return new Color3b((byte)st.parseInteger(), (byte)st.parseInteger(), (byte)st.parseInteger());
    }
    
    Quat4f parseOrientation(SimpleTokenizer st) throws ParsingException {
    	// The four floats may be written with or without surrounding parentheses, and they go to
    	// the Quat4f constructor as x, y, z, w in file order.
    	boolean par = st.nextCharIs('(');
    	if(par) st.parseOrdinaryChar('(');
    	Quat4f orientation = new Quat4f(st.parseFloat(), st.parseFloat(), st.parseFloat(), st.parseFloat());
    	if(par) st.parseOrdinaryChar(')');
    	return orientation;
    }
    
    /**
     * A Hashtable from material name to material, used while parsing to resolve material
     * references. A later add with the same name replaces the earlier entry.
     */
    static class MaterialTable extends Hashtable {
    	
    	Anim8orMaterial defaultMaterial;
    	final Anim8orLoader loader;
    	
    	MaterialTable(Anim8orLoader loader) {
    		super();
    		this.loader = loader;
        	defaultMaterial = null;
    	}
    	
    	void add(Anim8orMaterial m) {
    		put(m.getName(), m);
    	}
    	
    	/**
    	 * Reads a material name token. The special name " -- default --" maps to this table's
    	 * default material, and any other name missing from the table throws.
    	 */
    	Anim8orMaterial getByName(SimpleTokenizer st) throws ParsingException {
    		String name = st.parseString("a material name");
    		if (name.equals(" -- default --")) return getDefault();
    		else {
    			Anim8orMaterial material = (Anim8orMaterial)get(name);
	    		if (material == null)
	                throw (SimpleTokenizer.ParsingException)st.makeParsingException("Unknown material reference \""+name+"\".").fillInStackTrace();    		
	    		else return material;
    		}
    	}
    	
    	/**
    	 * Created on first request and then reused, so every default reference through one table
    	 * shares a single instance, while each figure's table makes its own.
    	 */
    	Anim8orMaterial getDefault() {
    		if(defaultMaterial == null) defaultMaterial = new Anim8orMaterial(" -- default --");
    		return defaultMaterial;
    	}
    }
    
    /**
     * Turns the file name into a file URL through java.io.File, so a relative name resolves
     * against the process working directory. Any exception becomes a parsing exception that
     * expects "a correct file name".
     */
    URL parseFileName(SimpleTokenizer st) throws ParsingException {
    	String fileName = st.parseString("a file name");
    	try {
	    	return new File(fileName).toURL();
    	} catch (Exception e){
    		throw (SimpleTokenizer.ParsingException)st.getParsingException("a correct file name", "an Exception : "+e).fillInStackTrace();
    	}
    }
    
}
