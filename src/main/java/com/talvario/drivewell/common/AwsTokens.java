/*
 * Holds one set of AWS credentials (access key, secret key and session token) together with their
 * expiration Date. Sets compare by value: two instances with the same four fields are equal and
 * hash alike.
 */
package com.talvario.drivewell.common;

import java.util.Date;

public class AwsTokens {
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Each null field contributes 0, so hashCode works on partly filled tokens, and the order
        // of fields here determines the resulting value.
        result = prime * result + ( ( accessKey == null ) ? 0 : accessKey.hashCode() );
        result = prime * result + ( ( expiration == null ) ? 0 : expiration.hashCode() );
        result = prime * result + ( ( secretKey == null ) ? 0 : secretKey.hashCode() );
        result = prime * result + ( ( sessionToken == null ) ? 0 : sessionToken.hashCode() );
        return result;
    }

    @Override
    public boolean equals( Object obj ) {
        if ( this == obj ) return true;
        if ( obj == null ) return false;
        if ( getClass() != obj.getClass() ) return false;
        AwsTokens other = ( AwsTokens ) obj;
        if ( accessKey == null ) {
            if ( other.accessKey != null ) return false;
        } else if ( !accessKey.equals( other.accessKey ) ) return false;
        // Date.equals compares the millisecond instants, so two expirations at the same moment
        // count as equal.
        if ( expiration == null ) {
            if ( other.expiration != null ) return false;
        } else if ( !expiration.equals( other.expiration ) ) return false;
        if ( secretKey == null ) {
            if ( other.secretKey != null ) return false;
        } else if ( !secretKey.equals( other.secretKey ) ) return false;
        if ( sessionToken == null ) {
            if ( other.sessionToken != null ) return false;
        } else if ( !sessionToken.equals( other.sessionToken ) ) return false;
        return true;
    }

    public String accessKey;
    public Date expiration;
    public String secretKey;
    public String sessionToken;

    /**
     * Stores the four values exactly as given, with no null checks; equals and hashCode handle
     * null fields.
     */
    public AwsTokens( String accessKey, Date expiration, String secretKey, String sessionToken ) {
        super();
        this.accessKey = accessKey;
        this.expiration = expiration;
        this.secretKey = secretKey;
        this.sessionToken = sessionToken;
    }

    @Override
    public String toString() {
        return "AwsTokens [accessKey=" + accessKey + ", expiration=" + expiration + ", secretKey=" + secretKey
                + ", sessionToken=" + sessionToken + "]";
    }

}
