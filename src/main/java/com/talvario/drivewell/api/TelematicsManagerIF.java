package com.talvario.drivewell.api;

import android.content.Intent;
import android.os.IBinder;

/** public facing interface to the CmtService */
public interface TelematicsManagerIF {
	
	/** must be called to fully initialize */
	public void onCreate();
	
	/** must be called for every intent received by the service component */
	public void onStartCommand(Intent intent, int flags, int startId);


	/** cleanup */
	public void onDestroy();
	
	/** must be called on onTrimMemory callback */
	public void onTrimMemory(int level);
	

	/**
	 * @return proxy binder  
	 */
	public IBinder getBinder();

	/** used to distinguish between this user and any other user */
	public String getDeviceId();



	/** forces a refresh of the application config */
	public boolean forceConfigRefresh();

	/** trigger a user-initiated stop drive. The service will update its logic as
	 * if it had detected the end of a trip */
	public boolean stopDriveManually();

	/** trigger a user-initiated start drive. The service will update its logic as 
	 * if it had detected the beginning of a trip */
	public boolean startDriveManually();
	
	/** get current service configuration */
	public Configuration getConfiguration();

	/**
	 * @return another copy of recording level
	 */
	public RecordingLevel getRecordingLevel();

	/** allows the integrator to send their own JSON data. */
	public int pushJSON(String category, String json);

	/** adds an entry to an existing json list */
	public int pushJSONListEntry(String category, String json);

	/**
	 * @return true when fully initialized
	 */
	public boolean isReady();

	
}
