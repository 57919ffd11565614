/*
 * Supplies the sixteen compartment coefficients and the starting state that a decompression model
 * is built from. The table constructor turns a chosen table into M-value lines, and assumes air
 * with tissues in balance at the surface. The model constructor captures a running model's lines,
 * its present tissue pressures, initial pressure and inspired fraction, so that state can be read
 * back later. Callers read values by compartment and column, and check hasLoadings before
 * getLoading.
 */
package com.galrelin.common.simulation;

/**
 * Tissue table of the nitrogen model, with optional saved tissue pressures. The tables give, per
 * compartment, the half-time in minutes and the coefficients a (bar) and b of the M-value line
 * M = a + P / b of Buhlmann's ZH-L16 nitrogen compartments (variants A, B and C). The models work
 * in technical atmospheres: a is turned into them, and the surface M-value is taken at sea level
 * (1.0332).
 */
public class GasMix {
	/**
	 * Columns are half-time, a and b. For the first row the constructor gives a surface M-value of
	 * 1.2599 / 0.980665 + 1.0332 / 0.5050 = 3.33 and a slope of 1 / 0.5050 = 1.98.
	 */
	public static final float[][] DEFAULT = {
		{ 4.0f, 1.2599f, 0.5050f },
		{ 8.0f, 1.0000f, 0.6514f },
		{ 12.5f, 0.8618f, 0.7222f },
		{ 18.5f, 0.7562f, 0.7825f },
		{ 27.0f, 0.6667f, 0.8126f },
		{ 38.3f, 0.5933f, 0.8434f },
		{ 54.3f, 0.5282f, 0.8693f },
		{ 77.0f, 0.4701f, 0.8910f },
		{ 109.0f, 0.4187f, 0.9092f },
		{ 146.0f, 0.3798f, 0.9222f },
		{ 187.0f, 0.3497f, 0.9319f },
		{ 239.0f, 0.3223f, 0.9403f },
		{ 305.0f, 0.2971f, 0.9477f },
		{ 390.0f, 0.2737f, 0.9544f },
		{ 498.0f, 0.2523f, 0.9602f },
		{ 635.0f, 0.2327f, 0.9653f }
	};
	/**
	 * Same half-times and b as DEFAULT, with a lower in some compartments. That lowers their
	 * surface M-values and so shortens their no-decompression limits.
	 */
	public static final float[][] MVALUES_CONSERVATIVE = {
		{ 4.0f, 1.2599f, 0.5050f },
		{ 8.0f, 1.0000f, 0.6514f },
		{ 12.5f, 0.8618f, 0.7222f },
		{ 18.5f, 0.7562f, 0.7825f },
		{ 27.0f, 0.6667f, 0.8126f },
		{ 38.3f, 0.5600f, 0.8434f },
		{ 54.3f, 0.4947f, 0.8693f },
		{ 77.0f, 0.4500f, 0.8910f },
		{ 109.0f, 0.4187f, 0.9092f },
		{ 146.0f, 0.3798f, 0.9222f },
		{ 187.0f, 0.3497f, 0.9319f },
		{ 239.0f, 0.3223f, 0.9403f },
		{ 305.0f, 0.2850f, 0.9477f },
		{ 390.0f, 0.2737f, 0.9544f },
		{ 498.0f, 0.2523f, 0.9602f },
		{ 635.0f, 0.2327f, 0.9653f }
	};
	/**
	 * a is lower still than in MVALUES_CONSERVATIVE for the compartments from the 27-minute one to
	 * the 498-minute one, giving earlier limits in those compartments.
	 */
	public static final float[][] MVALUES_MORE_CONSERVATIVE = {
		{ 4.0f, 1.2599f, 0.5050f },
		{ 8.0f, 1.0000f, 0.6514f },
		{ 12.5f, 0.8618f, 0.7222f },
		{ 18.5f, 0.7562f, 0.7825f },
		{ 27.0f, 0.6200f, 0.8126f },
		{ 38.3f, 0.5043f, 0.8434f },
		{ 54.3f, 0.4410f, 0.8693f },
		{ 77.0f, 0.4000f, 0.8910f },
		{ 109.0f, 0.3750f, 0.9092f },
		{ 146.0f, 0.3500f, 0.9222f },
		{ 187.0f, 0.3295f, 0.9319f },
		{ 239.0f, 0.3065f, 0.9403f },
		{ 305.0f, 0.2835f, 0.9477f },
		{ 390.0f, 0.2610f, 0.9544f },
		{ 498.0f, 0.2480f, 0.9602f },
		{ 635.0f, 0.2327f, 0.9653f }
	};

	// Per compartment: half-time, surface M-value, M-value slope, b
	private float[][] coefficients = new float[16][4];
	/**
	 * Null unless given or captured from a model; getLoading then throws NullPointerException, so
	 * callers check hasLoadings first.
	 */
	private float[] loadings;
	private float initialPressure;
	private float inspiredFraction;

	public GasMix(float[][] table) {
		this(table, null);
	}

	public GasMix(float[][] table, float[] loadings) {
		// Reads exactly the first 16 rows, each with at least three columns; a shorter table
		// throws.
		for (int i = 0; i < 16; i++) {
			coefficients[i][0] = table[i][0];
			// a is divided by 0.980665 to go from bar to technical atmospheres, then the line is
			// evaluated at 1.0332.
			coefficients[i][1] = table[i][1] / 0.980665f + 1.0332f / table[i][2];
			coefficients[i][2] = 1 / table[i][2];
			coefficients[i][3] = table[i][2];
		}
		this.loadings = loadings;
		// Air, and tissues in balance with it at the surface less the water vapour pressure
		inspiredFraction = 0.79f;
		// 0.79 * (1.0332 - 0.0627) = 0.7667, the same for every table.
		initialPressure = inspiredFraction * (1.0332f - 0.0627f);
	}

	/**
	 * The model's table, fractions and present tissue pressures.
	 */
	public GasMix(DecompressionModel model) {
		loadings = new float[16];
		for (int i = 0; i < 16; i++) {
			Compartment c = model.getCompartment(i);
			// Each row is a new array holding the model's values, in the column order the table
			// constructor uses.
			coefficients[i] = new float[] { c.halfTime, c.surfaceMValue, c.mValueSlope, c.extraCoefficient };
			loadings[i] = c.tissuePressure;
		}
		initialPressure = model.getInitialPressure();
		inspiredFraction = model.getInspiredFraction();
	}

	public float getInitialPressure() {
		return initialPressure;
	}

	public float getInspiredFraction() {
		return inspiredFraction;
	}

	public float getCoefficient(int compartment, int column) {
		return coefficients[compartment][column];
	}

	public boolean hasLoadings() {
		return loadings != null;
	}

	public float getLoading(int compartment) {
		return loadings[compartment];
	}
}
