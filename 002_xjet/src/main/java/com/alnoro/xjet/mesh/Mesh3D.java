package com.alnoro.xjet.mesh;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;
import javax.vecmath.Vector4f;

import org.lwjgl.opengl.GL11;

/**
 * Element for a renderable three dimensional mesh. Mesh is generally defined by
 * an (array of) object in a file, for example wavefront OBJ.
 * 
 */
public class Mesh3D extends Element3D {

	public static class Object3D {
		private ArrayList<Vector3f> vertexList = new ArrayList<Vector3f>();
		private ArrayList<Vector3f> normalList = new ArrayList<Vector3f>();
		private ArrayList<Vector2f> texcList = new ArrayList<Vector2f>();
		private ArrayList<Face> faceList = new ArrayList<Face>();
		
		public int getFaceCount() {
			return faceList.size();
		}
		
		public int getVertexCount() {
			return vertexList.size();
		}
		
		public Vector3f getVertex(int i) {
			return vertexList.get(i);
		}
		
		public int getNormalCount() {
			return normalList.size();
		}
		
		public Vector3f getNormal(int i) {
			return normalList.get(i);
		}
		
		public Face getFaceIndices(int i) {
			return faceList.get(i);
		}
	}

	public static class Face {
		public int[] vertices;
		public int[] normals;
		public int[] texCoords;

		Face(int[] v, int[] vt, int[] vn) {
			this.vertices = v;
			this.normals = vn;
			this.texCoords = vt;
		}
	}

	/**
	 * try-with-resources closes the file even when parsing fails.
	 */
	public static Mesh3D load(String modelFile) throws IOException {
		try (BufferedReader r = new BufferedReader(new FileReader(modelFile))) {
			return load(r);
		}
	}

	/**
	 * Reads only 'o', 'v', 'vt', 'vn' and 'f' lines; other lines are skipped. An 'o' line must come
	 * before any vertex or face, and an empty line makes charAt(0) throw.
	 */
	public static Mesh3D load(BufferedReader r) throws IOException {
		Mesh3D mesh = new Mesh3D();
		Object3D currentObj = null;
		// OBJ indices are 1-based and count across all objects in the file.
		int baseVertexOffset = 1;
		int baseNormalOffset = 1;
		int baseTexCoordOffset = 1;

		for (String line = r.readLine(); line != null; line = r.readLine()) {
			switch (line.charAt(0)) {
			case 'f':
				// Corners must be separated by single spaces.
				String[] f = line.substring(2).split(" ");

				int[] vertices = new int[f.length];
				int[] normals = new int[f.length];
				int[] texCoords = new int[f.length];
				boolean isTextured = false;

				for (int i = 0; i < f.length; i++) {
					String[] f1 = f[i].split("/");

					// can use faster indexOf here instead ?
					vertices[i] = Integer.valueOf(f1[0]).intValue()
							- baseVertexOffset;
					// Every corner needs a normal field, as in v/vt/vn or v//vn.
					normals[i] = Integer.valueOf(f1[2]).intValue()
							- baseNormalOffset;
					// An empty middle field, as in v//vn, leaves this corner untextured.
					if (f1[1].length() > 0) {
						texCoords[i] = Integer.valueOf(f1[1]).intValue()
							- baseTexCoordOffset;
						isTextured = true;
					}
				}

				Face face;
				// A face counts as textured if any of its corners has a texture index; the other
				// corners keep index 0.
				if (isTextured) {
					face = new Face(vertices, texCoords, normals);
				} else {
					face = new Face(vertices, null, normals);
				}

				currentObj.faceList.add(face);

				break;
			case 'v':
				if (line.charAt(1) == ' ') { // new vertex
					String[] v = line.substring(2).split(" ");
					currentObj.vertexList.add(new Vector3f(Float.valueOf(v[0])
							.floatValue(), Float.valueOf(v[1]).floatValue(),
							Float.valueOf(v[2]).floatValue()));
				} else if (line.charAt(1) == 'n') {
					String[] v = line.substring(3).split(" ");
					currentObj.normalList.add(new Vector3f(Float.valueOf(v[0])
							.floatValue(), Float.valueOf(v[1]).floatValue(),
							Float.valueOf(v[2]).floatValue()));
				} else if (line.charAt(1) == 't') {
					String[] v = line.substring(3).split(" ");
					currentObj.texcList.add(new Vector2f(Float.valueOf(v[0]), Float.valueOf(v[1])));
				}
				break;
			case 'o':
				// OBJ indices are global, so offset them by the counts of the previous objects
				String thisName = line.substring(2);

				if (currentObj != null) {
					// E.g. if the first object has 8 vertices, index 9 in the next object becomes
					// local index 0.
					baseVertexOffset += currentObj.getVertexCount();
					baseNormalOffset += currentObj.getNormalCount();
					baseTexCoordOffset += currentObj.texcList.size();
				}

				currentObj = new Object3D();
				// A repeated object name replaces the earlier object.
				mesh.objects.put(thisName, currentObj);
				break;
			}
		}

		// Loaded meshes are drawn white at half alpha.
		mesh.color = new Vector4f(1, 1, 1, 0.5f);

		return mesh;
	}

	private Map<String, Object3D> objects = new HashMap<String, Object3D>();

	/**
	 * Draws the faces of all objects, grouping consecutive triangles or quads
	 * into one glBegin/glEnd block; each larger face gets a block of its own.
	 */
	@Override
	public void drawElement() {
		// Resetting the mode makes the first face open a new glBegin block.
		drawMode = -1;

		for (Object3D obj : objects.values()) {
			for (Face f : obj.faceList) {
				switch (f.vertices.length) {
				case 3:
					setDrawMode(GL11.GL_TRIANGLES);

					putVertex(obj, f, 0);
					putVertex(obj, f, 1);
					putVertex(obj, f, 2);
					break;
				case 4:
					setDrawMode(GL11.GL_QUADS);

					putVertex(obj, f, 0);
					putVertex(obj, f, 1);
					putVertex(obj, f, 2);
					putVertex(obj, f, 3);
					break;
				default:
					setDrawMode(GL11.GL_POLYGON);
					
					for (int v = 0; v < f.vertices.length; v++) {
						putVertex(obj, f, v);
					}
				}
			}

			// Each object closes its own block. HashMap iteration gives objects no fixed draw
			// order.
			if (drawMode != -1) {
				GL11.glEnd();
				drawMode = -1;
			}
		}
	}

	private int drawMode = -1;

	private void setDrawMode(int drawMode) {
		// Consecutive faces of the same mode share one glBegin/glEnd block, except polygons, whose
		// block draws a single face.
		if (drawMode == this.drawMode && drawMode != GL11.GL_POLYGON) {
			return;
		}
		
		if (this.drawMode != -1) {
			GL11.glEnd();
		}
		
		GL11.glBegin(drawMode);
		this.drawMode = drawMode;
	}
	
	private void putVertex(Object3D obj, Face f, int vIdx) {
		// Indices are relative to this object after the load-time offsets.
		Vector3f liveN = obj.normalList.get(f.normals[vIdx]);
		Vector3f liveV = obj.vertexList.get(f.vertices[vIdx]);
		Vector2f liveT = null;
		if (f.texCoords != null) {
			liveT = obj.texcList.get(f.texCoords[vIdx]);
		}

		// GL applies the current normal and texture coordinate at glVertex, so they must be set
		// first.
		GL11.glNormal3f(liveN.x, liveN.y, liveN.z);

		if (liveT != null) {
			GL11.glTexCoord2f(liveT.x, liveT.y);
		}
		
		GL11.glVertex3f(liveV.x, liveV.y, liveV.z);
	}

	public Map<String, Object3D> getObjects() {
		return objects;
	}

}
