package com.alnoro.xjet.math.func;

/**
 * Limits the maximum change rate of a value. Used for values which can wrap around within a certain range.
 * 
 */
public class MaxDeltaWrappedFloatFunction extends MaxDeltaFloatFunction {
	/**
	 * Defaults describe the wrap interval [0, 1].
	 */
	protected float min = 0;
	protected float max = 1;
	protected float range = 1;

	public MaxDeltaWrappedFloatFunction(float maxDiffPerSec) {
		super(maxDiffPerSec);
	}
	
	/**
	 * 
	 * @param maxDiffPerSecInc
	 *            In units per second.
	 * @param maxDiffPerSecDec
	 *            In units per second.
	 * @param min
	 * @param max
	 */
	public MaxDeltaWrappedFloatFunction(float maxDiffPerSecInc,
			float maxDiffPerSecDec, float min, float max) {
		super(maxDiffPerSecInc, maxDiffPerSecDec);
		this.min = min;
		this.max = max;
		this.range = max - min;
	}
	
	@Override
	public Float getY(float x, float time) {
		/* calc differences both in increase/decrease direction, apply non-wrapped method to the one with lower delta */
		// decrease by range lets function always interpolate in decrease direction to higher numbers
		if (x < lastValue) {
			// Compares the direct distance with the distance across the wrap, and limits only
			// along the shorter one. E.g. on [0, 360] with lastValue 350 and x 10, direct is 340
			// and wrapped is 20.
			if (lastValue - x <= x - min + (max - lastValue)) {
				// The parent updates lastValue itself; it is then overwritten with the clamped
				// result.
				lastValue = super.getY(x, time);
				
				// limit to bounds
				lastValue = Math.max(min, lastValue);
				lastValue = Math.min(max, lastValue);
				
				return lastValue;
			} else {
				// Shifts the previous value one range down so the parent moves upward across max.
				// E.g. 350 becomes -10 and moves toward 10; a negative result is wrapped back by
				// adding range.
				lastValue -= range;
				float y = super.getY(x, time);
				if (y < min) {
					y += range;
				}
				lastValue = y;

				return y;
			}
		} else {
			if (x - lastValue <= lastValue - min + (max - x)) {
				lastValue = super.getY(x, time);
				
				// limit to bounds
				lastValue = Math.max(min, lastValue);
				lastValue = Math.min(max, lastValue);
				
				return lastValue;
			} else {
				// Mirror of the decrease case: the previous value shifts up so the parent moves
				// downward across min.
				lastValue += range;
				float y = super.getY(x, time);
				if (y > max) {
					y -= range;
				}
				lastValue = y;
				
				return y;
			}
		}
	}

	@Override
	public float getDomainMin() {
		return -Float.MAX_VALUE;
	}

	@Override
	public float getDomainMax() {
		return Float.MAX_VALUE;
	}

	@Override
	public Float getRangeMin() {
		return -Float.MAX_VALUE;
	}

	@Override
	public Float getRangeMax() {
		return Float.MAX_VALUE;
	}

	@Override
	public Function<Float> invert() throws UnsupportedOperationException {
		throw new UnsupportedOperationException("Inverse function not supported.");
	}
}
