/*
 * Repeats a Bluetooth LE scan duty cycle on its own thread for VehicleTagsManager: it scans for 14
 * seconds, pauses for 1 second, and repeats until the thread is interrupted.
 */
package com.talvario.drivewell.model;

final class BluetoothDutyCycleRunnable implements Runnable
{
    final VehicleTagsManager manager;

    BluetoothDutyCycleRunnable( VehicleTagsManager model )
    {
        this.manager = model;
    }

    public final void run()
    {
        Thread.currentThread().setName( "BluetoothDutyCycleThread" );
        try
        {
            // An interrupt during either sleep throws and ends the loop; stopTagScan then calls
            // stopLeScan itself to end a scan that may still be running.
            for ( ; !Thread.interrupted(); )
            {
                this.manager.bluetoothAdapter.startLeScan( this.manager.scanCallback );
                long timerInterval = 14000L;
                Thread.sleep( timerInterval );
                this.manager.bluetoothAdapter.stopLeScan( this.manager.scanCallback );
                Thread.sleep( 1000L );
            }
        }
        catch ( InterruptedException e )
        {
        }
    }
}
