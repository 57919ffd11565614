package com.galrelin.common.mapping;

import android.graphics.PointF;

import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.ValueHolder;

/**
 * Maps UTM coordinates inside a single zone to fractional positions on a georeferenced image.
 */
public class GeoReference extends Serializable
{
	private double neNorth;
	private double neEast;
	private double swNorth;
	private double swEast;
	private int utmZone;
	private boolean northern;

	public GeoReference()
	{
		// Zero-size bounds in zone 1, northern hemisphere.
		this(0, 0, 0, 0, 1, true);
	}

	/**
	 * Create a georeference for an image with the given bounds.
	 * @param neNorth UTM northing for the top pixel edge
	 * @param neEast UTM easting for the right pixel edge
	 * @param swNorth UTM northing for the bottom pixel edge
	 * @param swEast UTM easting for the left pixel edge
	 * @param utmZone The utm zone of the reference
	 * @param utmNorth True if the reference is for a northern zone, false if the zone is southern
	 */
	public GeoReference(double neNorth, double neEast, double swNorth, double swEast, int utmZone, boolean utmNorth)
	{
		this.neNorth = neNorth;
		this.neEast = neEast;
		this.swNorth = swNorth;
		this.swEast = swEast;
		this.utmZone = utmZone;
		this.northern = utmNorth;

		normalizeBounds();
	}

	/**
	 * Swap given values if necessary to ensure that NE is the top right and SW is the bottom left of the bounds
	 */
	private void normalizeBounds()
	{
		// Afterwards the NE values are never below the SW values, whatever order the caller
		// passed.
		if (neNorth < swNorth)
		{
			double tmp = neNorth;
			neNorth = swNorth;
			swNorth = tmp;
		}
		if (neEast < swEast)
		{
			double tmp = neEast;
			neEast = swEast;
			swEast = tmp;
		}
	}

	/**
	 * Project a given UTM coordinate into the georeferenced image
	 * @param north The northing coordinate
	 * @param east The easting coordinate
	 * @param zone The utm zone of the given coordinates
	 * @param isNorth True if the northing is from the northern hemisphere
	 * @return The projected point, or null if the zone does not match
	 */
	public PointF project(double north, double east, int zone, boolean isNorth)
	{
		PointF point;

		//Make sure the given zone matches this zone
		if (zone != utmZone)
			point = null;
		else
		{
			//Flip the northing if the hemispheres differ
			if (northern ^ isNorth)
				north *= -1;

			point = new PointF();
			// 0 at the NE edge and 1 at the SW edge; e.g. east 500 with swEast 0 and neEast 1000
			// gives (500-1000)/(0-1000) = 0.5. Points outside the bounds give values outside 0..1.
			point.x = (float)((east - neEast)/(swEast - neEast));
			point.y = (float)((north - neNorth)/(swNorth - neNorth));
		}

		return point;
	}

	@Override
	public void writeFields(SerializeWriter writer)
	{
		writer.write("NE_north", neNorth);
		writer.write("NE_east", neEast);
		writer.write("SW_north", swNorth);
		writer.write("SW_east", swEast);
		writer.write("utm_zone", utmZone);
		writer.write("utm_north", northern);
	}

	@Override
	public boolean readFields(SerializeReader reader)
	{
		ValueHolder<Double> dbl = new ValueHolder<Double>();
		ValueHolder<Integer> intHolder = new ValueHolder<Integer>();
		ValueHolder<Boolean> boolHolder = new ValueHolder<Boolean>();

		reader.readDouble("NE_north", dbl);
		neNorth = dbl.get();
		reader.readDouble("NE_east", dbl);
		neEast = dbl.get();
		reader.readDouble("SW_north", dbl);
		swNorth = dbl.get();
		reader.readDouble("SW_east", dbl);
		swEast = dbl.get();

		reader.readInt("utm_zone", intHolder);
		utmZone = intHolder.get();
		reader.readBoolean("utm_north", boolHolder);
		northern = boolHolder.get();

		// Stored corners are normalized again, as a row may hold them swapped.
		normalizeBounds();

		return true;
	}
}
