/*
 * Pulls one log chunk from a Bluetooth LE tag over GATT. attachGatt must succeed first: it finds
 * the tag service, turns on notifications for the stream characteristic, and records the control
 * characteristic and the peer address. requestLog writes an 18-byte request to the control
 * characteristic through the BtController and resets the receive state. handleNotification then
 * takes stream notifications in three stages: a header with sequence -1, data packets numbered
 * from 0, and a CRC trailer once the announced byte count has arrived, at which point it builds
 * the LogChunk. All public methods lock this instance, so notifications and requests never
 * interleave.
 */
package com.talvario.drivewell.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.talvario.drivewell.common.LogChunk;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Locale;
import java.util.UUID;

public final class TagLogTransfer {

    private BluetoothGattCharacteristic streamCharacteristic;
    private BluetoothGattCharacteristic controlCharacteristic;
    private String tagMacAddress;
    private boolean awaitingData;
    private byte streamType;
    private long requestedOffset;
    private short chunkSize;
    private short nonce;
    private boolean startOfLog;
    private ByteArrayOutputStream logBuffer;
    private Crc16 crcCalc = new Crc16();
    /**
     * A value of -1 means the header is awaited; otherwise it is the sequence number the next data
     * packet must carry.
     */
    private short expectedSeq;
    private int totalBytes;
    /**
     * Payload size announced in the header; reaching it means the next packet is the CRC trailer.
     */
    private int chunkByteCount;
    /**
     * 1 for a 19-byte header and 2 for a 20-byte header that carries a start-of-log flag.
     */
    private int version;
    private int bytesReceived;
    private long xferOffset;
    private BtController sender;
    private BluetoothGatt gatt;
    private boolean crcValid;
    private LogChunk chunk;

    public TagLogTransfer(BtController sender) {
        this.sender = sender;
    }

    /**
     * Returns false, leaving the earlier characteristics in place, if any lookup fails. The gatt
     * field is replaced even when the lookup then fails.
     */
    public final synchronized boolean attachGatt(BluetoothGatt gatt) {
        this.gatt = gatt;

        if (this.gatt == null) {
            CLog.e("TagLogXfer", "Gatt instance was null");
            return false;
        }

        BluetoothGattService gservice = this.gatt
                .getService(UUID.fromString("333e15dd-3535-4076-9f89-25d62271ad95"));
        if (gservice == null) {
            CLog.e("TagLogXfer", "Can't find tag service");
            return false;
        }

        this.streamCharacteristic = gservice.getCharacteristic(UUID
                .fromString("8AC32D3F-5CB9-4D44-BEC2-EE689169F626"));
        if (this.streamCharacteristic == null) {
            CLog.e("TagLogXfer", "Can't find tag stream characteristic");
            return false;
        }

        // Without notifications enabled no packets would reach handleNotification for this
        // characteristic.
        this.gatt.setCharacteristicNotification(this.streamCharacteristic, true);

        this.controlCharacteristic = gservice.getCharacteristic(UUID.fromString("EE7D7E1D-BDFC-4C66-8585-08CDD327BD1C"));
        if (this.controlCharacteristic == null) {
            CLog.e("TagLogXfer", "Can't find tag stream control characteristic");
            return false;
        }

        BluetoothDevice peer = this.gatt.getDevice();
        if (peer == null) {
            CLog.e("TagLogXfer", "Unable to get address of peer");
            return false;
        }

        // Lower-cased with Locale.US so the address string does not depend on the device locale.
        this.tagMacAddress = peer.getAddress().toLowerCase(Locale.US);
        // Nothing is accepted until requestLog sets this to true.
        this.awaitingData = false;

        return true;
    }


    // 0        1        2-9          10-11      12-13    14-17
    // cmdType  stream   offset       chunkSize  nonce    zero
    // 0x01     1 byte   8 bytes LE   2 b LE     2 b LE   4 b LE
    public final synchronized boolean requestLog(byte streamType, long offset, int suggestedSize) {
        boolean success = true;

        this.awaitingData = false;
        this.crcValid = false;
        this.logBuffer = new ByteArrayOutputStream();
        this.streamType = streamType;
        this.requestedOffset = offset;
        // A suggested size of 0 means the default of 4096. The value is narrowed to 16 bits to fit
        // the request's two-byte field.
        this.chunkSize = (short) ((suggestedSize == 0) ? 4096 : suggestedSize);
        // A random 16-bit nonce that the header must echo, so a header answering an older request
        // is rejected.
        this.nonce = (short) TelematicsManager.random.nextInt();

        // The total is 1 + 1 + 8 + 2 + 2 + 4 = 18 bytes.
        ByteBuffer bb = ByteBuffer.allocate(18);
        bb.order(ByteOrder.LITTLE_ENDIAN);

        bb.put((byte) 0x01);
        bb.put(this.streamType);
        bb.putLong(this.requestedOffset);
        bb.putShort(this.chunkSize);
        bb.putShort(this.nonce);
        bb.putInt(0);

        // Both this method and handleNotification are synchronized, so a notification on another
        // thread cannot see the state before the resets below finish.
        this.sender.forwardCharacteristic(this.controlCharacteristic, bb.array());
        this.awaitingData = true;

        // Sets the header as the next expected packet and clears any CRC or chunk left from a
        // previous request.
        this.expectedSeq = -1;
        this.crcCalc.reset();
        this.chunk = null;

        return success;
    }

    public final synchronized BluetoothGattCharacteristic getStreamCharacteristic() {
        return streamCharacteristic;
    }

    public final synchronized short getExpectedSeq() {
        return expectedSeq;
    }

    public final synchronized boolean isCrcValid() {
        return crcValid;
    }

    public final synchronized LogChunk getChunk() {
        return chunk;
    }

    /**
     * Returns true when the chunk is complete or when a dropped packet ends the transfer. It
     * returns false for ignored or rejected packets and for ordinary data packets. Callers can
     * tell completion from abort by getChunk, which is set only on completion.
     */
    public final synchronized boolean handleNotification(
            BluetoothGattCharacteristic characteristic,
            byte[] data) {

        boolean abortTransfer = false;
        boolean completeTransfer = false;

        // Notifications from other characteristics, and any arriving before a request or after
        // completion, are ignored.
        if ((characteristic != this.streamCharacteristic) || (!this.awaitingData)) {
            return abortTransfer;
        }

        ByteBuffer incoming = ByteBuffer.wrap(data);
        incoming.order(ByteOrder.LITTLE_ENDIAN);

        // Every packet starts with a two-byte little-endian sequence number; shorter packets are
        // rejected without changing state.
        if (data.length < 2) {
            CLog.w("TagLogXfer", "Datagram packet too short: " + data.length);
            return abortTransfer;
        }

        short dseq = incoming.getShort();

        if (this.expectedSeq == -1) { // header
            if (dseq != -1) {
                CLog.w("TagLogXfer", "Expecting header, got some other packet.");
                return abortTransfer;
            }

            // The header needs 2 bytes of sequence plus 1 + 8 + 2 + 2 + 4 = 19 bytes. A 20-byte
            // header adds the start-of-log byte; any other length of 19 or more is read as version
            // 1.
            if (data.length < 19) {
                CLog.w("TagLogXfer", "Expecting header, wrong length packet: " + data.length);
                return abortTransfer;
            }

            //Parse the header
            byte hdrStream = incoming.get();  // stream

            this.xferOffset = incoming.getLong();

            this.chunkByteCount = incoming.getShort();

            short hdrNonce = incoming.getShort();

            this.totalBytes = incoming.getInt();

            this.version = 1;
            this.startOfLog = false;
            if (data.length == 20) {
                int soc = (int) incoming.get();
                this.startOfLog = (soc == 0) ? false : true;
                this.version = 2;
            }

            // A stream or nonce mismatch returns false without aborting and leaves expectedSeq at
            // -1, so a later valid header can still start the transfer.
            if (hdrStream != this.streamType) {
                CLog.w("TagLogXfer", "Expecting header for stream " + this.streamType + " got " + hdrStream);
                return abortTransfer;
            }

            if (hdrNonce != this.nonce) {
                CLog.w("TagLogXfer", "Expecting header for nonce " + this.nonce + " got " + hdrNonce);
                return abortTransfer;
            }

            // The CRC covers every header and data packet, sequence bytes included.
            this.crcCalc.update(data);
            this.bytesReceived = 0;
        } else {
            if (dseq != this.expectedSeq) {
                CLog.w("TagLogXfer", "Unexpected sequence: expected " +
                        this.expectedSeq + " got " + dseq);
                // A lower number, such as 4 when 5 is expected, is ignored as a repeat. A higher
                // one, such as 7, means packets were lost and aborts.
                if (dseq > this.expectedSeq) // dropped a packet!
                {
                    CLog.w("TagLogXfer", "Dropped packet, aborting transfer");
                    abortTransfer = true;
                }
                return abortTransfer;
            }

            // Once the announced count has been reached, the packet carrying the expected sequence
            // is read as the CRC trailer rather than as data.
            if (this.bytesReceived >= this.chunkByteCount) // at end?
            {
                // The trailer needs the 2-byte sequence plus a 4-byte CRC.
                if (data.length < 6) {
                    CLog.w("TagLogXfer", "Expecting CRC packet got wrong size " + data.length);
                    return abortTransfer;
                }

                byte[] crcData = this.crcCalc.getResult();

                this.crcValid = true;
                // Checks the first four bytes of the computed CRC against the trailer bytes that
                // follow the sequence number.
                for (int i = 0; i < 4; ++i)
                    if (crcData[i] != data[i + 2]) {
                        this.crcValid = false;
                    }

                if (!this.crcValid) {
                    CLog.w("TagLogXfer", "Incorrect CRC " + HexDump.hexDump(data) + " computed " + HexDump.hexDump(crcData));
                }

                // The chunk is built even when the CRC fails, so callers must check isCrcValid
                // before using it.
                completeTransfer = true;
                this.chunk = new LogChunk();
                this.chunk.setData(this.logBuffer.toByteArray());
                this.chunk.xferOffset = this.xferOffset;
                this.chunk.xferRemainTotal = this.totalBytes;
                this.chunk.streamType = this.streamType;
                this.chunk.xferNonce = this.nonce;
                this.chunk.startOfLog = this.startOfLog;
                this.chunk.version = this.version;
                this.chunk.tagMacAddress = this.tagMacAddress;
                // Reads the same four trailer bytes as a little-endian int.
                this.chunk.crc = incoming.getInt();
                // A 20-byte trailer also carries a 4-byte connection nonce and a 10-byte AES-CMAC:
                // 2 + 4 + 4 + 10 = 20.
                if (data.length == 20) {
                    this.chunk.connectionNonce = incoming.getInt();
                    byte cmac[] = new byte[10];
                    incoming.get(cmac, 0, 10);
                    this.chunk.setAesCmac(cmac);
                }

                // Later notifications are ignored until the next requestLog; expectedSeq is not
                // advanced on this path.
                this.awaitingData = false;
                return completeTransfer;
            } else { //accumulate
                // Only the payload after the two sequence bytes is kept; a bare two-byte packet
                // adds nothing yet still advances the sequence.
                this.logBuffer.write(data, 2, data.length - 2);
                this.bytesReceived += data.length - 2;
                this.crcCalc.update(data);
            }
        }
        // Reached after a valid header, which moves -1 to 0, or after a data packet.
        this.expectedSeq += 1;
        return completeTransfer;
    }
}
