/*
 * Exponential moving average. Each call mixes x into avg with weight 1/frames, and the time
 * argument is ignored. Because avg starts at 0, early outputs are pulled toward 0.
 */
package com.alnoro.xjet.math.func;

/**
 * Moving-average smoothing over time.
 * 
 */
public class SmoothFloatFunction extends TemporalFunction<Float> {
	private int frames;
	private float avg;
	
	public SmoothFloatFunction(int frames) {
		this.frames = frames;
	}
	
	@Override
	public Float getY(float x, float time) {
		// Example: frames 4, avg 0, x 8 gives 2. Repeating x 8 gives 3.5. With frames 1 the output
		// is x.
		avg = (avg * (frames - 1) + x) / frames;
		return avg;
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
	
	public void setFrames(int frames) {
		this.frames = frames;
	}
}
