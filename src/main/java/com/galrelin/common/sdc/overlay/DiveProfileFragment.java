/*
 * A dive-computer overlay that adds an image view for the dive profile graph and redraws it from
 * each simulation sample. onCreateView places the image view in the overlay's frame and creates
 * the renderer. updateFromSimulation sizes the renderer once the view has been laid out, then
 * renders every sample into a bitmap that the view shows.
 */
package com.galrelin.common.sdc.overlay;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrelin.common.divelog.graph.DiveGraphData;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.DiveSample;

public class DiveProfileFragment extends DccOverlayFragment {
    
    private ImageView imageView;
    private DiveGraphData profileRenderer;

    @Override
    protected void updateFromSimulation(DiveSample sample) {
        super.updateFromSimulation(sample);

        // Samples can arrive while the fragment is detached, and the render call needs the
        // activity.
        if (!isAdded()) return;

        // Initialize the profile renderer once the image view has a size.
        if (!profileRenderer.isReady()) {
            // Before layout the image view has no size, so samples are dropped until it has one;
            // the renderer is set up with that size only while it reports not ready.
            if (imageView.getWidth() <= 0 || imageView.getHeight() <= 0) return;
            profileRenderer.setup(imageView.getWidth(), imageView.getHeight());
        }
        
        Bitmap bm = profileRenderer.render(sample, getActivity());
        imageView.setImageBitmap(bm);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        ViewGroup frameLayout = (ViewGroup)rootView.findViewById(R.id.frame);

        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The display metrics convert the dp margins below to pixels; for example, 160 dp is 320
        // px at a density of 2.
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        
        this.imageView = DiveComputerViewInflater.addGraphView(frameLayout, inflater);
        
        if (imageView != null) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // Together with ALIGN_PARENT_BOTTOM, this stretches the graph from under the large
            // mode layout down to the bottom of the frame.
            layoutParams.addRule(RelativeLayout.BELOW, R.id.layout_mode_large);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            
            layoutParams.rightMargin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 160, displayMetrics);
            layoutParams.topMargin = (int)TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            imageView.setLayoutParams(layoutParams);
        }
        
        // Made once per fragment instance and kept if the view is recreated.
        if (profileRenderer == null) {
            profileRenderer = new DiveGraphData();
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
