/*
 * A dial button that reads the address from its AddressText. When an external listener is set, a
 * click goes only to that listener. Otherwise an empty address is ignored, and the choice of path
 * depends on the default proxy's registration state at the moment of the click.
 */
package org.velridex.newrock.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneProxyConfig;
import org.velridex.newrock.LinphoneActivity;
import org.velridex.newrock.LinphoneManager;

/**
 * Calls the address typed in the dialer: through the core when the default account is
 * registered, else the way LinphoneActivity.wayToCall picks. An external listener replaces
 * this while a transfer is pending.
 */
public class CallButton extends ImageView implements AddressAware, View.OnClickListener {
	private AddressText mAddress;
	private OnClickListener externalClickListener;

	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		// The button is its own click listener, so no layout wiring is needed.
		setOnClickListener(this);
	}

	@Override
	public void setAddressWidget(AddressText a) {
		mAddress = a;
	}

	public void setExternalClickListener(OnClickListener e) {
		externalClickListener = e;
	}

	public void resetClickListener() {
		externalClickListener = null;
	}

	@Override
	public void onClick(View v) {
		if (externalClickListener != null) {
			externalClickListener.onClick(v);
			// The external listener replaces the normal call entirely.
			return;
		}
		String address = mAddress.getText().toString();
		if (address.length() == 0) {
			return;
		}
		// getLc needs a live LinphoneManager.
		LinphoneProxyConfig lpc = LinphoneManager.getLc().getDefaultProxyConfig();
		// Any state other than RegistrationOk, or no default proxy at all, goes to wayToCall.
		if (lpc != null && lpc.getState() == RegistrationState.RegistrationOk) {
			// The widget is passed so the contact name travels with the number.
			LinphoneManager.getInstance().newOutgoingCall(mAddress);
		} else {
			LinphoneActivity.instance().wayToCall(address);
		}
	}
}
