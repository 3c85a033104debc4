/*
 * Contract for objects that are handed an AddressText widget through one setter.
 */
package org.velridex.newrock.ui;

public interface AddressAware {
	public void setAddressWidget(AddressText v);
}
