/*
 * Shows a live graph of the dive as an image inside an overlay fragment and redraws it on every
 * simulation update. onCreateView adds the image view to the inherited frame, pins it between the
 * mode display and the bottom edge, and creates the graph data with three series enabled.
 * updateFromSimulation waits until that view has a real size, sizes the graph data once, then
 * renders the logged samples plus the current one into a bitmap. The graph data is created only
 * while the field is null, so a recreated view on the same fragment keeps its series setup.
 */
package com.galrelin.common.sdc.overlay;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.galrelin.common.divelog.graph.DiveGraphData;
import com.galrelin.common.sdc.R;
import com.galrelin.common.sdc.simulation.SdccDiveManager;
import com.galrelin.common.sdc.views.DiveComputerViewInflater;
import com.galrelin.common.simulation.DiveSample;

import java.util.List;

public class DccDiveGraphFragment extends DccOverlayFragment {

    private ImageView graphView;
    private DiveGraphData graphData;

    @Override
    protected void updateFromSimulation(DiveSample sample) {

        super.updateFromSimulation(sample);

        // Updates can arrive while the fragment is detached, when getActivity would return null
        // for the render call.
        if (!isAdded()) {
            return;
        }

        // Before the first layout pass the view measures 0 by 0, so nothing is drawn. A later
        // sample retries, and setup runs only once, at the first nonzero size.
        if (!graphData.isReady()) {
            if ((graphView.getWidth() > 0) && (graphView.getHeight() > 0)) {
                graphData.setup(graphView.getWidth(), graphView.getHeight());
            } else {
                return;
            }
        }

        List<DiveSample> samples = SdccDiveManager.getInstance().getStateLog();
        // The current sample is not yet in the state log, so it is appended here to draw the graph
        // up to the present moment.
        samples.add(sample);

        Bitmap bitmap = graphData.render(samples, getActivity());
        graphView.setImageBitmap(bitmap);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootLayout = super.onCreateView(inflater, container, savedInstanceState);
        // rootView is set by the superclass's onCreateView, so the frame lookup must follow that
        // call.
        ViewGroup frame = (ViewGroup) rootView.findViewById(R.id.frame);
        DisplayMetrics metrics = new DisplayMetrics();
        
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        graphView = DiveComputerViewInflater.addGraphView(frame, inflater);
        // The inflater may return no view; in that case the layout rules are skipped.
        if (graphView != null) {

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            params.addRule(RelativeLayout.BELOW, R.id.layout_mode_large);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // Density-independent pixels are converted with the display metrics, so at a density
            // of 2.0 the 160 dp right margin becomes 320 px and the 10 dp top margin becomes 20
            // px.
            params.rightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 160, metrics);
            params.topMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    10, metrics);
            graphView.setLayoutParams(params);
        }

        if (graphData == null) {
            graphData = new DiveGraphData();
            // enable the graph series at these indices
            graphData.setSeries(true, 4);
            graphData.setSeries(true, 0);
            graphData.setSeries(true, 1);
        }

        return rootLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
