/*
 * Holds what the diver enters about a dive, plus a SiteRef that names a site by id and name and
 * may also hold the resolved DiveSite. writeFields stores the date as text in DATE_FORMAT, the
 * suit enums by name, and the site inline only when resolved; readFields reverses this. setSite
 * keeps the three SiteRef fields in step. DiveLogStore copies title, date, log number and the site
 * id and name into its own columns.
 */
package com.galrelin.common.divelog.log;

import android.net.Uri;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.util.CalendarDate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

/**
 * What the diver enters about a dive: title, number, date, temperatures, site, gear and the media
 * taken. Temperatures are in degrees Celsius, weights in kilograms and suit thickness in mm.
 */
public class DiveLogUserData extends Serializable {
	/**
	 * Fixed-width and zero-padded, so text comparison orders dates in time and the first 10
	 * characters are the day; DiveLogStore relies on both.
	 */
	public static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	public enum SuitType {
		None,
		Wetsuit,
		Semidry,
		Drysuit
	}

	public enum SuitForm {
		Full,
		Shorty
	}

	/**
	 * The site a log names. Its site is null while the log names a site that is not resolved.
	 */
	public static class SiteRef {
		/**
		 * Package-private so setSite and readFields can set them; an id of 0 means no site, and
		 * DiveLogStore only looks up ids above 0.
		 */
		int siteId;
		String siteName;
		DiveSite site;

		public DiveSite getSite() { return site; }
		public int getSiteId() { return siteId; }
		public String getSiteName() { return siteName; }
	}

	private String title;
	private int logNumber;
	private CalendarDate startDate;
	private float startTemperature;
	private float minTemperature;
	private SiteRef siteRef;
	private SuitType suitType;
	private SuitForm suitForm;
	private String suitBrand;
	private float suitThickness;
	private float weights;
	private String bcdModel;
	private String bcdType;
	private List<Uri> media;

	public DiveLogUserData() {
		// Defaults match what readFields falls back to for missing suit fields: None and Full.
		startDate = new CalendarDate();
		siteRef = new SiteRef();
		suitType = SuitType.None;
		suitForm = SuitForm.Full;
		media = new ArrayList<Uri>();
	}

	public String getTitle() { return title; }
	public void setTitle(String title) { this.title = title; }
	public int getLogNumber() { return logNumber; }
	public void setLogNumber(int logNumber) { this.logNumber = logNumber; }
	public CalendarDate getStartDate() { return startDate; }
	public void setDate(CalendarDate date) { this.startDate = date; }
	public float getStartTemperature() { return startTemperature; }
	public void setStartTemperature(float startTemperature) { this.startTemperature = startTemperature; }
	public float getMinTemperature() { return minTemperature; }
	public void setMinTemperature(float minTemperature) { this.minTemperature = minTemperature; }
	public SiteRef getSiteRef() { return siteRef; }
	/**
	 * Null while the named site is not resolved.
	 */
	public DiveSite getSite() { return siteRef.site; }
	public SuitType getSuitType() { return suitType; }
	public void setSuitType(SuitType suitType) { this.suitType = suitType; }
	public SuitForm getSuitForm() { return suitForm; }
	public void setSuitForm(SuitForm suitForm) { this.suitForm = suitForm; }
	public String getSuitBrand() { return suitBrand; }
	public void setSuitBrand(String suitBrand) { this.suitBrand = suitBrand; }
	public float getSuitThickness() { return suitThickness; }
	public void setSuitThickness(float suitThickness) { this.suitThickness = suitThickness; }
	public float getWeights() { return weights; }
	public void setWeights(float weights) { this.weights = weights; }
	public String getBcdModel() { return bcdModel; }
	public void setBcdModel(String bcdModel) { this.bcdModel = bcdModel; }
	public String getBcdType() { return bcdType; }
	public void setBcdType(String bcdType) { this.bcdType = bcdType; }
	/**
	 * Media are not written by writeFields; DiveLogStore.saveMedia keeps media URIs in their own
	 * table.
	 */
	public void setMedia(List<Uri> media) { this.media = media; }

	/**
	 * Names the site and resolves it; null clears both.
	 */
	public void setSite(DiveSite site) {
		// All three set together so the stored id and name always describe the resolved site; null
		// gives id 0 and a null name.
		siteRef.site = site;
		siteRef.siteId = site != null ? site.getId() : 0;
		siteRef.siteName = site != null ? site.getName() : null;
	}

	@Override
	public void writeFields(SerializeWriter writer) throws SerializeException {
		writer.write("title", title);
		writer.write("log_number", logNumber);
		// startDate must not be null here.
		writer.write("start_date", startDate.formatPattern(DATE_FORMAT));
		writer.write("start_temperature", startTemperature);
		writer.write("min_temperature", minTemperature);
		writer.write("site_id", siteRef.siteId);
		writer.write("site_name", siteRef.siteName);
		// Id and name are always written, so a reader can still name a site whose object was not
		// stored.
		if (siteRef.site != null) writer.writeObject("site", siteRef.site);
		// toString gives the constant's name, which valueOf in readFields turns back into the
		// constant.
		writer.write("suit_type", suitType.toString());
		writer.write("suit_form", suitForm.toString());
		writer.write("suit_brand", suitBrand);
		writer.write("suit_thickness", suitThickness);
		writer.write("weights", weights);
		writer.write("bcd_model", bcdModel);
		writer.write("bcd_type", bcdType);
	}

	@Override
	public boolean readFields(SerializeReader reader) {
		ValueHolder<String> text = new ValueHolder<String>();
		ValueHolder<Integer> number = new ValueHolder<Integer>();
		ValueHolder<Float> value = new ValueHolder<Float>();

		if (reader.readString("title", text)) title = text.get();
		if (reader.readInt("log_number", number) && number.get() != null) logNumber = number.get();
		// A missing date keeps the current one, but an unparseable date is replaced by a new
		// CalendarDate instead.
		if (reader.readString("start_date", text) && text.get() != null) {
			try {
				startDate = new CalendarDate(text.get(), DATE_FORMAT);
			} catch (ParseException e) {
				startDate = new CalendarDate();
			}
		}
		if (reader.readFloat("start_temperature", value) && value.get() != null) startTemperature = value.get();
		if (reader.readFloat("min_temperature", value) && value.get() != null) minTemperature = value.get();
		if (reader.readInt("site_id", number) && number.get() != null) siteRef.siteId = number.get();
		if (reader.readString("site_name", text)) siteRef.siteName = text.get();
		// The fresh site is kept only when the element exists; otherwise siteRef.site stays as it
		// was.
		DiveSite site = new DiveSite();
		if (reader.readObject("site", site)) siteRef.site = site;
		// Unlike the other fields, the suit fields reset to their defaults when missing; a name
		// that is no constant, such as "wetsuit" in lower case, makes valueOf throw
		// IllegalArgumentException.
		suitType = reader.readString("suit_type", text) && text.get() != null ? SuitType.valueOf(text.get()) : SuitType.None;
		suitForm = reader.readString("suit_form", text) && text.get() != null ? SuitForm.valueOf(text.get()) : SuitForm.Full;
		if (reader.readString("suit_brand", text)) suitBrand = text.get();
		if (reader.readFloat("suit_thickness", value) && value.get() != null) suitThickness = value.get();
		if (reader.readFloat("weights", value) && value.get() != null) weights = value.get();
		if (reader.readString("bcd_model", text)) bcdModel = text.get();
		if (reader.readString("bcd_type", text)) bcdType = text.get();
		// Always reports success.
		return true;
	}
}
