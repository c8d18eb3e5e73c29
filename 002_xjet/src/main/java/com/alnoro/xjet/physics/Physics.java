/*
 * Keeps a JBullet collision world in which aircraft triangle meshes are kinematic bodies and a
 * walking actor is probed by two ghost objects: a capsule for the body and a column of spheres for
 * the feet. Every aircraft body is built on one shared motion state, which each flight-loop call
 * to update moves to the aircraft-to-world matrix times the mesh offset from
 * setAircraftMeshTransform. checkActorColliding places both ghosts, clears the result fields and
 * steps the world once. The internal tick callback scans the contact manifolds and fills those
 * fields, and checkActorColliding then copies them into the caller's arguments. A mesh must go
 * through addAircraftCollisionShape before it is enabled, disabled, removed or has its state set.
 */
package com.alnoro.xjet.physics;

import com.alnoro.xjet.mesh.Mesh3D;
import com.alnoro.xjet.processing.FlightLoopListener;
import com.alnoro.xjet.processing.FlightLoopSupport;
import com.alnoro.xjet.util.XJetLogger;
import com.alnoro.xjet.util.XPlaneCoordsUtil;
import com.bulletphysics.BulletGlobals;
import com.bulletphysics.collision.broadphase.DbvtBroadphase;
import com.bulletphysics.collision.broadphase.Dispatcher;
import com.bulletphysics.collision.dispatch.CollisionDispatcher;
import com.bulletphysics.collision.dispatch.CollisionFlags;
import com.bulletphysics.collision.dispatch.CollisionObject;
import com.bulletphysics.collision.dispatch.DefaultCollisionConfiguration;
import com.bulletphysics.collision.dispatch.GhostObject;
import com.bulletphysics.collision.dispatch.GhostPairCallback;
import com.bulletphysics.collision.narrowphase.ManifoldPoint;
import com.bulletphysics.collision.narrowphase.PersistentManifold;
import com.bulletphysics.collision.shapes.BvhTriangleMeshShape;
import com.bulletphysics.collision.shapes.CapsuleShape;
import com.bulletphysics.collision.shapes.CompoundShape;
import com.bulletphysics.collision.shapes.IndexedMesh;
import com.bulletphysics.collision.shapes.SphereShape;
import com.bulletphysics.collision.shapes.TriangleIndexVertexArray;
import com.bulletphysics.dynamics.DiscreteDynamicsWorld;
import com.bulletphysics.dynamics.DynamicsWorld;
import com.bulletphysics.dynamics.InternalTickCallback;
import com.bulletphysics.dynamics.RigidBody;
import com.bulletphysics.dynamics.RigidBodyConstructionInfo;
import com.bulletphysics.dynamics.constraintsolver.SequentialImpulseConstraintSolver;
import com.bulletphysics.linearmath.DefaultMotionState;
import com.bulletphysics.linearmath.Transform;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4f;
import javax.vecmath.Vector3f;

import org.apache.logging.log4j.Logger;

/**
 * Receives flight-loop callbacks through update, so the aircraft bodies follow the aircraft
 * between collision checks.
 */
public class Physics implements FlightLoopListener {

    private static final Logger LOG = XJetLogger.getLogger();

    private DynamicsWorld world;
    /**
     * Holds every registered mesh body, whether or not it is currently in the world. The tick
     * callback tests membership with containsValue, a linear scan for each manifold.
     */
    private Map<Mesh3D, RigidBody> aircraftObjects = new HashMap<Mesh3D, RigidBody>();
    /**
     * Subset of aircraftObjects whose contacts count as ground for the feet probe.
     */
    private Map<Mesh3D, RigidBody> aircraftWalkableObjects = new HashMap<Mesh3D, RigidBody>();
    /**
     * True while the mesh's body is in the world; enableCollisionShape compares against it so it
     * never adds or removes a body twice.
     */
    private Map<Mesh3D, Boolean> meshCollistionState = new HashMap<Mesh3D, Boolean>();

    private final GhostObject actorBody;
    private final GhostObject actorFeet;

    /**
     * Passed to every aircraft body, so one setWorldTransform call moves all meshes together.
     */
    private DefaultMotionState aircraftMotionState = new DefaultMotionState();
    private final Quat4f aircraftRotation = new Quat4f();
    private final Point3f aircraftPosition = new Point3f();
    /**
     * Offset of the meshes relative to the aircraft; it stays identity until
     * setAircraftMeshTransform is called.
     */
    private final Matrix4f aircraftMeshTransform = new Matrix4f();
    private Matrix4f aircraftMatrix = new Matrix4f();

    private final Vector3f actorPosition = new Vector3f();
    private Matrix4f actorBodyMatrix = new Matrix4f();
    private Matrix4f actorFeetMatrix = new Matrix4f();

    private XPlaneCoordsUtil coordsUtil;
    /**
     * Written only by the tick callback and reset by checkActorColliding before each step.
     */
    private ArrayList<Vector3f> actorBodyCollisionNormals = new ArrayList<Vector3f>();
    private Point3f feetCollisionPoint  = new Point3f();
    private boolean actorBodyColliding = false;
    private boolean actorFeetColliding = false;


    public Physics() {
        coordsUtil = XPlaneCoordsUtil.getInstance();
        aircraftMeshTransform.setIdentity();

        DbvtBroadphase broadphase = new DbvtBroadphase();
        DefaultCollisionConfiguration configuration = new DefaultCollisionConfiguration();
        CollisionDispatcher dispatcher = new CollisionDispatcher(configuration);
        SequentialImpulseConstraintSolver solver = new SequentialImpulseConstraintSolver();
        world = new DiscreteDynamicsWorld(dispatcher, broadphase, solver, configuration);

        // Body probe: a capsule with radius 0.2 and height 0.6.
        CapsuleShape capsuleShape = new CapsuleShape(0.2f, 0.6f);

        // Feet: a short vertical stack of small spheres
        CompoundShape compoundShape = new CompoundShape();
        // Adds 20 spheres of radius 0.2 whose centres sit at y = 0, 0.01, … 0.19, so the stack
        // spans local y from -0.2 to 0.39.
        for (float fl = 0.0f; fl < 20f; fl++) {
            SphereShape sphereShape = new SphereShape(0.2f);
            Matrix4f tr = new Matrix4f();
            tr.set(new Vector3f(0f, fl / 100f, 0f));
            compoundShape.addChildShape(new Transform(tr), sphereShape);
        }
        // The compound bounds must be recomputed after the children are added, or the broadphase
        // would use stale bounds.
        compoundShape.recalculateLocalAabb();

        actorBody = new GhostObject();
        // The ghost is kept always active and kinematic, so the solver never moves it and only
        // checkActorColliding positions it.
        actorBody.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
        actorBody.setCollisionFlags(CollisionFlags.KINEMATIC_OBJECT);
        actorBody.setCollisionShape(capsuleShape);
        world.addCollisionObject(actorBody);

        actorFeet = new GhostObject();
        actorFeet.setActivationState(CollisionObject.DISABLE_DEACTIVATION);
        actorFeet.setCollisionFlags(CollisionFlags.KINEMATIC_OBJECT);
        actorFeet.setCollisionShape(compoundShape);
        world.addCollisionObject(actorFeet);

        // Runs on each internal step and turns the dispatcher's manifolds into the actor result
        // fields.
        world.setInternalTickCallback(new InternalTickCallback() {
            @Override
            public void internalTick(DynamicsWorld dynamicsWorld, float timeStep) {

                Dispatcher dispatcher = world.getDispatcher();
                int numManifolds = dispatcher.getNumManifolds();

                // Sentinel far below any real contact, so the first feet contact always replaces
                // it.
                feetCollisionPoint.set(0.0f, -10000.f, 0.0f);

                for (int i = 0; i < numManifolds; i++) {
                    PersistentManifold contactManifold = dispatcher.getManifoldByIndexInternal(i);
                    CollisionObject obA = (CollisionObject)contactManifold.getBody0();
                    CollisionObject obB = (CollisionObject)contactManifold.getBody1();

                    boolean actorBody_involved = false;
                    boolean actorFeet_involved = false;
                    boolean aircraftMesh_involved = false;
                    boolean walkableAircraftMesh_involved = false;

                    // A manifold that involves the body goes to the body branch even when the
                    // other object is walkable, so only contacts between the feet and a walkable
                    // mesh set the feet point.
                    if (obA == actorBody || obB == actorBody) actorBody_involved = true;
                    if (obA == actorFeet || obB == actorFeet) actorFeet_involved = true;

                    if (aircraftObjects.containsValue(obA) || aircraftObjects.containsValue(obB))
                        aircraftMesh_involved = true;

                    if (aircraftWalkableObjects.containsValue(obA) || aircraftWalkableObjects.containsValue(obB))
                        walkableAircraftMesh_involved = true;

                    int numContacts = contactManifold.getNumContacts();
                    for (int j = 0; j < numContacts; j++) {
                        ManifoldPoint pt = contactManifold.getContactPoint(j);
                        // Only penetrating points (negative distance) count; contacts that are
                        // near but separated are ignored.
                        if (pt.getDistance() < 0.f) {
                            if (actorBody_involved) {
                                actorBodyCollisionNormals.add(pt.normalWorldOnB);
                                actorBodyColliding = true;
                            } else if (walkableAircraftMesh_involved) {
                                actorFeetColliding = true;
                                // Keep the highest contact point on the walkable mesh
                                if (obA == actorFeet) {
                                    // When the feet are body A, the mesh is B, so B's world point
                                    // is the ground. For example, contacts at y 0.9 and 1.1 leave
                                    // feetCollisionPoint.y at 1.1.
                                    if (pt.positionWorldOnB.y > feetCollisionPoint.y)
                                        feetCollisionPoint.set(pt.positionWorldOnB);
                                } else if (obB == actorFeet) {
                                    if (pt.positionWorldOnA.y > feetCollisionPoint.y)
                                        feetCollisionPoint.set(pt.positionWorldOnA);
                                } else {
                                    LOG.error("Unknown collision.");
                                }
                            }
                        }
                    }
                }
            }
        }, null);

        // GhostPairCallback lets the ghost objects keep track of their overlapping pairs in the
        // pair cache.
        world.getPairCache().setInternalGhostPairCallback(new GhostPairCallback());

        FlightLoopSupport.getInstance().registerListener(this, 30);
    }

    /**
     * Unregisters first, so update no longer touches the world once it is destroyed.
     * cleanCurrentThread then clears JBullet's per-thread state.
     */
    public void done() {
        FlightLoopSupport.getInstance().unregisterListener(this);
        this.world.destroy();
        BulletGlobals.cleanCurrentThread();
    }

    /**
     * Scratch point reused by checkActorColliding.
     */
    private Point3f pos = new Point3f();

    /**
     * Returns true if either probe penetrates. Example: with carPosition.y 1.5 and envYElev 0.8,
     * the capsule centre goes to 1.3 and the sphere stack to 0.7, covering y 0.5 to 1.09. The
     * normals list is cleared and refilled, and the feet point is written on every call.
     */
    public boolean checkActorColliding(Point3f carPosition, float envYElev, ArrayList<Vector3f> normals, Point3f
            feetCollisionPointWorldCoords) {
        Transform transformTmp;

        pos.set(carPosition);
        pos.y -= 0.2f;
        actorPosition.set(pos);
        actorBodyMatrix.setIdentity();
        actorBodyMatrix.set(actorPosition);
        transformTmp = new Transform(actorBodyMatrix);
        actorBody.setWorldTransform(transformTmp);

        pos.set(carPosition);
        pos.y -= envYElev;
        actorPosition.set(pos);
        actorFeetMatrix.setIdentity();
        actorFeetMatrix.set(actorPosition);
        transformTmp = new Transform(actorFeetMatrix);
        actorFeet.setWorldTransform(transformTmp);

        // The callback only ever sets these flags to true and appends normals, so they must be
        // reset before each step.
        actorBodyColliding = false;
        actorFeetColliding = false;
        actorBodyCollisionNormals.clear();
        normals.clear();

        // A zero substep limit makes Bullet take one step of exactly 0.01, so contacts reflect the
        // ghost positions just set.
        world.stepSimulation(0.01f, 0);

        if (actorBodyColliding) {
            normals.addAll(actorBodyCollisionNormals);
        }

        if (actorFeetColliding) {
            feetCollisionPointWorldCoords.set(feetCollisionPoint);
        } else {
            // With no feet contact the point is the origin, even when the method returns true
            // because only the body collides.
            feetCollisionPointWorldCoords.set(0.f,0.f,0.f);
        }

        return actorBodyColliding || actorFeetColliding;
    }

    /**
     * The result is translation times rotation, so mesh points are rotated about the mesh origin
     * and then offset. Angles arrive in degrees and are converted to radians.
     */
    public void setAircraftMeshTransform(Vector3f cummulativeOffsetOriginPt, Vector3f offsetAngle) {
        aircraftMeshTransform.setIdentity();
        aircraftMeshTransform.setTranslation(cummulativeOffsetOriginPt);

        Matrix4f matrix4f = new Matrix4f();
        XPlaneCoordsUtil.getRotationTransformMatrix(matrix4f,
                (float) Math.toRadians(offsetAngle.x),
                (float) Math.toRadians(offsetAngle.y),
                (float) Math.toRadians(offsetAngle.z)
        );
        aircraftMeshTransform.mul(matrix4f);
    }


    /**
     * Works whether or not the body is currently in the world, and drops the mesh's collision
     * state so enableCollisionShape can no longer find it.
     */
    public void removeAircraftCollisionShape(Mesh3D aircraftMesh3D) {
        RigidBody body = aircraftObjects.get(aircraftMesh3D);
        world.removeRigidBody(body);
        aircraftObjects.remove(aircraftMesh3D);
        meshCollistionState.remove(aircraftMesh3D);
    }

    public void setAircraftCollisionShapeState(Mesh3D aircraftMesh3D, boolean b) {
        // True keeps the body permanently active and false lets it deactivate; this does not add
        // it to the world or remove it.
        aircraftObjects.get(aircraftMesh3D).setActivationState(b ?  RigidBody.DISABLE_DEACTIVATION : RigidBody.WANTS_DEACTIVATION);
    }

    /**
     * Each Object3D becomes one IndexedMesh packed into direct native-order buffers. The stride is
     * 12 bytes (three 4-byte floats or ints), so 100 faces take 1200 bytes of indices. A face
     * without exactly three vertices throws a RuntimeException, leaving nothing added to the world
     * or the maps.
     */
    public void addAircraftCollisionShape(Mesh3D aircraftMesh3D, boolean walkableObject) {
        TriangleIndexVertexArray vertexArray = new TriangleIndexVertexArray();

        for (Mesh3D.Object3D object3D : aircraftMesh3D.getObjects().values()) {
            IndexedMesh indexedMesh = new IndexedMesh();
            indexedMesh.numTriangles = object3D.getFaceCount();
            indexedMesh.triangleIndexBase = ByteBuffer.allocateDirect(object3D.getFaceCount() * 3 * 4).order(ByteOrder.nativeOrder());
            indexedMesh.numVertices = object3D.getVertexCount();
            indexedMesh.vertexBase = ByteBuffer.allocateDirect(object3D.getVertexCount() * 3 * 4).order(ByteOrder.nativeOrder());
            indexedMesh.vertexStride = 3 * 4;
            indexedMesh.triangleIndexStride = 3 * 4;

            FloatBuffer vertexBuffer = indexedMesh.vertexBase.asFloatBuffer();
            for (int i = 0; i < object3D.getVertexCount(); i++) {
                Vector3f vertex = object3D.getVertex(i);
                vertexBuffer.put(vertex.x);
                vertexBuffer.put(vertex.y);
                vertexBuffer.put(vertex.z);
            }

            IntBuffer triangleBuffer = indexedMesh.triangleIndexBase.asIntBuffer();
            for (int i = 0; i < object3D.getFaceCount(); i++) {
                Mesh3D.Face face = object3D.getFaceIndices(i);
                if (face.vertices.length != 3)
                    throw new RuntimeException("Invalid mesh format, please triangulate mesh firt.");
                triangleBuffer.put(face.vertices);
            }

            vertexArray.addIndexedMesh(indexedMesh);
        }

        // Builds a BVH over all sub-meshes; the true flag asks for quantized AABB compression.
        BvhTriangleMeshShape shape = new BvhTriangleMeshShape(vertexArray, true);
        // Mass 0 with zero inertia, together with the kinematic flag below, means the solver never
        // moves the body and its pose comes from the shared motion state.
        RigidBodyConstructionInfo bodyInfo = new RigidBodyConstructionInfo(
                0, aircraftMotionState, shape, new Vector3f(0.0f, 0.0f, 0.0f));
        bodyInfo.restitution = 0.25f;

        RigidBody body = new RigidBody(bodyInfo);
        body.setActivationState(RigidBody.DISABLE_DEACTIVATION);
        body.setCollisionFlags(CollisionFlags.KINEMATIC_OBJECT);
        LOG.debug("Adding collision body: " + body);
        world.addRigidBody(body);

        aircraftObjects.put(aircraftMesh3D, body);
        if (walkableObject)
            aircraftWalkableObjects.put(aircraftMesh3D, body);
        meshCollistionState.put(aircraftMesh3D, true);
    }

    public void enableCollisionShape(Mesh3D aircraftMesh3D, boolean enableCollision) {
        // A mesh that was never added, or has been removed, yields null here, and unboxing it
        // throws NullPointerException.
        if (enableCollision == meshCollistionState.get(aircraftMesh3D)) return;

        RigidBody body = aircraftObjects.get(aircraftMesh3D);
        if (enableCollision) {
            // The same body object is re-added, so it takes up the current shared aircraft pose
            // again.
            world.addRigidBody(body);
            LOG.debug("Enabling collision body: " + body + " for mesh: " + aircraftMesh3D.toString());
        } else {
            world.removeRigidBody(body);
            LOG.debug("Disabling collision body: " + body + " for mesh: " + aircraftMesh3D.toString());
        }
        meshCollistionState.put(aircraftMesh3D, enableCollision);
    }

    @Override
    public boolean update(float elapsedSinceLast, float elapsedTotal, int flightLoopCounter) {
        // World pose = aircraft-to-world × mesh offset, so the offset is applied in aircraft
        // coordinates.
        aircraftMatrix.set(coordsUtil.getAircraftToWorldMatrix());
        aircraftMatrix.mul(aircraftMeshTransform);

        aircraftMotionState.setWorldTransform(new Transform(aircraftMatrix));

        return true;
    }
}
