/*
 * Installs xjet.math, a table of numeric helpers for Lua scripts. It covers 3D transforms built
 * from a translation and a rotation in degrees, 2D transform stacks, rounding, logarithms, bit
 * operations, locale-based number formatting and parsing, duration formatting and parsing, and
 * digit positions for rolling dial displays. Transforms are Java objects wrapped as userdata, so
 * scripts must hand them back to the matching functions. One Point3f is shared by all
 * transformPoint calls made through this table.
 */
package com.alnoro.xjet.lua.module;

import com.alnoro.xjet.lua.LuaModule;
import com.alnoro.xjet.lua.subsys.LuaSubsystem;
import com.alnoro.xjet.util.TransformStack3f;
import com.alnoro.xjet.util.XJetLogger;
import com.alnoro.xjet.util.XPlaneCoordsUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.time.Duration;

import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.Logger;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.ThreeArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public class LuaMath implements LuaModule{
	private static final Logger LOG = XJetLogger.getLogger();
	@Override
	public void init(LuaSubsystem parentSys) {						
		LuaValue math = LuaValue.tableOf();
		math.set("createTransform", new VarArgFunction() {
			
			@Override
			public Varargs invoke(Varargs args) {
				Vector3f translation = new Vector3f();
				translation.set(args.arg(1).tofloat(),args.arg(2).tofloat(),args.arg(3).tofloat());
				Vector3f rotation = new Vector3f();
				rotation.set(args.arg(4).tofloat(),args.arg(5).tofloat(),args.arg(6).tofloat());		
				Matrix4f tx = new Matrix4f();
				tx.setIdentity();
				tx.setTranslation(translation);
				Matrix4f rotationTx = new Matrix4f();
				XPlaneCoordsUtil.getRotationTransformMatrix(rotationTx,
						(float)Math.toRadians(rotation.x), (float)Math.toRadians(rotation.y), (float)Math.toRadians(rotation.z));
				// mul right-multiplies, giving T times R, so a transformed point is rotated first
				// and then translated.
				tx.mul(rotationTx);
				return LuaValue.userdataOf(tx);
			}
		});
		
		// This single scratch point is reused by every transformPoint call instead of allocating
		// one per call.
		final Point3f pos = new Point3f();
		math.set("transformPoint",new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				Matrix4f tx = (Matrix4f) arg1.touserdata();
				if(!arg2.istable())
				{
					LOG.warn("Tx point not a table: " + arg2.toString());
					return LuaValue.NIL;
				}
								
				// The table's x, y and z fields are read, transformed and written back into the
				// same table, so the caller's point changes in place while the function returns
				// nil.
				pos.set(arg2.get("x").tofloat(),arg2.get("y").tofloat(),arg2.get("z").tofloat());
				tx.transform(pos);
				
				arg2.set("x",pos.x);
				arg2.set("y",pos.y);
				arg2.set("z",pos.z);
				
				return LuaValue.NIL;
			}
		});

		math.set("createTransform2D", new ZeroArgFunction() {
			@Override
			public LuaValue call() {
				TransformStack3f tx = new TransformStack3f();
				tx.clear();
				return LuaValue.userdataOf(tx);
			}
		});
		
		math.set("translateTransform2D", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
				TransformStack3f tx =  (TransformStack3f) arg1.touserdata(TransformStack3f.class);
				tx.translateTransform(arg2.tofloat(), arg3.tofloat());
				return LuaValue.NIL;
			}
		});

		math.set("scaleTransform2D", new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
				TransformStack3f tx =  (TransformStack3f) arg1.touserdata(TransformStack3f.class);
				tx.scaleTransform(arg2.tofloat(), arg3.tofloat());
				return LuaValue.NIL;
			}
		});
		math.set("rotateTransform2D", new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				TransformStack3f tx =  (TransformStack3f) arg1.touserdata(TransformStack3f.class);
				tx.rotateTransform(arg2.tofloat());
				return LuaValue.NIL;
			}
		});
		math.set("clearTransform2D", new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1) {
				TransformStack3f tx =  (TransformStack3f) arg1.touserdata(TransformStack3f.class);
				tx.clear();
				return LuaValue.NIL;
			}
		});
		
		math.set("round",new OneArgFunction() {
			
			@Override
			public LuaValue call(LuaValue arg1) {
				return valueOf(Math.round(arg1.todouble()));
			}
		});
		
		math.set("log10",new OneArgFunction() {
			
			@Override
			public LuaValue call(LuaValue arg1) {
				return valueOf(Math.log10(arg1.todouble()));
			}
		});
		
		math.set("signum",new OneArgFunction() {
			
			@Override
			public LuaValue call(LuaValue arg1) {
				return valueOf(Math.signum(arg1.tofloat()));
			}
		});
		
		math.set("log",new TwoArgFunction() {
			
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				// log(base, x) is computed as log10(x) / log10(base): log(2, 8) gives 3, within
				// floating-point error.
				return valueOf(Math.log10(arg2.todouble())  /  Math.log10(arg1.todouble()));
			}
		});
		
		math.set("formatDecimal", new VarArgFunction() {
			
			@Override
			public Varargs invoke(Varargs args) {
				// The value comes first, followed by the maximum integer and fraction digits.
				// Surplus high digits are cut off, so formatDecimal(123.456, 2, 1) gives "23.5" in
				// an English default locale.
				NumberFormat format = NumberFormat.getInstance();
				format.setMaximumIntegerDigits(args.arg(2).toint());
				format.setMaximumFractionDigits(args.arg(3).toint());
				// optional arguments: min integer digits, min fraction digits, grouping
				if(args.narg() > 3)
				{
					format.setMinimumIntegerDigits(args.arg(4).toint());
				}
				if(args.narg() > 4)
				{
					format.setMinimumFractionDigits(args.arg(5).toint());
				}
				if(args.narg() > 5)
				{
					format.setGroupingUsed(args.arg(6).toboolean());
				}
				return LuaValue.valueOf(format.format(args.arg1().todouble()));
			}
		});
		
		math.set("formatDouble",new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
				NumberFormat format = NumberFormat.getInstance();
				// Arguments are the value, then the minimum and maximum fraction digits:
				// formatDouble(2.5, 2, 3) gives "2.50" in an English locale.
				format.setMinimumFractionDigits(arg2.toint());
				format.setMaximumFractionDigits(arg3.toint());
				return LuaValue.valueOf(format.format(arg1.todouble()));
			}
		});
		
		math.set("formatDurationColons",new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1) {
				long secs = arg1.tolong();
				// toHours counts whole hours of the full duration, so hours are not capped at 24:
				// 90061 seconds gives "25 : 01 : 01".
				Duration dur = Duration.ofSeconds(secs);
				StringBuilder str = new StringBuilder();
				
				
				long hours = dur.toHours();
				dur = dur.minusHours(hours);
				long minutes = dur.toMinutes();
				dur = dur.minusMinutes(minutes);
				long seconds = dur.getSeconds();
				str.append(hours).append(" : ").append(String.format("%02d", minutes)).append(" : ").append(String.format("%02d", seconds));
				return LuaValue.valueOf(str.toString());
			}
		});
		
		math.set("formatDuration",new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1,LuaValue withDays,LuaValue withSeconds) {
				long secs = arg1.tolong();
				Duration dur = Duration.ofSeconds(secs);
				StringBuilder str = new StringBuilder();
				
				boolean wasBefore = false;
				long days = dur.toDays();
				// Days are split off only when withDays is true; otherwise they stay in the hours
				// count.
				if(withDays.toboolean() && days>0)
				{
					dur = dur.minusDays(days);
					str.append(days).append(" d");
					wasBefore = true;
				}
				
				long hours = dur.toHours();
				dur = dur.minusHours(hours);
				if(wasBefore || hours>0)
				{
					if(wasBefore)
					{
						str.append(" ");
					}
					str.append(hours).append(" h");
					wasBefore = true;
				}
				
				long minutes = dur.toMinutes();
				dur = dur.minusMinutes(minutes);
				
				// This reads as (wasBefore && withSeconds) || minutes > 0, so a zero minute count
				// is still printed after hours when seconds follow.
				if(wasBefore && withSeconds.toboolean() || (minutes > 0))
				{
					if(wasBefore)
					{
						str.append(" ");
					}
					str.append(minutes).append(" m");
					wasBefore = true;
				}
				
				long seconds = dur.getSeconds();
				
				if(withSeconds.toboolean())
				{
					// Seconds get no leading space: 3725 seconds with withDays false and
					// withSeconds true gives "1 h 2 m5s".
					str.append(seconds).append("s");
				}
				
				return LuaValue.valueOf(str.toString());
			}
		});

		math.set("parseDuration", new OneArgFunction() {			
			@Override
			public LuaValue call(LuaValue arg1) {				
				String dur = arg1.tojstring();				
				int idx;
				try
				{
					//if no suffix, use minutes instead.
					int mins = Integer.parseInt(dur.trim());
					// For example, "90" gives 5400 seconds.
					return LuaValue.valueOf(mins * 60);
				}
				catch(NumberFormatException nfe)
				{							
					long seconds = 0;
					// Otherwise the suffixes d, h, m and s are searched in that order, each in
					// what is left after the previous one: "1h 30m" gives 3600 plus 1800, which is
					// 5400 seconds. A part before a suffix that is not an integer throws
					// NumberFormatException out of the call.
					idx = dur.indexOf("d");
					// idx > 0 needs at least one character before the suffix, so a suffix at the
					// very start is skipped.
					if(idx > 0)
					{
						String v = dur.substring(0,idx).trim();
						seconds += Integer.valueOf(v).intValue() * 3600 * 24;
						dur = dur.substring(idx + 1);
					}
					idx = dur.indexOf("h");
					if(idx > 0)
					{
						String v = dur.substring(0,idx).trim();
						seconds += Integer.valueOf(v).intValue() * 3600;
						dur = dur.substring(idx + 1);
					}
					idx = dur.indexOf("m");
					if(idx > 0)
					{
						String v = dur.substring(0,idx).trim();
						seconds += Integer.valueOf(v).intValue() * 60;
						dur = dur.substring(idx + 1);
					}
					idx = dur.indexOf("s");
					if(idx > 0)
					{
						String v = dur.substring(0,idx).trim();
						seconds += Integer.valueOf(v).intValue();
					}
					return LuaValue.valueOf((int)seconds);
				}
			}
		});
		
		math.set("parseDecimal",new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
				// Only the exact empty string returns nil here; a whitespace-only string trims to
				// empty, fails to parse and also gives nil through the catch.
				if(arg1.tojstring().isEmpty())
				{
					return LuaValue.NIL;
				}
				DecimalFormat format = new DecimalFormat();
				format.setMaximumIntegerDigits(arg2.toint());
				format.setMaximumFractionDigits(arg3.toint());
				try {
					// parse reads the leading number and stops at trailing text, so "12.5 kg"
					// gives 12.5 in an English default locale.
					Number result = format.parse(arg1.tojstring().trim());
					return LuaValue.valueOf(result.doubleValue());
				} catch (ParseException e) {
					LOG.log(Level.INFO,"Error parsing number:" + arg1.toString(),e);
					return LuaValue.NIL;
				}
			}
		});
		
		// Returns a 1-based list of wheel positions for a rolling counter, each a fraction of one
		// turn. The wheel for 10^high comes first and the wheel for 10^low last; the arguments are
		// the value, the highest exponent and the lowest exponent.
		math.set("getDialPosition",new ThreeArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2, LuaValue arg3) {
				final float present = arg1.tofloat();
				final int high = arg2.toint();
				final int low = arg3.toint();
				
				float[] result = new float[high-low + 1];
				
				// Scaling by 10^(-low-1) puts the lowest wheel's digit just after the point: for
				// 123.4 with high 2 and low 0, value is 12.34 and the last entry is 0.34.
				float value = present * (float)Math.pow(10.,-low - 1);
				result[high - low] = value - (float)Math.floor(value);
				
				for(int i=low;i<high;i++)
				{
					int p = high - i;
					// Each pass drops one more digit: continuing 123.4, the passes give 0.2 and
					// then 0.1, so the list is {0.1, 0.2, 0.34}.
					value = (float) Math.floor(value) / 10f;
					float digit = value - (float)Math.floor(value);
					
					float prev = result[p];
					
					// carry the roll-over of the lower digit into this one
					if(prev >= 0.9)
					{
						// For 19.5 with high 1 and low 0, the lower wheel is 0.95, so 0.05 is
						// added and the upper wheel shows 0.15. The upper wheel therefore turns
						// with the lower one as it goes from 9 to 0; the cap of 0.1 limits the
						// carry to one digit.
						float plus = (float) (prev - 0.9);
						plus = Math.min(plus, 0.1f);
						digit += plus;
					}
					
					result[p-1] = digit;
				}
				
				LuaValue[] values = new LuaValue[result.length];
				for(int i=0;i<result.length;i++)
				{
					values[i] = LuaValue.valueOf(result[i]);
				}				
				return LuaValue.listOf(values);
			}
		});
		
		math.set("band",new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				// Both operands go through toint, so fractions are dropped first: band(7.9, 2)
				// gives 2.
				return valueOf(arg1.toint() & arg2.toint());
			}
		});
		math.set("bor",new TwoArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1, LuaValue arg2) {
				return valueOf(arg1.toint() | arg2.toint());
			}
		});
		math.set("abs",new OneArgFunction() {
			@Override
			public LuaValue call(LuaValue arg1) {
				return valueOf(Math.abs(arg1.tofloat()));
			}
		});
		
		// Installed last into the xjet global table, which must already exist.
		parentSys.getLuaGlobals().get("xjet").set("math", math);
		
	}

	@Override
	public void done() {}
}
