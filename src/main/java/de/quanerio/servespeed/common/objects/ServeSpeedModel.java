/*
 * Estimates a tennis serve's travel distance and speeds from a court point, a flight time and the
 * current player profile. applyProfile takes height, serve type and skill from a profile and
 * reruns updateFromPoint on the last stored point. updateFromPoint mirrors and shifts the point,
 * subtracts a spin lift and adds a height offset to get a 3D range kept in serveDistance.
 * calcSpeed reads serveDistance, so updateFromPoint must run first; it then fills average, peak
 * and final speeds in km/h and display texts in the units chosen in Settings. The getters turn
 * km/h into mph by multiplying by 0.6213712 when metric speed is off.
 */
package de.quanerio.servespeed.common.objects;

import android.graphics.PointF;
import android.util.Log;
import de.quanerio.servespeed.common.config.Settings;

public class ServeSpeedModel extends Player {
	/**
	 * Indexed by skill and added to the vertical offset in updateFromPoint, so skill must be 0 to
	 * 3.
	 */
	private static final float[] heightOffsets = { 0.0f, 0.2f, 0.1f, 0.0f };
	/**
	 * Indexed [serveType][skill]; the last row is all zero, so a serve type of 4 gives
	 * zero drag.
	 */
	private static final float[][] dragCoefficients = {
	{ 0.019971972f, 0.019971972f, 0.019971972f, 0.019971972f },
			{ 0.019971972f, 0.020335099f, 0.021061352f, 0.021061352f },
			{ 0.019971972f, 0.023240114f, 0.022150733f, 0.021061352f },
			{ 0.019971972f, 0.026145129f, 0.024692621f, 0.023240114f },
			{ 0f, 0f, 0f, 0f } };

	/**
	 * Indexed [serveType][skill] like dragCoefficients; updateFromPoint subtracts the entry from
	 * the point's y as a lift correction.
	 */
	private static final float[][] spinFactors = { { 0.0f, 0.0f, 0.0f, 0.0f },
			{ 0.0f, 0.4f, 0.2f, 0.0f },
			{ 0.0f, 0.3f, 0.15f, 0.0f },
			{ 0.0f, 0.2f, 0.1f, 0.0f },
			{ 0.0f, 0.0f, 0.0f, 0.0f } };

	static final float[] speedTable = {
	60.42905f, 61.893204f, 63.35422f, 64.8183f, 66.28234f, 67.74327f,
			69.20725f, 70.66813f, 72.13206f, 73.590965f, 75.05177f,
			76.51564f, 77.97642f, 79.44024f, 80.906044f, 82.366776f,
			83.83055f, 85.29126f, 86.755005f, 88.21874f, 89.67941f,
			91.14312f, 92.603775f, 94.06746f, 95.52614f, 96.98676f,
			98.45042f, 99.91103f, 101.37467f, 102.83527f, 104.2989f,
			105.762505f, 107.22309f, 108.68872f, 110.14929f, 111.612885f,
			113.07646f, 114.537025f, 116.00059f, 117.45614f, 118.9197f,
			120.383255f, 121.843796f, 123.307335f, 124.76787f, 126.2314f,
			127.69493f, 129.15546f, 130.61897f, 132.0795f, 133.54301f,
			135.00652f, 136.46907f, 137.93259f, 139.39308f, 140.85158f,
			142.31508f, 143.77557f, 145.23906f, 146.69955f, 148.16304f,
			149.62653f, 151.08702f, 152.55049f, 154.01097f, 155.47444f,
			156.93494f, 158.39839f, 159.86186f, 161.32234f, 162.7808f,
			164.24333f, 165.70679f, 167.17024f, 168.63072f, 170.09416f,
			171.55464f, 173.01808f, 174.48154f, 175.942f, 177.40544f,
			178.8659f, 180.32935f, 181.79279f, 183.25325f, 184.71169f,
			186.17213f, 187.63557f, 189.09901f, 190.55946f, 192.02496f,
			193.48541f, 194.94884f, 196.41226f, 197.87273f, 199.33615f,
			200.7966f, 202.26003f, 203.72343f, 205.18388f, 206.6423f,
			208.10275f, 209.56618f, 211.02959f, 212.49004f, 213.95345f,
	};
	static final float[] coefficientTable = {
	1.323465f, 1.318433f, 1.313651f, 1.3091f, 1.304765f, 1.30063f,
			1.296682f, 1.292909f, 1.289299f, 1.285693f, 1.282382f,
			1.279205f, 1.276155f, 1.273223f, 1.270234f, 1.267524f,
			1.264914f, 1.262399f, 1.259973f, 1.257631f, 1.25537f,
			1.253185f, 1.251073f, 1.24903f, 1.24694f, 1.245027f,
			1.243173f, 1.241376f, 1.239633f, 1.237942f, 1.2363f,
			1.234706f, 1.233158f, 1.231531f, 1.23007f, 1.228648f,
			1.227264f, 1.225917f, 1.224606f, 1.223238f, 1.221994f,
			1.220782f, 1.219599f, 1.218446f, 1.217321f, 1.216223f,
			1.215151f, 1.214104f, 1.213082f, 1.212082f, 1.211106f,
			1.210151f, 1.209124f, 1.208212f, 1.20732f, 1.206372f,
			1.205518f, 1.204682f, 1.203864f, 1.203062f, 1.202277f,
			1.201507f, 1.200753f, 1.200014f, 1.199289f, 1.198578f,
			1.197881f, 1.197197f, 1.196526f, 1.195868f, 1.195157f,
			1.194446f, 1.193824f, 1.193214f, 1.192614f, 1.192025f,
			1.191446f, 1.190878f, 1.190319f, 1.189769f, 1.189229f,
			1.188698f, 1.188176f, 1.187662f, 1.187157f, 1.186603f,
			1.186115f, 1.185634f, 1.185161f, 1.184695f, 1.184172f,
			1.183721f, 1.183277f, 1.18284f, 1.182409f, 1.181985f,
			1.181567f, 1.181156f, 1.18075f, 1.18035f, 1.179906f,
			1.179518f, 1.179136f, 1.178759f, 1.178387f, 1.178021f,
	};

	static final float[] rateTable = {
	0.028607f, 0.028236f, 0.027917f, 0.027586f, 0.027273f, 0.027003f,
			0.026721f, 0.026479f, 0.026224f, 0.025978f, 0.02577f,
			0.025548f, 0.025359f, 0.025156f, 0.024976f, 0.02481f,
			0.024631f, 0.024479f, 0.024313f, 0.024154f, 0.024019f,
			0.023871f, 0.023747f, 0.023609f, 0.023475f, 0.023364f,
			0.023239f, 0.023136f, 0.02302f, 0.022923f, 0.022814f,
			0.022709f, 0.022621f, 0.022532f, 0.02245f, 0.022356f,
			0.022265f, 0.02219f, 0.022104f, 0.022032f, 0.02195f,
			0.021871f, 0.021806f, 0.021731f, 0.02167f, 0.021598f,
			0.021528f, 0.021472f, 0.021405f, 0.021352f, 0.021289f,
			0.021227f, 0.021185f, 0.021126f, 0.021079f, 0.021021f,
			0.020966f, 0.020922f, 0.020869f, 0.020827f, 0.020776f,
			0.020727f, 0.020688f, 0.02064f, 0.020603f, 0.020557f,
			0.020522f, 0.020477f, 0.020434f, 0.020401f, 0.020358f,
			0.020332f, 0.020292f, 0.020252f, 0.020223f, 0.020184f,
			0.020156f, 0.020119f, 0.020083f, 0.020055f, 0.02002f,
			0.019994f, 0.019961f, 0.019927f, 0.019903f, 0.01987f,
			0.019846f, 0.019815f, 0.019784f, 0.019762f, 0.019737f,
			0.019716f, 0.019687f, 0.019659f, 0.019638f, 0.019611f,
			0.019591f, 0.019564f, 0.019538f, 0.019519f, 0.019492f,
			0.019474f, 0.019449f, 0.019425f, 0.019407f, 0.019384f,
	};

	/**
	 * Stored in metres; applyProfile divides the profile height by 100, so 182 becomes 1.82.
	 */
	protected float playerHeight = 1.82f;
	/**
	 * Used as the row index into dragCoefficients and spinFactors, so it must be 0 to 4.
	 */
	protected int serveType = 1;
	/**
	 * Used as the column index into all three per-skill tables, so it must be 0 to 3.
	 */
	protected int skill = 1;
	protected float releaseHeight = 0.8f; // in metres
	protected int flightTime = 0;
	protected float avgSpeedKmh = 0;
	protected float peakSpeedKmh = 0;
	protected float finalSpeedKmh = 0;
	protected String avgSpeedText = "";
	protected String peakSpeedText = "";
	protected String finalSpeedText = "";
	protected String distanceText = null;
	/**
	 * Kept so that applyProfile can recompute the distance after a profile change; it stays null
	 * until a point is accepted.
	 */
	protected PointF lastPoint = null;
	protected float serveDistance = 0.0f;

	public ServeSpeedModel(String name) {
		super(name);
		applyProfile(Settings.getPlayerProfile());
	}

	/**
	 * Rounds half up to one decimal, e.g. 7.416 gives 74.16, which rounds to 74 and becomes 7.4.
	 */
	private static final float roundToTenth(double d) {
		return Math.round(d * 10.0) / 10.0f;
	}

	private static final float roundFloatToTenth(float s) {
		return Math.round(s * 10.0f) / 10.0f;
	}

	/**
	 * initSpeed is not used; the result depends only on drag, distance s and the flight time, and
	 * is converted to km/h by the factor 3.6.
	 */
	private final float computeSpeed(float initSpeed, float drag, float s) {
		// Example: drag 0.020335099, s 20 and flightTime 500 give exp(0.4067) - 1 = 0.50185, times
		// 1000 divided by 10.1675, which is 49.36 m/s, returned as 177.7 km/h.
		float f = (float) ((Math.exp(drag * s) - 1.0)
				* 1000.0 / (flightTime * drag));
		return f * 3600.0f / 1000.0f;
	}

	private static final String formatSpeed(float s) {
		return String.valueOf(roundFloatToTenth(s));
	}

	/**
	 * Same as getPeakSpeed, but the caller picks the unit instead of Settings.
	 */
	public final float speedFor(boolean metric) {
		if (metric) {
			return peakSpeedKmh;
		}
		return peakSpeedKmh * 0.6213712f;
	}

	/**
	 * Reapplies the last point so the distance reflects the new height, serve type and skill, then
	 * sends a notification.
	 */
	public final void applyProfile(TennisPlayerProfile profile) {
		setName(profile.getName());
		playerHeight = profile.height / 100f;
		serveType = profile.serveType;
		skill = profile.skill;
		Log.d("TPL", "changed player profile");
		// During construction lastPoint is still null, so this call returns false and leaves
		// serveDistance at 0.
		updateFromPoint(lastPoint);
		sendMessage(4211271);
	}

	public boolean updateFromPoint(PointF point) {
		// Rejects null points, points at or beyond x = -4.115 and points with y at or below 0,
		// without changing lastPoint or serveDistance.
		if (point == null || point.x <= -4.115f || point.y <= 0) {
			return false;
		}
		double x = point.x, y = point.y;
		// The raw point is stored before any correction, so reapplying it later starts from the
		// same input.
		lastPoint = point;

		// mirror points on the near half of the court
		if (x < 4.115f)
			x = (4.115f + 4.115f) - x;

		// correct by positions
		x = x - (4.115f - releaseHeight);

		// correct lift
		y = y - spinFactors[serveType][skill];

		// Example with point (10, 2), release height 0.8 and serve type 1, skill 1: x = 10 - 3.315
		// = 6.685 and y = 2 - 0.4 = 1.6, so range2d is about 6.874.
		double range2d = Math.sqrt(x * x + y * y);

		// add height derived from the player's height
		double offSetY = 0.4f + playerHeight * 1.2f
				+ heightOffsets[skill];
		// Continuing the example with height 1.82: offSetY = 0.4 + 2.184 + 0.2 = 2.784, so range =
		// sqrt(47.25 + 7.75), about 7.416.
		float range = (float) Math.sqrt(range2d * range2d + offSetY * offSetY);
		// Returns true only when the distance changes, so reapplying the same point with an
		// unchanged profile returns false.
		if (range != serveDistance) {
			serveDistance = range;
			return true;
		}
		return false;
	}

	/**
	 * On success copies the other model's state and recomputes with its flight time; otherwise
	 * clears all results.
	 */
	public boolean copyFrom(ServeSpeedModel o) {
		if (super.adoptName(o)) {
			playerHeight = o.playerHeight;
			serveType = o.serveType;
			skill = o.skill;
			releaseHeight = o.releaseHeight;
			serveDistance = o.serveDistance;
			lastPoint = o.lastPoint;
			// All fields are copied before this call because calcSpeed reads serveDistance,
			// serveType and skill.
			calcSpeed(o.flightTime);
			return true;
		}
		calcSpeed(0);
		return false;
	}

	/**
	 * Clears all results first, so a flight time of 250 ms or less leaves every text null and
	 * returns 0.
	 */
	public float calcSpeed(int flightTime) {
		peakSpeedText = null;
		avgSpeedText = null;
		finalSpeedText = null;
		avgSpeedKmh = 0;
		peakSpeedKmh = 0;
		finalSpeedKmh = 0;
		this.flightTime = flightTime;
		// Only flight times above 250 ms are computed; shorter ones give zero speeds.
		if (flightTime > 250) {
			try {
				// determine from the distance and the flight time
				avgSpeedKmh = roundFloatToTenth((serveDistance * 1000f
						/ flightTime * 3.6f));

				float drag = dragCoefficients[serveType][skill];
				peakSpeedKmh = computeSpeed(avgSpeedKmh, drag, serveDistance);

				// determine final speed: V = Vo / (1 + a*Vo*t)
				finalSpeedKmh = peakSpeedKmh / (drag * serveDistance + 1.0f);

				final String speedUnit = (Settings.isMetricSpeed() ? " kmh"
						: " mph");
				final String distUnit = (Settings.isMetricDistance() ? " m"
						: " ft");
				final float distance = (Settings.isMetricDistance() ? serveDistance
						: 3.28084f * serveDistance);

				avgSpeedText = "V avg: " + formatSpeed(getAvgSpeed())
						+ speedUnit;
				// Peak and final texts are rounded to whole numbers, while the average text keeps
				// one decimal.
				peakSpeedText = Math.round(getPeakSpeed()) + speedUnit;
				finalSpeedText = Math.round(getFinalSpeed()) + speedUnit;
				distanceText = String.valueOf(roundToTenth(distance))
						+ distUnit;
			} catch (Exception ex) {
				// On an exception, any fields set before it keep their values, and the average
				// computed so far is still returned.
				Log.e("TPL", "calcSpeed " + flightTime, ex);
			}
			return avgSpeedKmh;
		}
		return 0;
	}

	public final int getServeType() {
		return serveType;
	}

	public final float getCourtWidth() {
		return 8.23f;
	}

	public final float getCourtLength() {
		return 23.77f;
	}

	public final String getHeightText() {
		return Settings.formatLength(playerHeight);
	}

	public final String getAvgSpeedText() {
		return avgSpeedText;
	}

	public final String getPeakSpeedText() {
		return peakSpeedText;
	}

	public final float getAvgSpeed() {
		if (Settings.isMetricSpeed()) {
			return avgSpeedKmh;
		}
		return avgSpeedKmh * 0.6213712f;
	}

	public final float getPeakSpeed() {
		if (Settings.isMetricSpeed()) {
			return peakSpeedKmh;
		}
		return peakSpeedKmh * 0.6213712f;
	}

	public final float getFinalSpeed() {
		if (Settings.isMetricSpeed()) {
			return finalSpeedKmh;
		}
		return finalSpeedKmh * 0.6213712f;
	}

	/**
	 * Only the distance is cleared, so the next accepted point returns true from updateFromPoint
	 * unless its range is 0.
	 */
	public void reset() {
		serveDistance = 0;
	}
}
