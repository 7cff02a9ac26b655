/*
 * Plain holder for the four limits of a latitude/longitude box, filled through the setters and
 * read through the getters. The setters store values exactly as given, and a limit that was never
 * set reads as 0.
 */
package unnamed;

/**
 * Latitude and longitude limits of a box around a point, in degrees (TimeUtil.boundingBox).
 */
public class Bounds {

	private float latMax;
	private float latMin;
	private float lonMax;
	private float lonMin;

	public Bounds() {
	}

	public void setLatMax(float latMax) {
		this.latMax = latMax;
	}

	public void setLatMin(float latMin) {
		this.latMin = latMin;
	}

	public void setLonMax(float lonMax) {
		this.lonMax = lonMax;
	}

	public void setLonMin(float lonMin) {
		this.lonMin = lonMin;
	}

	public float getMinLatitude() {
		return latMin;
	}

	public float getMaxLatitude() {
		return latMax;
	}

	public float getMinLongitude() {
		return lonMin;
	}

	public float getMaxLongitude() {
		return lonMax;
	}
}
