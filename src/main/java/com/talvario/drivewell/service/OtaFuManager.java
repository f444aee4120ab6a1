/*
 * Uploads a firmware image to a Bluetooth LE device through one GATT service that has a control
 * characteristic and a data characteristic. attachGatt must succeed first, because it locates both
 * characteristics and resets the counters. upload then runs a fixed sequence: subscribe to control
 * notifications, check the image size, split it into 20-byte chunks, send prepare, compute and
 * compare the checksum, send the length, write every chunk, and send the checksum for
 * verification. Control commands go through the transport and wait for a notification whose first
 * byte is a result code. A failing step stops the sequence and usually leaves a status string
 * readable through getStatus.
 */
package com.talvario.drivewell.service;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.os.Build;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.UUID;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public final class OtaFuManager {
    protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();
    /**
     * Number of bytes per data write; the image is cut into chunks of this size, and the last
     * chunk may be shorter.
     */
    private static final int PAYLOAD_SIZE = 20;

    private BluetoothSynchronousAccess transport;

    private BluetoothGattCharacteristic controlCharacteristic;
    private BluetoothGattCharacteristic dataCharacteristic;

    private BluetoothGatt gatt;
    /**
     * Image bytes split into PAYLOAD_SIZE pieces by splitIntoChunks; verifyCrc and sendData both
     * walk this array in order.
     */
    private byte[][] chunks;
    private long imageLength = 0L;
    /**
     * Shared between verifyCrc, which computes and finalizes the checksum, and sendVerification,
     * which sends that same result to the device.
     */
    private Crc16 crc = new Crc16();

    /**
     * chunkCount is the total number of chunks and sentChunks the number handed to the transport
     * so far; together they give the progress percentage.
     */
    private int chunkCount;
    private int sentChunks;
    private boolean aborted;


    private String status;
    private int progress;

    public OtaFuManager(BluetoothSynchronousAccess transport) {
        this.transport = transport;
    }

    /**
     * Looks up the service and both characteristics by fixed UUIDs and returns false at the first
     * one that is missing. On success it clears the counters and the abort flag, so a new upload
     * starts from zero.
     */
    public final boolean attachGatt(BluetoothGatt gatt) {
        this.gatt = gatt;
        BluetoothGattService otaService =
                gatt.getService(UUID.fromString("9e5d1e47-5c13-43a0-8635-82ad38a1386f"));
        if(otaService == null) {
            CLog.i("OTAFUManager", "Can\'t find OTAFU service");
            return false;
        } else {
            this.controlCharacteristic =
                    otaService.getCharacteristic(UUID.fromString("e3dd50bf-f7a7-4e99-838e-570a086c666b"));
            if(this.controlCharacteristic == null) {
                CLog.i("OTAFUManager", "Can\'t find OTAFU Control characteristic");
                return false;
            } else {
                this.dataCharacteristic =
                        otaService.getCharacteristic(UUID.fromString("92e86c7a-d961-4091-b74f-2409e72efe36"));
                if(this.dataCharacteristic == null) {
                    CLog.i("OTAFUManager", "Can\'t find OTAFU Data characteristic");
                    return false;
                } else {
                    this.chunkCount = 0;
                    this.sentChunks = 0;
                    this.aborted = false;
                    return true;
                }
            }
        }
    }


    /**
     * Runs the steps in order and stops at the first one that returns false, so later steps can
     * rely on earlier ones; for example, sendVerification sends the checksum finalized by
     * verifyCrc. Returns true only when the device acknowledges the verification, and any
     * exception is logged and yields false.
     */
    public final boolean upload(byte[] fw, byte[] expectedCrc) {
        try {
            boolean success = false;
            this.chunkCount = 0;
            this.sentChunks = 0;
            this.aborted = false;

            setStatus("Connecting");
            if(!subscribeNotifications()) {
                setStatus("Unable to subscribe");
                CLog.e("OTAFUManager", "failed to subscribe to notifications");
            } else if(!isValidImage(fw)) {
                setStatus("Invalid image");
                CLog.e("OTAFUManager", "firmware check failed");
            } else if(!splitIntoChunks(fw)) {
                setStatus("Invalid image");
                CLog.e("OTAFUManager", "failed to load firmware");

            } else if(!sendPrepare()) {
                setStatus("Unable to connect");
                CLog.e("OTAFUManager", "failed to send prepare");
            } else if(!verifyCrc(expectedCrc)) {
                setStatus("Invalid image");
                CLog.e("OTAFUManager", "failed to calculate CRC");
            } else if(!sendLength()) {
                setStatus("Unable to connect");
                CLog.e("OTAFUManager", "failed to send length");
            } else if(!sendData()) {
                setStatus("Send failed");
                CLog.e("OTAFUManager", "failed to send data");
            } else if(!sendVerification()) {
                CLog.e("OTAFUManager", "failed to send verification");
            } else {
                setStatus("Success");
                CLog.i("OTAFUManager", "OTAFU Successful.");
                success = true;
            }
            return success;
        } catch(Exception e) {
            CLog.e("OTAFUManager", e.getMessage() + e.getStackTrace());
            return false;
        }
    }

    private synchronized void setStatus(String status) {
        this.status = status;
        this.notifyStatusChanged();
    }

    private synchronized void updateProgress() {
        // Integer percentage of chunks sent; for example, 251 of 503 chunks gives 49, and zero
        // chunks gives 0 instead of dividing by zero.
        this.progress = this.chunkCount > 0 ? this.sentChunks * 100 / this.chunkCount : 0;
        this.notifyStatusChanged();
    }

    public final synchronized String getStatus() {
        return this.status;
    }

    private synchronized void notifyStatusChanged() {
    }

    private boolean subscribeNotifications() {
        try {
            this.gatt.setCharacteristicNotification(this.controlCharacteristic, true);
            return true;
        } catch(Exception e) {
            CLog.e("OTAFUManager", "Error in subscribeNotifications: " + e.getMessage());
            return false;
        }
    }

    private boolean splitIntoChunks(byte[] binData) {
        this.imageLength = (long) binData.length;
        // Worked example: 10045 bytes gives 502 full chunks and a remainder of 5, so chunkCount
        // becomes 503 and the last row is replaced by a 5-byte array.
        this.chunkCount = (int) (this.imageLength / PAYLOAD_SIZE);
        if(this.imageLength % PAYLOAD_SIZE == 0L) {
            this.chunks = new byte[this.chunkCount][PAYLOAD_SIZE];
        } else {
            ++this.chunkCount;
            this.chunks = new byte[this.chunkCount][PAYLOAD_SIZE];
            this.chunks[(int) (this.imageLength / PAYLOAD_SIZE)] =
                    new byte[(int) (this.imageLength % PAYLOAD_SIZE)];
        }

        for(int i = 0; i < this.chunks.length; ++i) {
            int j = 0;

            // Stops at the end of the image, so the short last chunk is filled exactly and the
            // checksum later covers only real image bytes.
            while(j < PAYLOAD_SIZE && i * PAYLOAD_SIZE + j < this.imageLength) {
                this.chunks[i][j] = binData[i * PAYLOAD_SIZE + j];
                ++j;
            }
        }

        return true;
    }

    private boolean isValidImage(byte[] fw) {
        boolean isValid;
        // Both bounds are exclusive: a null image, one of 10000 bytes or fewer, or one of 100000
        // bytes or more is rejected.
        if(fw != null && fw.length > 10000 && fw.length < 100000) {
            isValid = true;
        } else {
            isValid = false;
        }

        return isValid;
    }

    private static String toHex(byte[] bytes) {
        // Each byte becomes two uppercase hex characters, high nibble first; for example, {0x0A,
        // 0xFF} gives "0AFF".
        char[] hexChars = new char[bytes.length * 2];

        for(int j = 0; j < bytes.length; ++j) {
            int v = bytes[j] & 255;
            hexChars[j * 2] = HEX_DIGITS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_DIGITS[v & 15];
        }

        return new String(hexChars);
    }

    private boolean verifyCrc(byte[] firmwareCrc) {
        // Reset first so the checksum covers only this image; update fails only when the checksum
        // is already finalized, which the reset rules out.
        this.crc.reset();

        for(int i = 0; i < this.chunks.length; ++i) {
            byte[] chunk = this.chunks[i];
            if(!this.crc.update(chunk)) {
                return false;
            }
        }

        boolean valid;
        // A missing expected checksum counts as a mismatch, so the upload cannot continue without
        // one.
        if(firmwareCrc != null) {
            // getResult finalizes only on its first call and later calls return the same bytes, so
            // the result can be read again for logging and by sendVerification.
            boolean matches = Arrays.equals(this.crc.getResult(), firmwareCrc);
            if(matches) {
                valid = true;
            } else {
                CLog.i("OTAFUManager",
                        "Calculated CRC does not match server CRC: " + toHex(this.crc.getResult()) +
                                " " + toHex(firmwareCrc));
                valid = false;
            }
        } else {
            CLog.i("OTAFUManager", "No CRC from server.");
            valid = false;
        }

        return valid;
    }

    private boolean sendPrepare() {
        try {
            CLog.i("OTAFUManager", "Sending Prepare");
            // Command 1 goes to the control characteristic; the transport returns the notification
            // payload, which handleResponse checks for code 0.
            byte[] command = new byte[]{1};
            byte[] response = this.transport.writeAndAwaitNotify(this.controlCharacteristic, command);
            return this.handleResponse(response);
        } catch(Exception e) {
            CLog.e("OTAFUManager", "Error in sendPrepare: " + e.getMessage());
            return false;
        }
    }

    private boolean sendLength() {
        try {
            CLog.i("OTAFUManager", "Sending Length");
            // Command 2 is followed by the low 16 bits of the image length, low byte first; for
            // example, 10045 (0x273D) is sent as 02 3D 27.
            ByteBuffer command = ByteBuffer.allocate(3);
            command.order(ByteOrder.LITTLE_ENDIAN);
            command.put((byte) 2);
            command.put((byte) ((int) (this.imageLength & 255L)));
            command.put((byte) ((int) (this.imageLength >> 8 & 255L)));
            byte[] response = this.transport.writeAndAwaitNotify(this.controlCharacteristic, command.array());
            return this.handleResponse(response);
        } catch(Exception e) {
            CLog.e("OTAFUManager", "Error in sendLength: " + e.getMessage());
            return false;
        }
    }

    private boolean sendVerification() {
        try {
            CLog.i("OTAFUManager", "Sending Verification");
            // One command byte plus the four checksum bytes from getResult.
            ByteBuffer command = ByteBuffer.allocate(5);
            command.put((byte) 3);
            command.put(this.crc.getResult());
            byte[] response = this.transport.writeAndAwaitNotify(this.controlCharacteristic, command.array());
            return this.handleResponse(response);
        } catch(Exception e) {
            CLog.e("OTAFUManager", "Error in sendVerification: " + e.getMessage());
            return false;
        }
    }

    private boolean sendData() {
        try {
            CLog.i("OTAFUManager", "Sending Data");
            this.setStatus("Sending");

            // Data chunks use writeCharacteristic without waiting for a notification; the loop
            // stops on the first failed write or once aborted is set.
            for(int i = 0; i < this.chunks.length; ++i) {
                // Progress is updated before sentChunks is incremented, so the value reported
                // while chunk i is written reflects i chunks already sent.
                this.updateProgress();
                ++this.sentChunks;

                boolean success = this.transport.writeCharacteristic(this.dataCharacteristic,
                        this.chunks[i]);

                CLog.i("OTAFUManager", "Sending chunk " + i + " got " + success);
                if(!success || this.aborted) {
                    CLog.w("OTAFUManager", "Aborting OTA.");
                    return false;
                }
            }

            return true;
        } catch(Exception e) {
            CLog.e("OTAFUManager", "Error in sendData: " + e.getMessage());
            return false;
        }
    }

    /**
     * A null or empty response counts as failure and leaves the status unchanged. Otherwise only
     * code 0 is success, and any other code is mapped to a message and published as the status,
     * with unlisted codes such as 3 shown as Unknown.
     */
    private boolean handleResponse(byte[] bytes) {
        boolean handledSuccess = false;
        if(bytes != null && bytes.length > 0) {
            String msg = "Unknown";
            switch(bytes[0]) {
                case 0:
                    msg = "OK";
                    break;
                case 1:
                    msg = "Unsupported command";
                    break;
                case 2:
                    msg = "Illegal state";
                    break;
                case 4:
                    msg = "Invalid image";
                    break;
                case 5:
                    msg = "Invalid image size";
                    break;
                case 6:
                    msg = "More data";
                    break;
                case 7:
                    msg = "CRC failure";
                    break;
                case 8:
                    msg = "Missing version stamp";
                    break;
                case 9:
                    msg = "Wrong hardware version";
                    break;
                case 10:
                    msg = "Would downgrade";
            }

            if(bytes[0] != 0) {
                String queuedStatus = "Response from tag OTA: " + msg;

                this.updateProgress();
                this.setStatus(queuedStatus);

                CLog.i("OTAFUManager", queuedStatus + " (" + bytes[0] + ")");
            } else {
                handledSuccess = true;
            }
        }

        return handledSuccess;
    }
}
