package com.kl.kitlocate.location.interfaces;

import com.kl.kitlocate.KitLocateInterface;
import com.kl.kitlocate.class_interface.KLLocationValue;

/**
 * Callback of a single or ongoing location request: exactly one of the two methods is called
 * for each delivery.
 */
@KitLocateInterface
public interface KLLocationFoundInterface {

	@KitLocateInterface
	void foundLocation(KLLocationValue kitLocateLocation);

	@KitLocateInterface
	void noLocationFound();
}
