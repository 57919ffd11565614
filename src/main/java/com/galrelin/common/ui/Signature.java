/*
 * Holds a handwritten signature as a list of glyphs, each an ordered list of Stroke points with a
 * normalised position and a pressure. Points are built from MotionEvents. The whole structure is
 * written through the serialize package as nested glyph and stroke elements holding x, y and w
 * values, and deserialize rebuilds it from them. The Parcel constructor and CREATOR read it back
 * from a Parcel; a SerializeException there yields an empty signature.
 */
package com.galrelin.common.ui;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.MotionEvent;

import com.galrelin.common.serialize.Serializable;
import com.galrelin.common.serialize.SerializeException;
import com.galrelin.common.serialize.SerializeReader;
import com.galrelin.common.serialize.SerializeWriter;
import com.galrelin.common.serialize.ValueHolder;
import com.galrelin.common.ui.widgets.SignatureView;

import java.util.ArrayList;
import java.util.List;

public class Signature extends Serializable {

	public static class Stroke {
		public PointF position;
		public float pressure;
		
		public Stroke() {
			position = new PointF();
		}
		/**
		 * Only the first pointer is used. Coordinates are divided by the view's
		 * getSignatureSizeBaseline(), so stored positions are relative to that size, not pixels.
		 * With no pointers the point stays at 0,0 with pressure 0.
		 */
		public Stroke(MotionEvent evt, SignatureView view) {
			this();
			android.view.MotionEvent.PointerCoords coords = new android.view.MotionEvent.PointerCoords(); 
			if (evt.getPointerCount() > 0) {
				evt.getPointerCoords(0, coords);
				position.x = coords.x / view.getSignatureSizeBaseline();
				position.y = coords.y / view.getSignatureSizeBaseline();
				pressure = coords.pressure;
			}
		}
		
	}
	public static class Glyph extends ArrayList<Stroke> {}
	
	private List<Glyph> glyphs;
	
	public Signature() {
		glyphs = new ArrayList<Glyph>();
	}
	
	public int getGlyphCount() {
		return glyphs.size();
	}

	public Glyph getGlyph(int index) {
		return glyphs.get(index);
	}
	
	@Override
	public void serialize(SerializeWriter sw) throws SerializeException {
		// Pressure is written under the name w; deserialize reads the same three names in the same
		// order.
		for (Glyph glyph : glyphs) {
			sw.beginElement("glyph");
			for (Stroke stroke : glyph) {
				sw.beginElement("stroke");
				sw.write("x", stroke.position.x);
				sw.write("y", stroke.position.y);
				sw.write("w", stroke.pressure);
				sw.endElement();
			}
			sw.endElement();
		}
	}
	
	@Override
	public boolean deserialize(SerializeReader sr) {
		ValueHolder<Float> value = new ValueHolder<Float>();
		Object tag;
		Stroke s;
		Glyph glyph;

		// The list can be null here because the Parcel constructor does not create it.
		if (glyphs == null)
			glyphs = new ArrayList<Glyph>();
		else
			glyphs.clear();
		
		tag = sr.next(null, "glyph");
		while (tag != null) {
			glyph = addGlyph();
			Object strokeTag = sr.next(null, "stroke");
			while (strokeTag != null) {
				s = new Stroke();
				sr.readFloat("x", value);
				s.position.x = value.get();
				sr.readFloat("y", value);
				s.position.y = value.get();
				sr.readFloat("w", value);
				s.pressure = value.get();
				glyph.add(s);
				
				strokeTag = sr.next(strokeTag, "stroke");
			}
			
			tag = sr.next(tag, "glyph");
		}
		return true;
	}

	public Glyph addGlyph() {
		Glyph g = new Glyph();
		glyphs.add(g);
		return g;
	}
	
	public Signature(Parcel parcel) {
		super(parcel);
	}

	public static final Parcelable.Creator<Signature> CREATOR = new Parcelable.Creator<Signature>() {
		@Override
		public Signature createFromParcel(Parcel in) {
			return read(in);
		}

		@Override
		public Signature[] newArray(int size) {
			return createArray(size);
		}
		
		public Signature[] createArray(int size) {
			return new Signature[size];
		}
		
		// A read failure is printed and replaced by an empty Signature, so createFromParcel does
		// not return null.
		public Signature read(Parcel parcel) {
			Signature result;
			 
			try {
				result = new Signature(parcel);
			} catch (SerializeException e) {
				e.printStackTrace();
				result = new Signature();
			}
			return result;
		}

	};

}
