/*
 * Loads named curves from CSV files into InterpolatedPointsFunction objects held in one cache
 * keyed by name, and reparses a watched file whenever the watch service reports a change.
 * loadInterpolators parses a file and may register it for watching. The new methods and
 * getInterpolator read or seed that cache, and done stops watching and clears it.
 */
package com.alnoro.xjet.math;

import com.alnoro.xjet.math.func.InterpolatedPointsFunction;
import com.alnoro.xjet.util.WatchFileService;
import com.alnoro.xjet.util.WatchFileServiceListener;
import com.alnoro.xjet.util.XJetLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.vecmath.Vector3f;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;

/**
 * load csv files from "plugin/custom avionics" folder as curves, expected csv
 * format is key,[list of independent var],/ value,[list of dependent var], /
 * otherkey,....
 */
public class InterpolatorManager {

	/**
	 * key to actual interpolator
	 */
	private Map<String, InterpolatedPointsFunction> interpolatorCache = new HashMap<>();
	private static final Logger log = XJetLogger.getLogger();

	/**
	 * Directory for relative file names: the plugin directory plus Custom Avionics.
	 */
	private File iDir;
	private WatchFileService wfs;
	private File pluginDir;

	// default interpolator
	public static final FloatLinearInterpolator FLOAT_INTERPOLATOR = new FloatLinearInterpolator();
	/**
	 * None of these interpolators has fields, so each single shared instance can serve every
	 * caller.
	 */
	public static final DoubleLinearInterpolator DOUBLE_INTERPOLATOR = new DoubleLinearInterpolator();
	public static final VectorInterpolator VECTOR_INTERPOLATOR = new VectorInterpolator();
	public static final Vector4Interpolator VECTOR4_INTERPOLATOR = new Vector4Interpolator();
	public static final VectorCosineInterpolator VECTOR_COSINE_INTERPOLATOR = new VectorCosineInterpolator();
	public static final RotationVectorInterpolator ROTATION_INTERPOLATOR = new RotationVectorInterpolator();
	public static final RotationVectorCosineInterpolator ROTATION_COSINE_INTERPOLATOR = new RotationVectorCosineInterpolator();

	public InterpolatorManager(File pluginDir) {
		this.pluginDir = pluginDir;
		// create watch service
		try {
			iDir = this.pluginDir;
			iDir = new File(iDir, "Custom Avionics");
			wfs = new WatchFileService();
			// The listener reparses the changed file and logs an IOException instead of rethrowing
			// it.
			wfs.setListener(new WatchFileServiceListener() {

				@Override
				public void fileChanged(String path) {
					try {
						parseCSV(path);
					} catch (IOException ex) {
						log.log(Level.ERROR, "Could not parse file.", ex);
					}

				}
			});
		} catch (IOException ex) {
			// iDir is already set at this point, so loading still works, but wfs stays null and
			// nothing is watched.
			log.log(Level.ERROR, "Could not create fs watch service.", ex);
		}
	}

	public void loadInterpolators(String file, boolean watch) throws IOException {
		File parseFile = new File(file);
		// Relative names resolve under iDir; absolute paths are used as given.
		if (!parseFile.isAbsolute()) {
			parseFile = new File(iDir, file);
		}
		parseCSV(parseFile.toString());
		if (watch && wfs != null) {
			wfs.watchFile(parseFile.toString());
		}

	}

	public InterpolatedPointsFunction<Double> newDoubleInterpolator(String key) {
		// An existing entry under the key wins, whatever interpolator it was built with, so a
		// later parse of the same key fills this function's points.
		if (interpolatorCache.containsKey(key)) {
			return interpolatorCache.get(key);
		}
		InterpolatedPointsFunction<Double> f = new InterpolatedPointsFunction<>(DOUBLE_INTERPOLATOR);
		interpolatorCache.put(key, f);
		return f;
	}

	public InterpolatedPointsFunction<Vector3f> newVectorInterpolator(String key) {
		if (interpolatorCache.containsKey(key)) {
			return interpolatorCache.get(key);
		}
		InterpolatedPointsFunction<Vector3f> f = new InterpolatedPointsFunction<>(VECTOR_INTERPOLATOR);
		interpolatorCache.put(key, f);
		return f;
	}

	public InterpolatedPointsFunction<Vector3f> newRotationVectorInterpolator(String key) {
		if (interpolatorCache.containsKey(key)) {
			return interpolatorCache.get(key);
		}
		InterpolatedPointsFunction<Vector3f> f = new InterpolatedPointsFunction<>(ROTATION_INTERPOLATOR);
		interpolatorCache.put(key, f);
		return f;
	}

	public InterpolatedPointsFunction getInterpolator(String key) {
		return interpolatorCache.get(key);
	}

	/**
	 * Synchronized because both the watch listener and loadInterpolators call it.
	 */
	private synchronized void parseCSV(String path) throws IOException {
		try (BufferedReader br = new BufferedReader(new FileReader(path))) {
			String line = br.readLine();
			while (line != null) {
				// For example, the line flap,0,10,20,/ followed by value,0.0,1.5,3.0,/ yields the
				// points 0 to 0.0, 10 to 1.5 and 20 to 3.0 under the key flap.
				String[] keys = line.split(",");
				stripQuotes(keys);
				// A blank line splits into one empty field and is skipped without reading a value
				// line.
				if (keys.length > 0 && !keys[0].isEmpty()) {
					final String key = keys[0];
					line = br.readLine();
					String[] values = line.split(",");
					stripQuotes(values);
					TreeMap<Float, Double> points = new TreeMap<Float, Double>();
					// first is just the key
					for (int i = 1; i < keys.length && !keys[i].equals("/"); i++) {
						// The TreeMap sorts the points by x, and a duplicate x keeps the last y.
						points.put(Float.valueOf(keys[i]), Double.valueOf(values[i]));
					}
					if (interpolatorCache.containsKey(key)) {
						// Updating the existing function keeps references already handed out in
						// step with the file.
						interpolatorCache.get(key).setPoints(points);
					} else {
						interpolatorCache.put(key, new InterpolatedPointsFunction<Double>(points, DOUBLE_INTERPOLATOR));
					}
				}
				line = br.readLine();
			}
		}

	}

	private void
			stripQuotes(String[] array) {
		for (int i = 0; i < array.length; i++) {
			if (array[i].startsWith("\"")) {
				array[i] = array[i].substring(1, array[i].length() - 1);
			}
		}
	}

	/**
	 * unregister from service
	 */
	public void done() {
		if (wfs != null) {
			wfs.stop();
		}
		// Functions already handed out keep their last points but are no longer refreshed.
		this.interpolatorCache.clear();
	}

}
