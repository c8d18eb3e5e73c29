/*
 * Imports object libraries and scenery datarefs from plugin resources, then draws managed scenery
 * objects from a simulator draw callback. init must run first, to obtain the plugin and the
 * LibraryManager service. start reads the render-type datarefs, turns xjet-import.json into
 * libraries and scenery-datarefs.json into created datarefs, and creates OpenGL capabilities.
 * setEnabled(true) registers the draw callback, which on its first call runs load, then sets up
 * the matrices through Pseudo3dDrawHelper and lets the SceneryObjectManager draw;
 * setEnabled(false) unregisters it. loadSceneryObject resolves names against the loaded libraries
 * before it falls back to plugin resources.
 */
package com.alnoro.xjet.scenery;

import com.alnoro.jxplm.data.DataRefCreateException;
import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.jxplm.display.DrawCallbackCreateException;
import com.alnoro.jxplm.display.JXPLMDrawCallback;
import com.alnoro.jxplm.scenery.JXPLMObjectRef;
import com.alnoro.jxplm.scenery.ObjectRefNotFoundException;
import com.alnoro.util.SingleServiceLoader;
import com.alnoro.xjet.XJetPlugin;
import com.alnoro.xjet.data.DatarefManager;
import com.alnoro.xjet.data.DatarefProperty;
import com.alnoro.xjet.resource.ResourceLoader;
import com.alnoro.xjet.scenery.objs.ObjectInstance;
import com.alnoro.xjet.subsys.Subsystem;
import com.alnoro.xjet.subsys.SubsystemManager;
import com.alnoro.xjet.util.XJetLogger;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.type.ArrayType;
import com.fasterxml.jackson.databind.type.MapType;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.databind.util.LRUMap;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.lwjgl.opengl.GL;

public class ScenerySubsystem implements Subsystem {
	
	/**
	 * Import til 3d obj libraries.
	 */
	public static final String FILE_IMPORT_LIB = "xjet-import.json";
	
	/**
	 * List of DSFs from X-Plane data/scenery folder to load
	 */
	public static final String FILE_DSF_LIST = "dsf-list.json";
	
	public static final String FILE_INIT_REFS = "scenery-datarefs.json";
	
	/**
	 * Jackson target for one element of scenery-datarefs.json; the no-argument constructor and the
	 * public fields let the mapper fill it in.
	 */
	public static class DatarefEntry {
		
		public DatarefEntry() {
		}
		
		public DatarefEntry(String name, String type, Object value) {
			this.name = name;
			this.type = type;
			this.value = value;
		}
		
		public String name;
		public String type;
		public Object value;
	}
	
	public ScenerySubsystem() {
	}
	
	/**
	 * Keyed by library name from xjet-import.json; loadSceneryObject matches the text before the
	 * first slash against these keys.
	 */
	private Map<String, ObjectLibrary> objectLibraries = new HashMap<String, ObjectLibrary>();
	
	private List<DSFObjects> dsfs = new LinkedList<DSFObjects>();
	
	private static final Logger LOG = XJetLogger.getLogger();
	
	private List<ObjectInstance> objList = new ArrayList<ObjectInstance>();
	
	private JXPLMDataRef planeRenderTypeRef, worldRenderTypeRef;
	
	private LibraryManager libraryManager;
	private int inframeCount = 0;
	
	private boolean loaded = false;
	
	private XJetPlugin plugin;
	private SceneryObjectManager objManager = new SceneryObjectManager();
	private JXPLMDrawCallback callback;
	
	public SceneryObjectManager getObjManager() {
		return objManager;
	}
	
	@Override
	public void init(SubsystemManager subsysMan) {
		this.plugin = subsysMan.getPlugin();
		libraryManager = SingleServiceLoader.loadService(LibraryManager.class);
	}

	@Override
	public void start() {
		try {
			this.planeRenderTypeRef = JXPLMDataRef.find("sim/graphics/view/plane_render_type");
			this.worldRenderTypeRef = JXPLMDataRef.find("sim/graphics/view/world_render_type");
		} catch (DataRefNotFoundException e) {
			LOG.log(Level.ERROR, "Render type dataref not found.", e);
		}
		
		ResourceLoader rl = plugin.getPluginResourceLoader();
		ObjectMapper objectMapper = new ObjectMapper();
		
		// A type factory with a bounded cache (initial size 16, at most 200 entries), shared by
		// the mapper and the type constructions below.
		TypeFactory typeF = TypeFactory.defaultInstance().withCache(new LRUMap<Object, JavaType>(16, 200));
		objectMapper.setTypeFactory(typeF);
		
		// The directory two levels above the plugin directory is taken as the simulator root and
		// passed to each library load.
		File xpRoot = plugin.getPluginDirectory().getParentFile().getParentFile();
		
		// Read libraries
		try {
			if (rl.resourceExists(FILE_IMPORT_LIB)) {
				MapType mapT = typeF.constructMapType(HashMap.class, typeF.constructType(String.class), typeF.constructType(String.class));
				// Each key of the JSON object becomes a library name, and its string value is
				// passed as the third argument of loadLibrary.
				Map<String, String> libMap = objectMapper.readValue(rl.getResourceInputStream(FILE_IMPORT_LIB), mapT);
				for (Map.Entry<String, String> e : libMap.entrySet()) {
					objectLibraries.put(e.getKey(), libraryManager.loadLibrary(xpRoot, e.getKey(), e.getValue()));
					LOG.info("Library " + e.getKey() + " loaded.");
				}
			}

		} catch (IOException e) {
			// An IOException here skips any remaining libraries, but the dataref step below still
			// runs.
			LOG.log(Level.ERROR, "Could not parse obj libraries.", e);
		}
		
		// Read dataref defs
		try {
			if (rl.resourceExists(FILE_INIT_REFS)) {
				ArrayType arrT = typeF.constructArrayType(DatarefEntry.class);
				DatarefEntry[] entries = objectMapper.readValue(rl.getResourceInputStream(FILE_INIT_REFS), arrT);
				for (DatarefEntry entry : entries) {
					DatarefManager manager = DatarefManager.getInstance(plugin.getPluginDirectory());
					try {
						// A failure for one entry is logged, and the loop carries on with the next
						// entry.
						manager.createDirectProperty(entry.name, DatarefProperty.PropertyType.fromString(entry.type), entry.value, true);
					} catch (DataRefCreateException e) {
						LOG.log(Level.ERROR, "Could not register dataref.", e);
					}
				}
			}
		} catch (IOException e) {
			LOG.log(Level.ERROR, "Could not parse scenery datarefs.", e);
		}
		
		// Creates LWJGL capabilities for the current context; LWJGL needs this before GL calls
		// such as those in Pseudo3dDrawHelper.
		GL.createCapabilities();
		
		LOG.info("Scenery subsystem initialized.");
	}

	@Override
	public void setEnabled(boolean enabled) {
		if (!enabled) {
			callback.unregister();
		} else {
			try {
				// The callback reads the render-type datarefs that start looked up, so start must
				// have found them before the callback first fires.
				callback = new JXPLMDrawCallback(50, false) {
					@Override
					public int callback(int phase, boolean isBefore) {
						
						// load runs lazily on the first draw and sets loaded, so later draws skip
						// it.
						if (!loaded) {
							load();
						}
						
						int planeRenderType = planeRenderTypeRef.getIntValue();
						int worldRenderType = worldRenderTypeRef.getIntValue();
						
						// The matrices are loaded before any object draws, so each object draws in
						// the simulator's current camera space.
						Pseudo3dDrawHelper.getInstance().setupDraw();

                        objManager.draw(planeRenderType, worldRenderType);
						
						return 1;
					}
				};
			} catch (DrawCallbackCreateException e) {
				LOG.log(Level.ERROR, "Could not create draw callback", e);
			}
		}
	}
	
	private void load() {
		
		final File xpRoot = plugin.getPluginDirectory().getParentFile().getParentFile();
		loaded = true;
	}
			
	@Override
	public void stop() {
		LOG.info("Scenery subsystem stopped.");
	}
	
	/**
	 * Loads scenery object e.g. MyLib/myObject.obj.
	 * @param objectName e.g. com.example/data/object.obj - Library name is com.example, path is data/object.obj
	 * @return JXPLMObjectRef
	 * @throws ObjectRefNotFoundException 
	 */
	JXPLMObjectRef loadSceneryObject(String objectName) throws ObjectRefNotFoundException {
		// lib/object.obj
		
		int idx = objectName.indexOf("/");
		// For "lib/data/x.obj", idx is 3, the library key is "lib", and "data/x.obj" is passed to
		// that library.
		if (idx > -1) {
			String libraryName = objectName.substring(0, idx);
			ObjectLibrary library = objectLibraries.get(libraryName);
			if (library != null) {
				return library.loadObject(objectName.substring(idx + 1));
			}	
		}
		
		// A name with no slash, or one whose prefix names no loaded library, is looked up as a
		// plugin resource by its full name.
		ResourceLoader rl = plugin.getPluginResourceLoader();
		
		if (rl.resourceExists(objectName)) {
			return ObjectUtils.loadObject(rl, objectName);
		} else {
			throw new ObjectRefNotFoundException("Object " + objectName + " not found.");
		}
	}
	
	/**
	 * Resolves names the same way as loadSceneryObject but returns a Future; a missing object
	 * still throws at once rather than through the Future.
	 */
	Future<JXPLMObjectRef> loadSceneryObjectAsync(String objectName) throws ObjectRefNotFoundException {
		// lib/object.obj
		
		int idx = objectName.indexOf("/");
		if (idx > -1) {
			String libraryName = objectName.substring(0, idx);
			ObjectLibrary library = objectLibraries.get(libraryName);
			if (library != null) {
				return library.loadObjectAsync(objectName.substring(idx + 1));
			}
		}
		
		ResourceLoader rl = plugin.getPluginResourceLoader();
		
		if (rl.resourceExists(objectName)) {
			return ObjectUtils.loadObjectAsync(rl, objectName);
		} else {
			throw new ObjectRefNotFoundException("Object " + objectName + " not found.");
		}
	}

}
