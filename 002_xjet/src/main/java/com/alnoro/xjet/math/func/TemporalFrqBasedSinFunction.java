package com.alnoro.xjet.math.func;

/**
 * Step a phase angle depending on joystic sin frequency over time.
 * 
 */
public class TemporalFrqBasedSinFunction extends TemporalFunction<Float> {
	/**
	 * Hides TemporalFunction.lastTime; the two are tracked separately.
	 */
	private float lastTime = 0;
	private double phase = 0;
	
	@Override
	public Float getY(float x, float time) {
		float dt = time - lastTime;
		lastTime = time;
		// avg frequency in (dt): x
		// frequency in 1 second: x / dt
		// (angl frq) per sec: 2 pi x / dt
		// (angl frq) per time: 2 pi x / dt * (dt) = 2 pi x
		phase += x * Math.PI * 2f;
		return (float) Math.sin(phase);
	}

	@Override
	public float getDomainMin() {
		return 0f;
	}

	@Override
	public float getDomainMax() {
		return Float.MAX_VALUE;
	}

	@Override
	public Float getRangeMin() {
		return -1f;
	}

	@Override
	public Float getRangeMax() {
		return 1f;
	}

}
