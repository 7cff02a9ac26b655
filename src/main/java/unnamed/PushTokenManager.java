/*
 * Keeps a push registration token in the settings store, together with the app version code it was
 * saved under and the sender id it was requested for. saveSenderId stores a changed sender id and
 * forces fetchPushTokenIfNeeded. That registers with GcmRegistrar on a new thread, clears the old
 * token and saves the new one, and saveToken then schedules a server communication. getStoredToken
 * treats a token saved under another version code as missing.
 */
package unnamed;

import android.content.Context;

import com.kl.kitlocate.shared.KLConstants;

import java.io.IOException;

public class PushTokenManager {
	
	public static void fetchPushTokenIfNeeded(final Context context, final boolean forceResend) {
		// request a token when forced, or when a sender id is set but no valid token is stored
		boolean attemptTokenRequest = forceResend || getStoredSenderId(context) != null && getStoredToken(context) == null;
		if (attemptTokenRequest) {
			Thread thread = new Thread( new Runnable() {
			 
			@Override
			public void run() {
				String registrationId = null;
				GcmRegistrar gcmRegistrar = GcmRegistrar.getInstance( context );
				if (gcmRegistrar != null) {
					try {
						// The sender id is read again on the worker thread. An IOException leaves
						// the old token in place, because clearing happens only after register
						// returns.
						registrationId = gcmRegistrar.register( getStoredSenderId(context) );
						clearStoredToken(context);
						saveToken(context, registrationId, true);
					} catch (IOException e) {
						// ignore
					}
				}
			} 
			});
			thread.start();	
		}
	}

	public static String getStoredSenderId(Context context) {
		LocationDatabase locDb = new LocationDatabase(context);
		return locDb.getStringSetting(KLConstants.PUSH_SENDER_ID);
	}
	
	public static String getStoredToken(Context context) {
		LocationDatabase locDb = new LocationDatabase(context);
		String storedRegistrationId = locDb.getStringSetting(KLConstants.PUSH_TOKEN);
		if (storedRegistrationId == null) { 
			return null;
		}
		else { 
			// After an app update the version codes differ, so the token reads as missing. The
			// next fetchPushTokenIfNeeded or saveSenderId call then requests a new one.
			int appVersion = locDb.getIntSetting(KLConstants.PUSH_TOKEN_APP_VERSION);				
			if (appVersion != AppUtils.getAppVersionCode(context)) {
				// the token was stored by another app version
				return null;
			}
			else {
				return storedRegistrationId;
			}
		}
	}
	
	public static void saveSenderId(final Context context, String senderId) {
		LocationDatabase locDb = new LocationDatabase(context);
		String storedSenderId = locDb.getStringSetting(KLConstants.PUSH_SENDER_ID);
		if (storedSenderId == null || !storedSenderId.equalsIgnoreCase(senderId) || getStoredToken(context) == null) {
			// senderId changed or no valid push token, get a new push token
			locDb.logStatistic("GOOGLE_SENDER_ID", senderId, KLConstants.LOG_PUSH);			
			locDb.putString(KLConstants.PUSH_SENDER_ID, senderId);
			fetchPushTokenIfNeeded(context, true);
		}
	}

	public static void clearStoredToken(Context context) {
		LocationDatabase locDb = new LocationDatabase(context);
		locDb.removeLcl( KLConstants.PUSH_TOKEN_APP_VERSION );
		locDb.removeLcl( KLConstants.PUSH_TOKEN );
	}
	
	public static void saveToken( Context context, String token, boolean forceSaveToken) {
		LocationDatabase locDb = new LocationDatabase(context);
		String storedRegistrationId = locDb.getStringSetting(KLConstants.PUSH_TOKEN);
		
		// always save the app version the token belongs to
		locDb.putInt(KLConstants.PUSH_TOKEN_APP_VERSION, AppUtils.getAppVersionCode(context));		
		
		if (token == null) {
			token = "";
		}
		
		// Unless forced, a token equal to the stored one, compared ignoring case, only refreshes
		// the stored version code. A new or forced token is logged, stored and reported to the
		// server.
		if (forceSaveToken || storedRegistrationId == null || !storedRegistrationId.equalsIgnoreCase(token)) {
			locDb.logStatistic("PUSH_TOKEN", token, KLConstants.LOG_PUSH);
			locDb.putString(KLConstants.PUSH_TOKEN, token);
			ServerCommunicator communicator = new ServerCommunicator(context);
			communicator.logOpen( "PushToken" ).scheduleCommunication();
		}
	}

}
