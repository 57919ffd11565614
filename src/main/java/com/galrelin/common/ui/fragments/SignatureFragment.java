/*
 * Hosts a SignatureView behind three buttons. Clear is handled here, while the host supplies the
 * Save and Cancel actions and reads the drawn signature with getSignature once the view exists.
 * The listeners may be set before or after the view is created, since both paths attach them.
 */
package com.galrelin.common.ui.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galrelin.common.ui.R;
import com.galrelin.common.ui.Signature;
import com.galrelin.common.ui.widgets.SignatureView;

/**
 * A signature pad with Clear, Cancel and Save; Cancel and Save go to the listeners set by the
 * host.
 */
public class SignatureFragment extends Fragment {
	private SignatureView signatureView;
	private View.OnClickListener confirmListener;
	private View.OnClickListener cancelListener;

	public void setOnConfirmListener(View.OnClickListener listener) {
		// Kept so that a listener set before the view exists is attached in onCreateView; if the
		// view already exists it is attached now.
		confirmListener = listener;
		if (getView() != null)
			getView().findViewById(R.id.button_save).setOnClickListener(listener);
	}

	public void setOnCancelListener(View.OnClickListener listener) {
		cancelListener = listener;
		if (getView() != null)
			getView().findViewById(R.id.button_cancel).setOnClickListener(listener);
	}

	public Signature getSignature() {
		// Only valid after onCreateView has run, since signatureView is null before that.
		return signatureView.getSignature();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.activity_signature, container, false);
		signatureView = (SignatureView) view.findViewById(R.id.sign_preview);
		view.findViewById(R.id.button_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				signatureView.clear();
			}
		});
		// A listener not set yet is null here, which leaves that button without an action until
		// the setter is called.
		view.findViewById(R.id.button_cancel).setOnClickListener(cancelListener);
		view.findViewById(R.id.button_save).setOnClickListener(confirmListener);
		return view;
	}
}
