/*
 * Collects the outcome of a network ping check: a success flag, the network type, per-ping
 * round-trip times in the order they were added, and an error message. nwkType stays -1 until
 * setNwkType is called.
 */
package com.talvario.drivewell.common;

import java.util.ArrayList;
import java.util.List;

public class NetworkPingTuple {
	int nwkType = -1;
	boolean status;
	List<Float> RTTs = new ArrayList<>();
	String errorMsg;
	
	public NetworkPingTuple() {
		
	}
	public NetworkPingTuple( boolean status ) {
		this.status = status;
	}

	public void setErrorMsg( String errorMsg ) {
		this.errorMsg = errorMsg;
	}
	
	public void addRTT( float rtt ) {
		RTTs.add( rtt );
	}

	public void setNwkType( int nwkType ) {
		this.nwkType = nwkType;
	}

	public void setStatus( boolean status ) {
		this.status = status;
	}

	@Override
	public String toString() {
		return "NetworkPingTuple [status=" + status + ", nwkType=" + nwkType + ", pingResult=" + RTTs + ", errorMsg="
				+ errorMsg + "]";
	}
	
}
