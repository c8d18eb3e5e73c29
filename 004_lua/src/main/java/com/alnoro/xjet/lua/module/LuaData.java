/*
 * Exposes X-Plane datarefs to Lua scripts by filling a data subtable of the global xjet table with
 * functions and constants, and by adding global get and set functions. There are two layers.
 * create and find return wrapper objects around DatarefProperty values from the shared
 * DatarefManager, and the wrappers' toLua and fromLua methods do the conversion. The getX and setX
 * functions take raw JXPLMDataRef userdata, as returned by findRef or getRefList, and call it
 * directly. init must run before any script calls these functions, because they all use the
 * manager it stores.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.jxplm.data.DataRefCreateException;
import com.alnoro.jxplm.data.DataRefNotFoundException;
import com.alnoro.jxplm.data.JXPLMDataRef;
import com.alnoro.xjet.data.ArrayElementDatarefProperty;
import com.alnoro.xjet.data.DatarefManager;
import com.alnoro.xjet.data.DatarefProperty;
import com.alnoro.xjet.data.DatarefProperty.PropertyType;
import com.alnoro.xjet.data.FloatArrayElementDatarefProperty;
import com.alnoro.xjet.data.IntArrayElementDatarefProperty;
import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.LuaUtils;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.Tuple;
import com.alnoro.xjet.util.XJetLogger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class LuaData implements LuaModule {

	private static final Logger LOG = XJetLogger.getLogger();

	/**
	 * Stays null until init runs; every Lua function that creates or finds a property goes through
	 * it.
	 */
	private DatarefManager manager = null;
	
	private Map<String, Tuple<Integer, DatarefProperty>> globalProps = new HashMap<>();
	
	
	@Override
	public void init(LuaSubsystem luaSubsys)
	{
		// The manager instance is looked up by the plugin directory, so it is obtained per plugin
		// directory rather than built here.
		this.manager = DatarefManager.getInstance(luaSubsys.getPlugin().getPluginDirectory());
	
		final Globals luaGlobals = luaSubsys.getLuaGlobals();

		// The global xjet must already hold a table when init runs, since the data subtable and
		// several constants are stored into it.
		final LuaValue xjet = luaGlobals.get("xjet");
		final LuaValue data = LuaValue.tableOf();
		xjet.set("data", data);
		
		// The third Lua argument is converted to the property's Java type and passed on. Scalars
		// get a number. For arrays, luaToIntArray or luaToFloatArray turn either a length or a
		// table into an array. For strings, the text becomes bytes.
		data.set("create", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue name, LuaValue type, LuaValue arraySize)
			{
				final String datarefName = name.toString();
				final PropertyType propType = PropertyType.fromString(type.toString());

				DatarefProperty prop = null;
				try {
					switch (propType) {
					case INT:
						prop = manager.createDirectProperty(datarefName, propType, arraySize.toint(), true);
						return LuaValue.userdataOf(new LuaIntProperty(prop));
					case FLOAT:
						prop = manager.createDirectProperty(datarefName, propType, arraySize.tofloat(), true);
						return LuaValue.userdataOf(new LuaFloatProperty(prop));
					case DOUBLE:
						prop = manager.createDirectProperty(datarefName, propType, arraySize.todouble(), true);
						return LuaValue.userdataOf(new LuaDoubleProperty(prop));
					case INT_ARRAY:
						prop = manager.createDirectProperty(datarefName, propType, luaToIntArray(arraySize), true);
						return LuaValue.userdataOf(new LuaIntArrayProperty(prop));
					case FLOAT_ARRAY:
						prop = manager.createDirectProperty(datarefName, propType, luaToFloatArray(arraySize), true);
						return LuaValue.userdataOf(new LuaFloatArrayProperty(prop));
					case STRING:
						// Strings go through createProperty rather than createDirectProperty, with
						// the script's text as the initial byte content.
						prop = manager.createProperty(datarefName, propType, luaToByteArray(arraySize), true);
						return LuaValue.userdataOf(new LuaStringProperty(prop));
					default:
						return LuaValue.NIL;
					}
				} catch (DataRefCreateException e) {
					LOG.error(e.toString());
				}
				
				return LuaValue.NIL;
			}
		});
		
		// Returns a wrapper matching the requested type, or nil when the manager cannot find the
		// dataref. For the two element types the third argument picks the element.
		data.set("find", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue name, LuaValue type, LuaValue elemIdx)
			{
				final String datarefName = name.toString();
				final PropertyType propType = PropertyType.fromString(type.toString());

				DatarefProperty prop = null;

				try {
					// The lookup comes before the switch, so a missing dataref reaches the catch
					// whatever type was requested.
					prop = manager.findProperty(datarefName, propType);

					switch (propType) {
					case INT:
						return LuaValue.userdataOf(new LuaIntProperty(prop));
					case FLOAT:
						return LuaValue.userdataOf(new LuaFloatProperty(prop));
					case DOUBLE:
						return LuaValue.userdataOf(new LuaDoubleProperty(prop));
					case INT_ARRAY:
						return LuaValue.userdataOf(new LuaIntArrayProperty(prop));
					case FLOAT_ARRAY:
						return LuaValue.userdataOf(new LuaFloatArrayProperty(prop));
					case STRING:
						return LuaValue.userdataOf(new LuaStringProperty(prop));
					case FLOAT_ARRAY_ELEMENT: {
						FloatArrayElementDatarefProperty dataprop = (FloatArrayElementDatarefProperty) prop;
						// The index is stored in the property itself. Later get and set calls on
						// the returned wrapper then always touch this element and ignore any index
						// they are given.
						dataprop.setIndex(elemIdx.toint());
						return LuaValue.userdataOf(new LuaFloatArrayElementProperty(prop));
					}
					case INT_ARRAY_ELEMENT: {
						IntArrayElementDatarefProperty dataprop = (IntArrayElementDatarefProperty) prop;
						dataprop.setIndex(elemIdx.toint());
						return LuaValue.userdataOf(new LuaIntArrayElementProperty(prop));
					}
					default:
						return LuaValue.NIL;
					}
				} catch (DataRefNotFoundException e) {
					LOG.warn("Dataref not found:" + datarefName);
				}
				
				return LuaValue.NIL;
			}
		});
		
		
		data.set("initXPlaneDatarefs", new ZeroArgFunction()
		{
			@Override
			public LuaValue call()
			{
				try {
					// Any exception from the manager is logged as a warning, so a script calling
					// this never sees an error raised.
					manager.initXPlaneDatarefs();
				} catch (Exception e) {
					LOG.log(Level.WARN, "Error initializing xplane datarefs.", e);
				}
				return LuaValue.NIL;
			}
		});
		
		data.set("getTypes", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue param)
			{
				// Returns the raw XPLM type bit mask of a JXPLMDataRef userdata, using the same
				// codes as the XPLM_TYPE constants below.
				return valueOf(((JXPLMDataRef)param.touserdata()).getTypes());
			}
		});

		data.set("getRefList", new ZeroArgFunction()
		{
			@Override
			public LuaValue call()
			{
				// Builds a Lua list, so the first dataref sits at Lua index 1 while it was at Java
				// index 0.
				List<JXPLMDataRef> lst = JXPLMDataRef.listRefs();
				LuaValue[] lvs = new LuaValue[lst.size()];
				for(int i = 0; i < lst.size(); i++) {
					lvs[i] = userdataOf(lst.get(i));
				}
				return LuaValue.listOf(lvs);
			}
		});

		data.set("findRef", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue name)
			{
				try {
					// A missing dataref is reported to the script as nil, not as an error.
					return userdataOf(JXPLMDataRef.find(name.tojstring()));
				} catch (DataRefNotFoundException e) {
					return NIL;
				}
			}
		});

		data.set("getName", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue po)
			{
				Object p = po.touserdata();
				
				// Works on bare DatarefProperty or JXPLMDataRef userdata. The wrapper objects
				// returned by create and find are neither type, so they yield nil.
				if(p instanceof DatarefProperty) {
					return LuaValue.valueOf(((DatarefProperty)p).getName());
				} else if(p instanceof JXPLMDataRef) {
					JXPLMDataRef dr = (JXPLMDataRef)p;
					return LuaValue.valueOf(dr.getName());
				}
				
				return LuaValue.NIL;
			}
		});

		// Global setter taking a property, a value and an optional index. A nil value makes the
		// call a no-op. An index that is not an integer becomes -1, which tells array wrappers to
		// replace the whole array.
		luaGlobals.set("set", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue prop, LuaValue valueVal, LuaValue idxVal)
			{
				if(valueVal.isnil()) {
					return LuaValue.NIL;
				}
				
				int idx = -1;
				if(idxVal.isint()) {
					idx = idxVal.toint();
				}
				
				// Wrappers do their own conversion, so the index is passed through unchanged.
				if(prop.isuserdata(LuaDatarefProperty.class)) {
					((LuaDatarefProperty)prop.touserdata()).fromLua(valueVal, idx);
				} else if(prop.isuserdata(DatarefProperty.class)){
					DatarefProperty p = (DatarefProperty)prop.touserdata();
					// An array-element property always writes its own element, overriding any
					// index the script passed.
					if(p instanceof ArrayElementDatarefProperty)
						idx = ((ArrayElementDatarefProperty)p).getIndex();
					
					// XPLM data type codes. A dataref may report several, e.g. float and double;
					// the highest one is used.
					switch(Integer.highestOneBit(p.getDataref().getTypes())) {
					// With types 2 the float setter is used. With types 6 (float and double) the
					// highest bit is 4, so the double setter is used. Any mask above 32 or equal
					// to 0 falls to default and writes nothing.
					case 1:
						p.setInt(valueVal.toint());
						break;
					case 2:
						p.setFloat(valueVal.tofloat());
						break;
					case 4:
						p.setDouble(valueVal.todouble());
						break;
					case 8:
						p.setFloatArrayElement(valueVal.tofloat(), idx);
						break;
					case 16:
						p.setIntArrayElement(valueVal.toint(), idx);
						break;
					case 32:
						p.setString(valueVal.tojstring());
						break;
					default:
						break;
					}							
				}
				
				return LuaValue.NIL;
			}
		});
		
		// The index defaults differ by kind. For wrappers a missing index is -1, so an array
		// property returns the whole table. For a bare DatarefProperty it is 0, so an array read
		// returns the first element, or an array-element property's own element.
		luaGlobals.set("get", new TwoArgFunction()
		{
			@Override
			public LuaValue call(LuaValue prop, LuaValue idxVal)
			{
				if(prop.isuserdata(LuaDatarefProperty.class)) {
					LuaDatarefProperty p = (LuaDatarefProperty)prop.touserdata();	
					
					int idx = -1;
					if(idxVal.isint()) {
						idx = idxVal.toint();
					}
					
					return p.toLua(idx);
				} else if(prop.isuserdata(DatarefProperty.class)){
					DatarefProperty p = (DatarefProperty)prop.touserdata();
					
					// Without an explicit index, an array read falls back to element 0, or to the
					// element chosen when the property was found.
					int idx = p instanceof ArrayElementDatarefProperty ? ((ArrayElementDatarefProperty)p).getIndex() : 0;
					if(idxVal.isint()) {
						idx = idxVal.toint();
					}
					
					// As in set, the highest of the dataref's type codes is used.
					switch(Integer.highestOneBit(p.getDataref().getTypes())) {
					case 1:
						return valueOf(p.getInt());
					case 2:
						return valueOf(p.getFloat());
					case 4:
						return valueOf(p.getDouble());
					case 8:
						return valueOf(p.getFloatArrayElement(idx));	
					case 16:
						return valueOf(p.getIntArrayElement(idx));	
					case 32:
						return valueOf(p.getString());
					default:
						break;
					}							
				}
				
				// Reached for any userdata that is neither kind, and for a bare property whose
				// highest type bit matches no case. The Lua traceback is logged so the calling
				// script line can be located.
				LOG.log(Level.ERROR, "Usupported prop type.");
				LOG.log(Level.ERROR, luaSubsys.getLuaGlobals().get("debug").get("traceback").call().toString());
				
				return LuaValue.NIL;
			}
		});	
		
	
		// Uses the Lua length operator, so for a sequence table {7, 8, 9} it returns 3.
		xjet.set("arraySize", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue tableValue)
			{
				return LuaValue.valueOf(tableValue.length());
			}
		});
		
		
		// These are the same bit values the get and set switches test. The int array is 16 and the
		// float array is 8, which is why their order here differs from the names.
		data.set("XPLM_TYPE_INT", 1);
		data.set("XPLM_TYPE_FLOAT", 2);
		data.set("XPLM_TYPE_DOUBLE", 4);
		data.set("XPLM_TYPE_INTARRAY", 16);
		data.set("XPLM_TYPE_FLOATARRAY", 8);
		data.set("XPLM_TYPE_DATA", 32);
	
		// The getX and setX functions below expect raw JXPLMDataRef userdata, such as from
		// findRef, and read or write it without any type check.
		data.set("getInt", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				return valueOf(dr.getIntValue());
			}
		});
		
		
		
		data.set("getFloat", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				return valueOf(dr.getFloatValue());
			}
		});
		
		
		data.set("getDouble", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				return valueOf(dr.getDoubleValue());
			}
		});
		
		
		data.set("getIntArraySize", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				return valueOf(dr.getIntArraySize());
			}
		});
		
		
		
		data.set("getIntArrayElement", new TwoArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue elemIdxVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				int idx = elemIdxVar.toint();
				return valueOf(dr.getIntArrayElement(idx));
			}
		});
		
		
		data.set("getIntArray", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue sizeVar, LuaValue startIdxVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				
				// With no size given, at most 8192 elements are read. With no start given, reading
				// begins at element 0.
				int maxS = 8192;
				if(!sizeVar.isnil()) 
					maxS = sizeVar.toint();
				
				int offsetIdx = 0;
				if(!startIdxVar.isnil()) { 
					offsetIdx = startIdxVar.toint();
				}
				
				// The count is clamped to what remains after the offset. For an array of 10 with
				// start 4 and no size, min(8192, 6) gives 6, so elements 4 to 9 are read.
				int s = Math.min(maxS, dr.getIntArraySize() - offsetIdx);
				
				// A start at or past the end, or an empty array, leaves s at zero or below, and
				// the script gets nil instead of an empty table.
				if(s <= 0) return LuaValue.NIL;
				
				int[] r = new int[s];
				
				// The buffer is sized beforehand, so the dataref fills exactly s elements starting
				// at offsetIdx.
				dr.getIntArrayValue(offsetIdx, r);	
		
				return LuaUtils.intArrayToLua(r);
			}
		});
		
		
		data.set("getFloatArraySize", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				return valueOf(dr.getFloatArraySize());
			}
		});
		
		
		
		data.set("getFloatArrayElement", new TwoArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue elemIdxVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				int idx = elemIdxVar.toint();
				return valueOf(dr.getFloatArrayElement(idx));
			}
		});
				
		data.set("getFloatArray", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue sizeVar, LuaValue startIdxVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();

				int maxS = 8192;
				if(!sizeVar.isnil()) 
					maxS = sizeVar.toint();
				
				int offsetIdx = 0;
				if(!startIdxVar.isnil()) { 
					offsetIdx = startIdxVar.toint();
				}
				
				// The same clamping as getIntArray, using the float array's size.
				int s = Math.min(maxS, dr.getFloatArraySize() - offsetIdx);
				
				if(s <= 0) return LuaValue.NIL;
				
				float[] r = new float[s];
				
				dr.getFloatArrayValue(offsetIdx, r);				
				
				return LuaUtils.floatArrayToLua(r);
			}
		});
		
		
		data.set("getString", new OneArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				
				// The buffer covers the whole data block, which is read from offset 0.
				byte[] r = new byte[dr.getDataSize()];
				
				dr.getDataValue(0, r);
				
				// Decoded with the platform default charset. Zero bytes in the buffer stay in the
				// result as characters.
				return valueOf(new String(r));
			}
		});
		
		
		data.set("setInt", new TwoArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();				
				dr.setIntValue(valueVar.toint());
				return LuaValue.NIL;
			}
		});
		
		
		data.set("setIntArray", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueArray, LuaValue startIdxVar)
			{
				// A start index that is not an integer falls back to 0.
				int startIdx = 0;
				if(startIdxVar.isint()) {
					startIdx = startIdxVar.toint();
				}
				
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();				
	
				// The values come as one comma-separated string, not a Lua table. "1,2,3" writes
				// three elements starting at startIdx. An item with spaces or other non-digits
				// makes Integer.valueOf throw NumberFormatException.
				String[] items = valueArray.tojstring().split(",");
				int[] r = new int[items.length];
				
				for(int i = 0; i < items.length; i++) {
					r[i] = Integer.valueOf(items[i]);
				}
				
				dr.setIntArrayValue(r, startIdx, r.length);
				
				return LuaValue.NIL;
			}
		});

		
		data.set("setIntArrayElement", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueVar, LuaValue elemIdxVar) 
			{
				// Writes a one-element array at the given index, so only that element changes.
				int idx = elemIdxVar.toint();
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();				
				dr.setIntArrayValue(new int[]{valueVar.toint()}, idx, 1);
				return LuaValue.NIL;
			}
		});
		

		data.set("setFloat", new TwoArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				dr.setFloatValue(valueVar.tofloat());
				return LuaValue.NIL;
			}
		});
		
		data.set("setFloatArray", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueArray, LuaValue startIdxVar)
			{
				int startIdx = 0;
				if(startIdxVar.isint()) {
					startIdx = startIdxVar.toint();
				}
				
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();				
	
				// Parsed like setIntArray, but each item goes through Float.valueOf. For example,
				// "0.5,2" becomes {0.5f, 2.0f}.
				String[] items = valueArray.tojstring().split(",");
				float[] r = new float[items.length];
				
				for(int i = 0; i < items.length; i++) {
					r[i] = Float.valueOf(items[i]);
				}
				
				dr.setFloatArrayValue(r, startIdx, r.length);
				
				return LuaValue.NIL;
			}
		});
		
		data.set("setFloatArrayElement", new ThreeArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueVar, LuaValue elemIdxVar) 
			{
				int idx = elemIdxVar.toint();
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();				
				dr.setFloatArrayValue(new float[]{valueVar.tofloat()}, idx, 1);
				return LuaValue.NIL;
			}
		});
		
		
		data.set("setDouble", new TwoArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				dr.setDoubleValue(valueVar.todouble());
				return LuaValue.NIL;
			}
		});
		
		data.set("setString", new TwoArgFunction()
		{
			@Override
			public LuaValue call(LuaValue datarefUserdata, LuaValue valueVar)
			{
				JXPLMDataRef dr = (JXPLMDataRef)datarefUserdata.touserdata();
				// Encoded with the platform default charset and written from offset 0 for exactly
				// the byte length, with no terminator added.
				byte[] r = valueVar.tojstring().getBytes();
				dr.setDataValue(r, 0, r.length);
				return LuaValue.NIL;
			}
		});

		
		
		// Type names that scripts can pass as the type argument of create and find, which hand it
		// to PropertyType.fromString.
		xjet.set("PT_INT", LuaValue.valueOf("int"));
		xjet.set("PT_FLOAT", LuaValue.valueOf("float"));
		xjet.set("PT_DOUBLE", LuaValue.valueOf("double"));
		xjet.set("PT_STRING", LuaValue.valueOf("string"));
		xjet.set("PT_IARRAY", LuaValue.valueOf("intArray"));
		xjet.set("PT_FARRAY", LuaValue.valueOf("floatArray"));
		xjet.set("PT_IAELEMENT", LuaValue.valueOf("intArrayElement"));
		xjet.set("PT_FAELEMENT", LuaValue.valueOf("floatArrayElement"));
	}
		
	
	@Override
	public void done()
	{		
		globalProps.clear();
	}
	
	
	/**
	 * Contract for the objects create and find hand to Lua. An idx of -1 means no index was given.
	 * Array wrappers then read or write the whole array, and every other wrapper ignores idx.
	 */
	interface LuaDatarefProperty<T> {	
		public LuaValue toLua(int idx);
		public void fromLua(LuaValue v, int idx);
		public DatarefProperty<T> getProperty();
	}


	/**
	 * The subclasses' constructors set the shared property field, so getProperty returns whatever
	 * was wrapped.
	 */
	private abstract class AbstractLuaDatarefProperty<T> implements LuaDatarefProperty<T> {
		protected DatarefProperty<T> property;
		
		public DatarefProperty<T> getProperty() {
			return property;
		}
	}
	
	
	private class LuaIntProperty extends AbstractLuaDatarefProperty<Integer> {
		public LuaIntProperty(DatarefProperty<Integer> property) {
			this.property = property;
		}
		
		public LuaValue toLua(int idx) {
			return LuaValue.valueOf(property.getValue());
		}
		
		public void fromLua(LuaValue v, int idx) {
			property.setValue(v.toint());
		}
	}

	
	/**
	 * Ignores idx because the element index was stored in the property when find created it.
	 */
	private class LuaIntArrayElementProperty extends AbstractLuaDatarefProperty<Integer> {
		public LuaIntArrayElementProperty(DatarefProperty<Integer> property) {
			this.property = property;
		}
		
		public LuaValue toLua(int idx) {
			return LuaValue.valueOf(property.getValue());
		}
		
		public void fromLua(LuaValue v, int idx) {
			property.setValue(v.toint());
		}
	}

	
	private class LuaIntArrayProperty extends AbstractLuaDatarefProperty<int[]> {
		public LuaIntArrayProperty(DatarefProperty<int[]> property) {
			this.property = property;
		}
		
		/**
		 * A non-negative idx reads one element, counted from 0. Otherwise the whole array becomes
		 * a Lua list indexed from 1.
		 */
		public LuaValue toLua(int idx) {
			if(idx > -1) {
				return LuaValue.valueOf(property.getIntArrayElement(idx));
			} else {
				int[] a = property.getIntArray();
				
				LuaValue[] lvs = new LuaValue[a.length];
				
				for(int i = 0; i < a.length; i++) {
					lvs[i] = LuaValue.valueOf(a[i]);
				}
				
				return LuaValue.listOf(lvs);
			}
		}
		
		public void fromLua(LuaValue v, int idx) {
			if(idx > -1) {
				property.setIntArrayElement(v.toint(), idx);
			} else {
				// Replacing the whole array needs a LuaTable; any other value makes this cast
				// throw ClassCastException.
				LuaTable t = (LuaTable)v;
				// Lua keys 1 to n fill Java slots 0 to n-1. For {4, 5}, a becomes [4, 5].
				int[] a = new int[t.len().toint()];
				
				for(int i = 0; i < a.length; i++) {
					a[i] = t.get(i + 1).toint();
				}
				
				property.setIntArray(a);
			}
		}
	}
	
	
	private class LuaFloatProperty extends AbstractLuaDatarefProperty<Float> {
		public LuaFloatProperty(DatarefProperty<Float> property) {
			this.property = property;
		}
		
		public LuaValue toLua(int idx) {
			return LuaValue.valueOf(property.getValue());
		}
		
		public void fromLua(LuaValue v, int idx) {
			property.setValue(v.tofloat());
		}
	}
	
	
	private class LuaFloatArrayElementProperty extends AbstractLuaDatarefProperty<Float> {
		public LuaFloatArrayElementProperty(DatarefProperty<Float> property) {
			this.property = property;
		}
		
		public LuaValue toLua(int idx) {
			return LuaValue.valueOf(property.getValue());
		}
		
		public void fromLua(LuaValue v, int idx) {
			property.setValue(v.tofloat());
		}
	}
	
	
	private class LuaFloatArrayProperty extends AbstractLuaDatarefProperty<float[]> {
		public LuaFloatArrayProperty(DatarefProperty<float[]> property) {
			this.property = property;
		}
		
		/**
		 * Same index rules as the int array wrapper: idx -1 returns the whole array as a list, and
		 * any other idx returns one element.
		 */
		public LuaValue toLua(int idx) {
			if(idx > -1) {
				return LuaValue.valueOf(property.getFloatArrayElement(idx));
			} else {
				float[] a = property.getFloatArray();
				
				LuaValue[] lvs = new LuaValue[a.length];
				
				for(int i = 0; i < a.length; i++) {
					lvs[i] = LuaValue.valueOf(a[i]);
				}
				
				return LuaValue.listOf(lvs);
			}
		}
		
		public void fromLua(LuaValue v, int idx) {
			if(idx > -1) {
				property.setFloatArrayElement(v.tofloat(), idx);
			} else {
				// Same table conversion as the int array wrapper, with each element read as a
				// float.
				LuaTable t = (LuaTable)v;
				float[] a = new float[t.len().toint()];
				
				for(int i = 0; i < a.length; i++) {
					a[i] = t.get(i + 1).tofloat();
				}
				
				property.setFloatArray(a);
			}
		}
	}
	

	private class LuaDoubleProperty extends AbstractLuaDatarefProperty<Double> {
		public LuaDoubleProperty(DatarefProperty<Double> property) {
			this.property = property;
		}
		
		public LuaValue toLua(int idx) {
			return LuaValue.valueOf(property.getValue());
		}
		
		public void fromLua(LuaValue v, int idx) {
			property.setValue(v.todouble());
		}
	}
	

	private class LuaStringProperty extends AbstractLuaDatarefProperty<String> {
		public LuaStringProperty(DatarefProperty<String> property) {
			this.property = property;
		}
		
		public LuaValue toLua(int idx) {
			return LuaValue.valueOf(property.getValue());
		}
		
		public void fromLua(LuaValue v, int idx) {
			property.setValue(v.tojstring());
		}
	}
	
	
	/**
	 * An integer argument gives a zero-filled array of that length, so 3 yields [0, 0, 0]. A table
	 * gives its elements from Lua index 1. Any other value fails the LuaTable cast.
	 */
	private static int[] luaToIntArray(LuaValue v)
	{
		if(v.isint()) {
			return new int[v.toint()];
		} else {
			LuaTable t = ((LuaTable)v);
			int s = t.length();
			int[] r = new int[s];
			
			for(int i = 0; i < s; i++) {
				r[i] = t.get(i + 1).toint();
			}
			
			return r;
		}
	}

	/**
	 * Uses the platform default charset.
	 */
	private static byte[] luaToByteArray(LuaValue v)
	{
		return v.tojstring().getBytes();
	}
	
	/**
	 * Same rules as luaToIntArray: a length gives a zero-filled float array, and a table gives its
	 * elements as floats.
	 */
	private static float[] luaToFloatArray(LuaValue v)
	{
		if(v.isint()) {
			return new float[v.toint()];
		} else {
			LuaTable t = ((LuaTable)v);
			int s = t.length();
			float[] r = new float[s];
			
			for(int i = 0; i < s; i++) {
				r[i] = t.get(i + 1).tofloat();
			}
			
			return r;
		}
	}


}
