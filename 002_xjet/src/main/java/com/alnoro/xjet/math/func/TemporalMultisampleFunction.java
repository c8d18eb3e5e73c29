package com.alnoro.xjet.math.func;

/**
 * Shows intermediate values for each frame for example in order to capture short transients.
 * 
 * @param <T>
 */
public class TemporalMultisampleFunction<T> extends TemporalFunction<T> {

	private TemporalFunction<T> f;
	/**
	 * Hides TemporalFunction.lastTime; here 0 marks that no sample has been taken yet.
	 */
	private float lastTime = 0;
	private float lastX = 0;
	private int steps;
	
	public TemporalMultisampleFunction(TemporalFunction<T> f, int steps) {
		this.f = f;
		this.steps = steps;
	}

	@Override
	public T getY(float x, float time) {
		// The first call has no previous sample to interpolate from, so it passes straight
		// through.
		if (lastTime == 0) {
			lastTime = time;
			lastX = x;
			return f.getY(x, time);
		}
		
		float dt = time - lastTime;
		float dx = x - lastX;		
		
		// the first intermediate sample is always taken
		T y = f.getY(lastX + 1 * dx / steps, lastTime + 1 * dt / steps);
		for (int step = 2; step <= steps; step++) {
			y = f.getY(lastX + step * dx / steps, lastTime + step * dt / steps);
		}
		
		lastTime = time;
		lastX = x;
		
		return y;
	}
	
	@Override
	public float getDomainMin() {
		return f.getDomainMin();
	}

	@Override
	public float getDomainMax() {
		return f.getDomainMax();
	}

	@Override
	public T getRangeMin() {
		return f.getRangeMin();
	}

	@Override
	public T getRangeMax() {
		return f.getRangeMax();
	}

}
