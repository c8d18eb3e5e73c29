package com.alnoro.xjet.texture;

import java.util.Objects;

/**
 * A TexturePart allows to present a subpart of a loaded Texture
 * as a logical unit.
 * <br>
 * 
 * Its coordinates are relative to the texture <i>(0..1)</i>,
 * no matter the actual image size.
 *
 */
public class TexturePart {

	/**
	 * Never reassigned after construction.
	 */
	private Texture texture;
    private final double x1, y1, x2, y2;

    /**
     * Define this as package private, the consumer is expected to
     * define {@link TexturePart} through a {@link TextureManager} call
     */
    TexturePart(Texture texture, double x1, double y1, double x2, double y2) {
        this.texture = texture;
        this.x1=x1;
        this.x2=x2;
        this.y1=y1;
        this.y2=y2;
    }

    /**
     * @return the texture this part points to
     */
    public Texture getTexture() {
        return texture;
    }
    
    /**
     * @return The approx width of this texture's part
     */
    public int getWidth() {
        // Coordinate order does not matter here: x1=0.75, x2=0.25 on a 1024-wide texture gives
        // 512. The cast truncates.
        return (int)(Math.abs(x1-x2)*texture.getWidth());
    }
    
    /**
     * @return The approx height of this texture's part
     */
    public int getHeight() {
        return (int)(Math.abs(y1-y2)*texture.getHeight());
    }

    
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof TexturePart)) {
            return false;
        }
        final TexturePart other = (TexturePart) obj;
        // Textures match by reference or equals, while coordinates must be exactly equal.
        if ((this.texture == other.texture || (this.texture != null && other.texture != null && this.texture.equals(other.texture)))
        	&& this.x1 == other.x1
            && this.y1 == other.y1
            && this.x2 == other.x2
            && this.y2 == other.y2) {
            return true;
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 7;
        // y2 is not hashed, so parts that differ only in y2 share a hash but still compare
        // unequal.
        hash = 47 * hash + Objects.hashCode(this.texture);
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.x1) ^ (Double.doubleToLongBits(this.x1) >>> 32));
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.y1) ^ (Double.doubleToLongBits(this.y1) >>> 32));
        hash = 47 * hash + (int) (Double.doubleToLongBits(this.x2) ^ (Double.doubleToLongBits(this.x2) >>> 32));
        return hash;
    }


	/**
	 * @return the x1
	 */
	public double getX1() {
		return x1;
	}


	/**
	 * @return the y1
	 */
	public double getY1() {
		return y1;
	}


	/**
	 * @return the x2
	 */
	public double getX2() {
		return x2;
	}


	/**
	 * @return the y2
	 */
	public double getY2() {
		return y2;
	}
    
}
