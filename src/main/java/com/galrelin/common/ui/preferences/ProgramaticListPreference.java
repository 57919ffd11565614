/*
 * Behaves exactly as ListPreference; only the class differs.
 */
package com.galrelin.common.ui.preferences;

import android.content.Context;
import android.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference declared in XML whose entries and values are set in code.
 */
public class ProgramaticListPreference extends ListPreference {

	/**
	 * Only the inflation constructor exists, so the class is created from XML.
	 */
	public ProgramaticListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
