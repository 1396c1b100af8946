/*
 * Turns Anim8or mesh faces into Java 3D shapes. Each MaterialPart passes shared point and texture
 * arrays plus its faces through createShape, which fills a GeometryInfo, generates normals and may
 * stripify it. A second, reversed shape is built when the material has a back surface. The mesh's
 * addChild attaches whichever shapes exist.
 */
package com.obderen.anim8or;

import com.sun.j3d.utils.geometry.GeometryInfo;
import com.sun.j3d.utils.geometry.NormalGenerator;
import com.sun.j3d.utils.geometry.Stripifier;

import javax.media.j3d.Geometry;
import javax.media.j3d.Shape3D;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.TexCoord2f;
import javax.vecmath.Vector3f;

public class Anim8orMesh extends Anim8orGroup {

  /**
   * Holds the front shape and, only when the material has a back surface, a back shape built from
   * the same geometry; otherwise backShape stays null.
   */
  public static class MaterialPart {
    Shape3D shape;
    Shape3D backShape;

    public MaterialPart(Point3f[] points,
        TexCoord2f[] texCoords,
        Face[] faces,
        Anim8orMaterial material) {
      shape = createShape(points, texCoords, faces, material.getSurface(), false);
      if (material.getBackSurface()!=null)
        backShape = createShape(points, texCoords, faces, material.getBackSurface(), true);
    }

    public Shape3D createShape(Point3f[] points,
        TexCoord2f[] texCoords,
        Face[] faces,
        Anim8orMaterial.Surface surface,
        boolean back) {
      // With noTriangulate set, each face is passed as a triangle fan instead of a polygon that
      // GeometryInfo triangulates.
      GeometryInfo gi = new GeometryInfo(Anim8orLoader.noTriangulate ?
          GeometryInfo.TRIANGLE_FAN_ARRAY : GeometryInfo.POLYGON_ARRAY);

      gi.setCoordinates(points);

      //    Assign Edge Indexes
      int totalIndices = 0;
      // Each strip count is one face's vertex count, so a quad then a triangle give {4, 3} and 7
      // indices in total.
      int[] stripCounts = new int[faces.length];
      for (int i = 0; i < faces.length; i++) {
        totalIndices += faces[i].edgeIndices.length;
        stripCounts[i] = faces[i].edgeIndices.length;
      }
      gi.setStripCounts(stripCounts);
      int k = 0;
      int[] coordinateIndices = new int[totalIndices];
      for (int i = 0; i < faces.length; i++) {
        for (int j=0; j<faces[i].edgeIndices.length; j++) {
          // Vertices are copied in reverse within each face, which flips the winding: edgeIndices
          // {0,1,2,3} become 3,2,1,0.
          coordinateIndices[k] = faces[i].edgeIndices[faces[i].edgeIndices.length-1-j];
          k++;
        }
      }
      gi.setCoordinateIndices(coordinateIndices);

      //    Assign Texture Indexes
      int[] textureCoordinateIndices = new int[totalIndices];
      // The texture array is sized by the edge total, so each face must list as many texIndices as
      // edgeIndices; with no texture coordinates the shape gets none.
      if (texCoords.length != 0) {
        int l = 0;
        for (int i = 0; i < faces.length; i++) {
          for (int j=0; j<faces[i].texIndices.length; j++) {
            textureCoordinateIndices[l] = faces[i].texIndices[faces[i].texIndices.length-1-j];
            l++;
          }
        }
        gi.setTextureCoordinateParams(1, 2);
        gi.setTextureCoordinates(0, texCoords);
        gi.setTextureCoordinateIndices(0, textureCoordinateIndices);
      }

      // Reverses the normals, thus duplicating the shape for back surfaces 
      if (back) gi.reverse();

      // Normals are generated after any reversal, so back shapes get inward normals; the crease
      // angle is in degrees, so 30 becomes about 0.524 radians.
      NormalGenerator ng = new NormalGenerator(Anim8orLoader.creaseAngle * Math.PI / 180.0);
      ng.generateNormals(gi);

      if (!Anim8orLoader.noStripify) {
        Stripifier st = new Stripifier();
        st.stripify(gi);
      }

      Geometry g = gi.getGeometryArray();
      Shape3D shape = new Shape3D();
      shape.setAppearanceOverrideEnable(false);
      shape.setAppearance(surface);
      shape.addGeometry(g);
      return shape;
    }
  }

  public static class Face {
    public int[] edgeIndices;
    public int[] texIndices;
    public boolean showBack;
  }

  public Anim8orMesh(String name,
      Vector3f baseOrigin,
      Quat4f baseOrientation,
      Quat4f pivot) {
    super(name, baseOrigin, baseOrientation);
    Anim8orLoader.debug("mesh", name, "");
  }

  /**
   * Only the non-null shapes of the part become children.
   */
  public void addChild(MaterialPart part) {
    if (part.shape != null)
      super.addChild(part.shape) ;
    if (part.backShape != null)
      super.addChild(part.backShape) ;
  }

}
