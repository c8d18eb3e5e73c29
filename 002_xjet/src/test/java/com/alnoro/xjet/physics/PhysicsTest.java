/*
 * Loads a 20 m floor from OBJ text into Mesh3D and adds it to Physics as a walkable aircraft
 * collision shape raised 1 m. It then queries actor collision just above the floor and well above
 * it. Two StandIn.frame calls run the flight loops between setting up the shape and the query. The
 * last check shows that the aircraft-to-world matrix is the identity when no aircraft position has
 * been set.
 */
package com.alnoro.xjet.physics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alnoro.xjet.StandIn;
import com.alnoro.xjet.mesh.Mesh3D;
import com.alnoro.xjet.util.XPlaneCoordsUtil;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.junit.jupiter.api.Test;

class PhysicsTest {

    /** A textured 20 m square floor at y = 0, as two triangles. */
    private static final String FLOOR = "o floor\n"
            + "v -10 0 -10\nv 10 0 -10\nv 10 0 10\nv -10 0 10\n"
            + "vt 0 0\nvt 1 0\nvt 1 1\nvt 0 1\nvn 0 1 0\n"
            + "f 1/1/1 3/3/1 2/2/1\nf 1/1/1 4/4/1 3/3/1\n";

    @Test
    void loadedMeshIsWalkableCollisionShape() throws Exception {
        Mesh3D mesh = Mesh3D.load(new BufferedReader(new StringReader(FLOOR)));
        Physics physics = new Physics();
        physics.addAircraftCollisionShape(mesh, true);
        // The floor sits 1 m above the aircraft's origin.
        physics.setAircraftMeshTransform(new Vector3f(0, 1, 0), new Vector3f());
        StandIn.frame();
        StandIn.frame();

        Point3f feet = new Point3f();
        ArrayList<Vector3f> normals = new ArrayList<>();
        // Starting at y 2.7 with height 1.7, the actor reaches down to 2.7 - 1.7 = 1.0, the
        // floor's height. It therefore collides, and feet receives a y of about 1.
        assertTrue(physics.checkActorColliding(new Point3f(0, 2.7f, 0), 1.7f, normals, feet));
        assertEquals(1f, feet.y, 0.05f);
        // From y 5 the actor reaches down only to 3.3, clear of the floor at 1.
        assertFalse(physics.checkActorColliding(new Point3f(0, 5, 0), 1.7f, normals, feet));

        Matrix4f identity = new Matrix4f();
        identity.setIdentity();
        assertEquals(identity, XPlaneCoordsUtil.getInstance().getAircraftToWorldMatrix());
        physics.done();
    }
}
