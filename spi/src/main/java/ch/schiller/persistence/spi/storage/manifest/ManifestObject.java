/*
 * Immutable pair of hash and time for a manifest; the byte-array constructor turns a raw digest
 * into the stored hex text.
 */
package ch.schiller.persistence.spi.storage.manifest;

import java.math.BigInteger;

/**
 * Content of a manifest: the MD5 hash of a storage file as 32 hex digits and a timestamp in
 * milliseconds.
 */
public final class ManifestObject {

    private final String filehash;
    private final long timestamp;

    public ManifestObject(String filehash, long timestamp) {
        this.filehash = filehash;
        this.timestamp = timestamp;
    }

    /**
     * Takes a finished MD5 digest, written like ManifestHelper.calculateFileHash, stamped now.
     */
    public ManifestObject(byte[] md5Digest) {
        // Signum 1 reads the digest as unsigned, and %032x pads with zeros, so a 16-byte digest
        // starting with 0x00 still yields 32 digits.
        this(String.format("%032x", new BigInteger(1, md5Digest)), System.currentTimeMillis());
    }

    public String getFilehash() {
        return filehash;
    }

    public long getTimestamp() {
        return timestamp;
    }
}
