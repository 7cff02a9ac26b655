package com.kl.kitlocate.utilities.interfaces;

import com.kl.kitlocate.KitLocateInterface;

import java.util.ArrayList;

/**
 * Answer to KLGeneralUtilities.sendPushRequest: approved with the server's response, or denied.
 */
@KitLocateInterface
public interface KLPushRequestResponse {

	void approved(ArrayList<ArrayList<String>> response);

	void denied();
}
