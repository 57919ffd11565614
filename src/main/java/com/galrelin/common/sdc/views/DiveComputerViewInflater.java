/*
 * Static helpers that each inflate one dive computer layout resource and append a new instance of
 * it to the given parent, returning the inflated view for the caller to wire up. They share no
 * state, so each call adds another copy even if one is already present.
 */
package com.galrelin.common.sdc.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.galrelin.common.camera.util.CameraViews;
import com.galrelin.common.sdc.R;

public class DiveComputerViewInflater extends CameraViews {

	public static View addGaugeDisplay(ViewGroup parent, LayoutInflater inflater) {
		// Inflating with a null root leaves the layout's own top-level layout_ attributes
		// unapplied, and addView then gives the view the parent's default layout parameters. The
		// same holds for every helper here.
		View childView = inflater.inflate(R.layout.include_dcc_gauge_display, null);
		parent.addView(childView);				
		return childView;	
	}

	public static View addComputerDisplay(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_computer_display, null);
		parent.addView(childView);				
		return childView;	
	}
	
	public static View addSimControls(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_sim_controls, null);
		parent.addView(childView);
		return childView;
	}	
	
	public static View addConnectionWarning(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_connection_warning, null);
		parent.addView(childView);
		return childView;
	}	
	
	public static View addBars(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_bars, null);
		parent.addView(childView);
		return childView;
	}	
	
	public static View addWarningText(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_warning_text, null);
		parent.addView(childView);
		return childView;
	}		
	
	public static View addExtended(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_extended, null);
		parent.addView(childView);
		return childView;
	}

	public static View addAltDisplay(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_alt_display, null);
		parent.addView(childView);
		return childView;
	}
	
	public static View addAltDisplaySide(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_alt_display_side, null);
		parent.addView(childView);
		return childView;
	}
	
	public static ImageView addGraphView(ViewGroup parent, LayoutInflater inflater) {
		// The graph layout's top element must be an ImageView, or this cast throws
		// ClassCastException before anything is added to the parent.
		ImageView childView = (ImageView) inflater.inflate(R.layout.include_dcc_graph_view, null);
		parent.addView(childView);
		return childView;
	}
	
	public static View addMapView(ViewGroup parent, LayoutInflater inflater) {
		View childView = inflater.inflate(R.layout.include_dcc_map_view, null);
		parent.addView(childView);
		return childView;
	}		
}
