package com.obderen.anim8or;

import com.sun.j3d.utils.image.TextureLoader;

import java.awt.Panel;
import java.net.URL;

import javax.media.j3d.Appearance;
import javax.media.j3d.Material;
import javax.media.j3d.RenderingAttributes;
import javax.media.j3d.TransparencyAttributes;
import javax.vecmath.Color3b;
import javax.vecmath.Color3f;

public class Anim8orMaterial {
  // Anim8or's Surface Component Settings Page
  public static class ColorComponent
  {
    /* The color of a component can be defined by an RGB value
       or by a texture.
     */
    Color3b color;
    float factor;
    Texture texture;

    /**
     * @param color Initial RGB value of component
     */
    ColorComponent(Color3b color)
    {
      this(color, 1.0f, null);
    }

    /**
     * @param color Initial RGB value of component
     * @param factor Initial factor value of component
     */
    ColorComponent(Color3b color, float factor)
    {
      this(color, factor, null);
    }

    /**
     * @param color Initial RGB value of component
     * @param factor Initial factor value of component
     * @param texture Initial texture of component
     */
    ColorComponent(Color3b color, float factor, Texture texture)
    {
      // Only the ambient component's texture is used later, by Surface.
      setTexture(texture);
      setColor(color, factor);
    }

    /**
     * Construct ColorComponent from another using the given factor
     */
    ColorComponent(ColorComponent cc, float factor)
    {
      setTexture (cc.texture);
      setColor (cc.color, factor);
    } 

    /**
     * Convert Anim8or color to Java3D color
     */
    float toFloatColor(byte b, float factor)
    {
      float f;
      // Java bytes are signed, so negative values are shifted back into 0..255. For example,
      // (byte)224 is -32 and becomes 224.
      if (b < 0)
        f = (b + 256.0f)*factor/255.0f;
      else
        f = b*factor/255.0f;

      // Factors above 1 can push the result past 1, so it is clamped. There is no lower clamp.
      return f > 1.0f? 1.0f : f;
    }

    public void setColor(Color3b color, float factor)
    {
      this.color = color;
      this.factor = factor;
    }

    public Color3f getColor()
    {
      return new Color3f(
	      toFloatColor(color.x, factor),
	      toFloatColor(color.y, factor),
	      toFloatColor(color.z, factor));
    }

    public void setTexture(Texture texture)
    {
	    this.texture = texture;
    }

  }

  public static class Surface extends Appearance
  {
    /**
     * Set up surface with the given component colors
     */
    public Surface(ColorComponent ambientColor, ColorComponent diffuseColor,
		ColorComponent specularColor, ColorComponent emissiveColor,
		float brilliance, double phong, int phongSize, float transparency)
    {
      Material material = new Material();
      material.setAmbientColor(ambientColor.getColor());
      material.setDiffuseColor(diffuseColor.getColor());
      material.setSpecularColor(specularColor.getColor());
      material.setEmissiveColor(emissiveColor.getColor());
      // -1 marks an unspecified brilliance. It is scaled to Java 3D shininess in the range 1..128.
      // For example, the default 1.0 becomes 64.
      if (brilliance == -1.0f)
	      brilliance = 1.0f; // default value
      brilliance *= 64.0f;
      material.setShininess(brilliance);
      RenderingAttributes ra = new RenderingAttributes();
      // Depth testing stays on so that transparent and opaque surfaces still sort by depth.
      ra.setDepthBufferEnable(true);
      setRenderingAttributes(ra);
      setMaterial(material);

      // Transparency
      if (transparency != 1.0f)
         setTransparencyAttributes(new TransparencyAttributes(
	               TransparencyAttributes.NICEST, 1.0f-transparency));

      // Texture
      if (ambientColor.texture != null)
	      setTexture(ambientColor.texture.getObject());
    }

    /**
     * Set up surface with the given RGB triplet, using default factors 
     * and colors for ambient, diffuse, specular.
     */
    public Surface(Color3b rgb, float brilliance, double phong, int phongSize)
    {
      this(new ColorComponent(rgb, 0.3f),
           new ColorComponent(rgb, 0.7f),
           new ColorComponent(new Color3b((byte)255, (byte)255, (byte)255), 0.2f),
           new ColorComponent(new Color3b()),
	   brilliance, phong, phongSize, 1.0f); // 100% opaque
    }
  }

  /**
   * Texture support
   */
  public static class Texture
  {
    String name;
    javax.media.j3d.Texture texture;
    
    public Texture(String name, URL imageUrl)
    {
        this.name = name;
	// TextureLoader needs an AWT component as an image observer, and a throwaway Panel serves for
	// that.
	TextureLoader texLoader = new TextureLoader(imageUrl, new Panel());
	texture = texLoader.getTexture();
	Anim8orLoader.debug("texture", name, "(" + texture + ")");
    }

    public javax.media.j3d.Texture getObject()
    {
      return texture;
    }

    public String getName()
    {
        return name;
    }

  }


  // Anim8orMaterial
  String name;
  Surface surface;
  Surface backSurface;

  public Anim8orMaterial(String name)
  {
    // The default material is light grey with a 0.3 ambient and 0.7 diffuse split, with no back
    // surface.
    this(name,
         new Surface(
		new ColorComponent(new Color3b((byte)224,(byte)224,(byte)224), 0.3f),
		new ColorComponent(new Color3b((byte)224,(byte)224,(byte)224), 0.7f),
		new ColorComponent(new Color3b((byte)255,(byte)255,(byte)255), 0.2f),
		new ColorComponent(new Color3b(), 0.0f),
		-1.0f, // brilliance
		0.0, // Java3D has no support for phong
		32,  // Java3D has no support for phong
	        1.0f), null);
    Anim8orLoader.debug("default Material", name, "");
  }

  public Anim8orMaterial (String name, Surface surface, Surface backSurface)
  {
    this.name = name;
    this.surface = surface;
    this.backSurface = backSurface;
    Anim8orLoader.debug("material", name, "");
  }

  public String getName()
  {
        return name;
    }

  public Surface getSurface()
  {
    return surface;
  }

  public Surface getBackSurface()
  {
    return backSurface;
  }

}
