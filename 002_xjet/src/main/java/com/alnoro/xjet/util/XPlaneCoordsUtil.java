package com.alnoro.xjet.util;

import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.processing.JXPLMFlightLoopCallback;
import com.alnoro.xjet.processing.FlightLoopListener;
import com.alnoro.xjet.processing.FlightLoopSupport;

import javax.vecmath.Matrix3f;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Vector3f;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;

/**
 * Keeps world-to-aircraft and aircraft-to-world matrices for the user aircraft, rebuilt every
 * flight loop from the position and attitude datarefs. All conversions use the values from the
 * last update.
 */
public class XPlaneCoordsUtil implements FlightLoopListener {

    private final Matrix4f worldToAircraft = new Matrix4f();
    private final Matrix4f aircraftToWorld = new Matrix4f();
    private final Matrix4f temp = new Matrix4f();

    private final Matrix3f rot = new Matrix3f();

    private final Vector3f vect = new Vector3f();

    private final JXPLMDataRef localX;
    private final JXPLMDataRef localY;
    private final JXPLMDataRef localZ;

    private final JXPLMDataRef theta;
    private final JXPLMDataRef phi;
    private final JXPLMDataRef psi;

    private Vector3f aircraftPos = new Vector3f();

    private Vector3f aircraftHPR = new Vector3f();// in Degrees

    private static XPlaneCoordsUtil instance = null;

    private JXPLMFlightLoopCallback flightLoopCallback;

    /**
     * Initializes a new instance of the
     * <code>XPlaneCoordsUtil</code> class.
     */
    private XPlaneCoordsUtil() throws DataRefNotFoundException {
        localX = JXPLMDataRef.find("sim/flightmodel/position/local_x");
        localY = JXPLMDataRef.find("sim/flightmodel/position/local_y");
        localZ = JXPLMDataRef.find("sim/flightmodel/position/local_z");

        theta = JXPLMDataRef.find("sim/flightmodel/position/theta");
        phi = JXPLMDataRef.find("sim/flightmodel/position/phi");
        psi = JXPLMDataRef.find("sim/flightmodel/position/psi");
        FlightLoopSupport.getInstance().registerListener(this, 10);
    }

    /**
     * Unregisters and drops the singleton, so the next getInstance builds and registers a new one.
     */
    public void done() {
        FlightLoopSupport.getInstance().unregisterListener(this);
        instance = null;
    }

    /**
     * Returns null if any dataref is missing; the error is logged and a later call tries again.
     */
    public static XPlaneCoordsUtil getInstance() {
        if (instance == null) {
            try {
                instance = new XPlaneCoordsUtil();
            } catch (DataRefNotFoundException ex) {
                LogManager.getLogger(XPlaneCoordsUtil.class.getName()).log(Level.ERROR, "Could not init XPlaneCoordsUtil.", ex);
            }
        }
        return instance;
    }

    /**
     * Transform a point from world coordinates to aircraft coordinates.
     *
     * @param input World coordinates
     * @param output Aircraft coordinates
     */
    public void worldToAircraft(Point3f input, Point3f output) {
        worldToAircraft.transform(input, output);
    }

    /**
     * Transform a vector from world coordinates to aircraft coordinates.
     *
     * @param input World coordinates
     * @param output Aircraft coordinates
     */
    public void worldToAircraft(Vector3f input, Vector3f output) {
        worldToAircraft.transform(input, output);
    }

    /**
     * Transform a HPR vector from world coordinates to aircraft coordinates.
     *
     * @param input World coordinates as Heading, Pitch, Roll triple.
     * @param output Aircraft coordinates as Heading, Pitch, Roll triple.
     */
    public void worldToAircraftHPR(Vector3f input, Vector3f output) {
        transformHPR(worldToAircraft, input, output);
    }

    /**
     * Returns the live matrix, which every update overwrites and which the conversions read.
     */
    public Matrix4f getWorldToAircraftMatrix() {
        return worldToAircraft;
    }

    /**
     * Transform a point from aircraft coordinates to world coordinates.
     *
     * @param input Aircraft coordinates
     * @param output World coordinates
     */
    public void aircraftToWorld(Point3f input, Point3f output) {
        aircraftToWorld.transform(input, output);
    }

    /**
     * Transform a vector from aircraft coordinates to world coordinates.
     *
     * @param input Aircraft coordinates
     * @param output World coordinates
     */
    public void aircraftToWorld(Vector3f input, Vector3f output) {
        aircraftToWorld.transform(input, output);
    }

    /**
     * Transform a HPR vector from aircraft coordinates to world coordinates.
     *
     * @param input Aircraft coordinates as Heading, Pitch, Roll triple.
     * @param output World coordinates as Heading, Pitch, Roll triple.
     */
    public void aircraftToWorldHPR(Vector3f input, Vector3f output) {
        transformHPR(aircraftToWorld, input, output);
    }

    public Matrix4f getAircraftToWorldMatrix() {
        return aircraftToWorld;
    }

    public void getAircraftPos(Vector3f aircraftPos) {
        aircraftPos.set(this.aircraftPos);
    }

    public void getAircraftHPR(Vector3f aircraftHPR) {
        aircraftHPR.set(this.aircraftHPR);
    }

    @Override
    public boolean update(float timeSinceLastFlightLoop, float elapsedSinceFirstFlightLoop, int counter) {
        aircraftPos.set((float) localX.getDoubleValue(), (float) localY.getDoubleValue(), (float) localZ.getDoubleValue());
        // Stored in degrees as heading, pitch, roll (psi, theta, phi), the order the HPR methods
        // use.
        aircraftHPR.set(psi.getFloatValue(), theta.getFloatValue(), phi.getFloatValue());

        // Builds world-to-aircraft as R * T. It first moves the aircraft position to the origin,
        // then rotates into the aircraft axes, so the aircraft's own position maps to (0, 0, 0).
        worldToAircraft.setIdentity();
        // Translation
        temp.setIdentity();
        vect.set(-aircraftPos.x, -aircraftPos.y, -aircraftPos.z);
        temp.setTranslation(vect);

        applyTransform(worldToAircraft, temp);

        // Rotation
        getRotationTransformMatrix(temp,
                (float) Math.toRadians(aircraftHPR.x),
                (float) Math.toRadians(aircraftHPR.y),
                (float) Math.toRadians(aircraftHPR.z));
        applyTransform(worldToAircraft, temp);

        // Derived by inversion, so the two matrices always describe the same update.
        aircraftToWorld.invert(worldToAircraft);

        return true;
    }

    /**
     * transformMatrix = transform * transformMatrix: the new transform applies after those already
     * accumulated.
     */
    private void applyTransform(Matrix4f transformMatrix, Matrix4f transform) {
        transformMatrix.mul(transform, transformMatrix);
    }

    private final Vector3f cameraVect = new Vector3f();
    private final Vector3f transCameraVect = new Vector3f();
    private Matrix4f rotMatrix = new Matrix4f();
    private Vector3f axis = new Vector3f();

    /**
     * Converts an attitude by carrying two body directions through the transform. Forward (0, 0,
     * -1) gives heading and pitch; right (1, 0, 0) gives roll. Transforming a Vector3f uses only
     * the rotation part, so translation is ignored.
     */
    private void transformHPR(Matrix4f transform, Vector3f input, Vector3f output) {
        float h = (float) Math.toRadians(input.x);
        float p = (float) Math.toRadians(input.y);
        float r = (float) Math.toRadians(input.z);

        // Heading
        cameraVect.set(0, 0, -1);
        getRotationTransformMatrix(rotMatrix, h, p, r);
        // The inverse rotation takes body directions into the frame of the input attitude. It is
        // reused below for the right vector.
        rotMatrix.invert();
        rotMatrix.transform(cameraVect);

        transform.transform(cameraVect, transCameraVect);

        axis.set(0, 0, -1);
        vect.set(transCameraVect.x, 0, transCameraVect.z);
        // Heading is measured from -Z in the horizontal X-Z plane and is negative for x < 0.
        // Forward (1, 0, 0) gives 90 and (-1, 0, 0) gives -90.
        float angle = axis.angle(vect);
        if (vect.x < 0) {
            angle = -angle;
        }
        output.x = (float) Math.toDegrees(angle);

        // Pitch
        axis.set(transCameraVect.x, 0, transCameraVect.z);
        vect.set(transCameraVect.x, transCameraVect.y, transCameraVect.z);
        // Pitch is the angle between forward and its horizontal projection, negative when forward
        // points down.
        angle = axis.angle(vect);
        if (vect.y < 0) {
            angle = -angle;
        }
        output.y = (float) Math.toDegrees(angle);

        // Roll
        cameraVect.set(1, 0, 0);
        rotMatrix.transform(cameraVect);

        transform.transform(cameraVect, transCameraVect);

        axis.set(transCameraVect.x, 0, transCameraVect.z);
        // Roll is the tilt of the right vector from horizontal, negated when it points up, so
        // right wing down gives positive roll.
        angle = axis.angle(transCameraVect);
        if (transCameraVect.y > 0) {
            angle = -angle;
        }
        output.z = (float) Math.toDegrees(angle);
    }

    /**
     * Scratch matrix shared by every call of the static method.
     */
    private static Matrix4f tm = new Matrix4f();
    private static Quat4d q = new Quat4d();

    /**
     * Calculates a rotation transform given Heading, Pitch and Roll, using the
     * plane's axis system.
     *
     * Heading is rotation about the up axis.
     *
     * Pitch is rotation about the left axis.
     *
     * Roll is rotation about the forward axis.
     */
    public static void getRotationTransformMatrix(Matrix4f rotTransform, float hRadians, float pRadians, float rRadians) {
        // Result is Rz(r) * Rx(-p) * Ry(h): heading is applied first, then the negated pitch, then
        // roll.
        tm.rotY(hRadians);
        rotTransform.set(tm);

        tm.rotX(-pRadians);
        rotTransform.mul(tm, rotTransform);

        tm.rotZ(rRadians);
        rotTransform.mul(tm, rotTransform);
    }

}
