/*
 * One chunk of a transferred log stream, with its offset, remaining total, nonces, CRC and
 * version. The payload and its AES-CMAC are held as Base64 text and are decoded when read.
 */
package com.talvario.drivewell.common;

import android.util.Base64;

public class LogChunk {
    public String tagMacAddress;
    public byte streamType;
    public long xferOffset;
    public int xferNonce;
    public int connectionNonce;
    public int xferRemainTotal;
    public int version;
    public boolean   startOfLog;// offset 0 is start of stream
    public int       crc;

    // base64 encoded
    private String data;
    private String aesCmac;

    public String toString() {
        return "Offset="+xferOffset+",remain="+xferRemainTotal+","+data;
    }

    public void setData( byte[] data ) {
        // Base64.DEFAULT inserts line breaks into long output; decoding with the same flag in
        // getData accepts them, so the bytes round-trip.
        this.data = Base64.encodeToString( data, Base64.DEFAULT);
    }

    public void setAesCmac( byte[] aesCmac ) {
        this.aesCmac = Base64.encodeToString( aesCmac, Base64.DEFAULT );
    }

    public byte[] getData() {
        return Base64.decode(data, Base64.DEFAULT );
    }

    public byte[] getAesCmac() {
        return Base64.decode(aesCmac, Base64.DEFAULT );
    }


}
