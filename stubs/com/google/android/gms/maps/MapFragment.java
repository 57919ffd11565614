// Stand-in for Google Maps' MapFragment: a fragment whose view shows the stand-in GoogleMap's markers
// (dots on a plain background) and passes taps to it.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.model.Marker;

import java.util.ArrayList;
import java.util.List;

public class MapFragment extends Fragment {
	private GoogleMap map;
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

	private class MapView extends View {
		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

		MapView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			canvas.drawColor(Color.LTGRAY);
			paint.setColor(Color.RED);
			for (Marker marker : map.markers) {
				canvas.drawCircle(map.toX(marker.getPosition()), map.toY(marker.getPosition()), 12, paint);
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Any lifted finger counts as a tap, even after a drag. Google Maps' pan and zoom
			// gestures do nothing here.
			if (event.getAction() == MotionEvent.ACTION_UP) {
				map.click(event.getX(), event.getY());
			}
			return true;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = new MapView(getActivity());
		map = new GoogleMap(view);
		for (OnMapReadyCallback callback : pending) {
			callback.onMapReady(map);
		}
		pending.clear();
		return view;
	}

	/** The callback gets the map once the fragment's view exists. */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			callback.onMapReady(map);
		} else {
			pending.add(callback);
		}
	}
}
