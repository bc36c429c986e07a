/*
 * Runs the client side of a Diffie-Hellman agreement and turns the shared value into a 104-byte
 * key block that AesMessageCipher slices into keys, IVs and MAC keys. The constructor draws the
 * client random and the private exponent and computes the public value. init then parses the
 * server message: server random, server public value, signature, certificate count and
 * certificates. It validates the certificate chain, then derives the pre-master secret, the
 * 48-byte master secret and the key block, strictly in that order. The PRF XORs an HMAC-MD5 stream
 * keyed by one half of the secret with an HMAC-SHA1 stream keyed by the other half.
 */
package com.connection.crypto;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.security.cert.CertPath;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.StringTokenizer;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class KeyExchange implements KeyContext {

    /**
     * keyBlock is tested first so a null state before any init is never dereferenced; the state
     * test covers a key block that was allocated but whose derivation failed.
     */
    public boolean isInitialized() {
        CipherResult status = this.state;
        return keyBlock != null && status.isSuccess();
    }

    @Override
    public BigInteger getClientRandom() {
        return clientRandom;
    }

    @Override
    public BigInteger getPublicValue() {
        return publicValue;
    }

    byte[] getKeyBlock() {
        return keyBlock;
    }

    // Diffie-Hellman group prime and generator
    private static final BigInteger prime = new BigInteger("167609434410335061345139523764350090260135525329813904557420930309800865859473551531551523800013916573891864789934747039010546328480848979516637673776605610374669426214776197828492691384519453218253702788022233205683635831626913357154941914129985489522629902540768368409482248290641036967659389658897350067939");
    private static final BigInteger generator = new BigInteger("2");

    /**
     * 32 bytes read as a signed BigInteger: 4 time bytes followed by 28 random bytes.
     */
    private final BigInteger clientRandom;
    /**
     * 256 random bits; the only value derived from it and exposed is publicValue.
     */
    private final BigInteger privateExponent;
    private final BigInteger publicValue;

    /**
     * These five arrays are filled by processHandshake in message order and read by the derivation
     * steps.
     */
    private byte[] serverRandom;
    private byte[] serverPublicHex;
    private byte[] signature;
    private byte[] preMasterSecret;
    private byte[] masterSecret;
    private byte[] keyBlock;

    /**
     * Null until init runs; init sets it to UNINITIALIZED and then to the handshake result.
     */
    private CipherResult state;
    private final com.connection.connect.ConnectionParams connection;

    public KeyExchange(com.connection.connect.ConnectionParams connection) {
        super();
        this.connection = connection;
        this.clientRandom = generateClientRandom();
        this.privateExponent = new BigInteger(256, com.connection.auth2.AuthUtils.RANDOM);
        // publicValue = generator^privateExponent mod prime, exposed through getPublicValue.
        this.publicValue = generator.modPow(privateExponent, prime);
    }

    /**
     * Layout: bytes 0..3 hold the current seconds-since-epoch big-endian, and bytes 4..31 hold
     * random bytes.
     */
    private static BigInteger generateClientRandom() {
        final byte[] clientRandom = new byte[32];

        // UNIX Time Coding
        final int timeValue = (int) (System.currentTimeMillis() / 1000);
        // The shifts j = 24, 16, 8, 0 put the most significant byte first.
        for (int i = 0, j = 24; i < 4; i++, j -= 8) {
            clientRandom[i] = (byte) ((timeValue >> j) & 0xff);
        }

        // random bytes
        final byte[] workingRndMsg = new BigInteger(224, com.connection.auth2.AuthUtils.RANDOM).toByteArray();
        // The byte form of a 224-bit random value is passed through stripLeadingZeros and
        // fitToLength(…, 28) before exactly 28 bytes are copied to offsets 4..31.
        java.lang.System.arraycopy(com.connection.util.BaseUtils.fitToLength(com.connection.auth2.AuthUtils.stripLeadingZeros(workingRndMsg), 28), 0, clientRandom, 4, 28);

        // The byte array is read as two's complement, so a first byte of 0x80 or more gives a
        // negative value.
        return new BigInteger(clientRandom);
    }

    /**
     * State is set to UNINITIALIZED before the call so the finally block never sees null, even if
     * processHandshake throws an unchecked exception. Calling init again re-parses the message and
     * re-derives every secret.
     */
    @Override
    public CipherResult init(final String serverData) {
        state = CipherResult.UNINITIALIZED;
        try {
            state = processHandshake(serverData);
        } finally {
            if (state.isSuccess()) {
                com.connection.util.AppLog.info("CipherContext initialization successed.");
            } else {
                com.connection.util.AppLog.info("CipherContext initialization failed.");
            }
        }
        return state;
    }

    /**
     * Tokens are read in a fixed order, so a missing token throws NoSuchElementException and a bad
     * count throws NumberFormatException; both are caught and give FAILURE. A chain-validation
     * failure is returned unchanged so it can carry a certificate status.
     */
    private CipherResult processHandshake(final String serverMessage) {
        try {
            // process header
            final StringTokenizer tok = new StringTokenizer(serverMessage, com.connection.message.MessageHeader.SEPARATOR);
            serverRandom = com.connection.util.BaseUtils.decodeBase64(tok.nextToken());
            serverPublicHex = com.connection.util.BaseUtils.decodeBase64(tok.nextToken());
            signature = com.connection.util.BaseUtils.decodeBase64(tok.nextToken());

            // The number of Base64 DER certificate tokens that follow, leaf first.
            final int certCount = Integer.parseInt(tok.nextToken());

            // read certificates
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final List<X509Certificate> chain = new ArrayList<X509Certificate>(certCount);

            for (int i = 0; i < certCount; i++) {
                final byte[] oneCert = com.connection.util.BaseUtils.decodeBase64(tok.nextToken());
                chain.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream(oneCert)));
            }

            // process the cert chain
            final CipherResult validateResult = validateCertChain(chain);
            if (!validateResult.isSuccess()) {
                return validateResult;
            }
        } catch (Exception ex) {
            com.connection.util.AppLog.warn("CipherContext error while initialization from msg: " + ex.getMessage());
            return CipherResult.FAILURE;
        }

        // The order is required: the pre-master secret needs the server public value, the master
        // secret needs the pre-master secret, and the key block needs the master secret.
        if (!generatePreMasterSecret()) {
            com.connection.util.AppLog.error("CipherContext error while initialization from msg: generatePreMasterSecret");
            return CipherResult.FAILURE;
        }

        masterSecret = new byte[48];
        if (!generateMasterSecret(masterSecret)) {
            com.connection.util.AppLog.error("CipherContext error while initialization from msg: generateMasterSecret");
            return CipherResult.FAILURE;
        }

        // 104 = 2×16 AES keys + 2×16 IVs + 2×20 MAC keys, matching the offsets AesMessageCipher
        // reads.
        keyBlock = new byte[104];
        if (!generateKeyBlock(keyBlock)) {
            com.connection.util.AppLog.error("CipherContext error while initialization from msg: generateKeyBlock");
            return CipherResult.FAILURE;
        }

        return CipherResult.SUCCESS;
    }

    private boolean generatePreMasterSecret() {
        // Converting to hex and parsing base 16 reads the bytes as an unsigned big-endian number.
        final BigInteger serverPublic = new BigInteger(com.connection.util.ByteCipher.bytesToHex(serverPublicHex), 16);
        // Shared value = serverPublic^privateExponent mod prime; dropping leading zeros removes
        // any sign byte added by toByteArray.
        preMasterSecret = com.connection.auth2.AuthUtils.stripLeadingZeros(serverPublic.modPow(privateExponent, prime).toByteArray());
        return true;
    }

    /**
     * Checks run in a fixed order and the first failure returns: non-empty chain, signature with
     * the leaf key, at least three certificates, leaf validity dates, issuer names, leaf signed by
     * the second certificate, then a PKIX path to the last certificate.
     */
    private CipherResult validateCertChain(final List<X509Certificate> certs) {
        final int n = certs.size();
        // An empty chain fails before any certificate is indexed.
        if (0 == n) {
            return CipherResult.FAILURE;
        }

        // Logging only; it does not affect the result.
        for (int i = 0; i < n; i++) {
            X509Certificate x = certs.get(i);
            com.connection.util.AppLog.info("cert #" + i + " subject:" + x.getSubjectX500Principal().getName()
                    + "\tissuer:" + x.getIssuerX500Principal().getName()
                    + "\tnotBefore:" + formatTimestamp(x.getNotBefore())
                    + "\tnotAfter:" + formatTimestamp(x.getNotAfter()));
        }

        // check server signature
        try {
            // Uses the leaf's public key, and any exception here gives FAILURE.
            final Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(certs.get(0).getPublicKey());
            sig.verify(signature);
        } catch (Exception e) {
            com.connection.util.AppLog.error("signature verification failed: " + e.getMessage());
            return CipherResult.FAILURE;
        }

        // check chain length
        if (n < 3) {
            // Later steps index certificates 0, 1 and n-1 and need a non-empty path between the
            // leaf and the anchor, which takes at least three certificates.
            com.connection.util.AppLog.error("Error: too short cert chain");
            return CipherResult.FAILURE;
        }

        // check leaf cert time validity
        final com.connection.cert.CertificateStatus certstatus = com.connection.cert.CertificateStatus.checkCertificate(certs.get(0));
        com.connection.util.AppLog.info("Current time is: " + formatTimestamp(new Date()));
        // A non-OK status is returned via fromStatus so the caller can tell not-yet-valid from
        // expired.
        if (certstatus != com.connection.cert.CertificateStatus.OK) {
            if (certstatus == com.connection.cert.CertificateStatus.NOT_YET_VALID) {
                com.connection.util.AppLog.error("Error: first cert is not yet valid");
            } else if (certstatus == com.connection.cert.CertificateStatus.EXPIRED) {
                com.connection.util.AppLog.error("Error: first cert is expired");
            }
            return CipherResult.fromStatus(certstatus);
        }

        // check issuer
        StringBuilder errorBuffer = new StringBuilder();
        // check the issuer of the first and the second cert:
        final boolean switchingToDemo = connection.isQaConman();

        // A QA connection accepts only TEST names. Otherwise PROD is tried first and then TEST. A
        // TEST pass clears the PROD error, so either environment is accepted, and two failures are
        // joined with ";".
        if (switchingToDemo) {
            com.connection.util.AppLog.logWithFlag("CipherAlgorithm.validateCerts: expects connect to QA-conman:" + connection.getAddress(), true);
            String validationProfile = checkIssuer(certs, Environment.TEST);

            if (validationProfile != null) {
                errorBuffer.append(validationProfile);
            }
        } else {
            String validationResult = checkIssuer(certs, Environment.PROD);

            if (validationResult != null) {
                errorBuffer.append(validationResult);

                // try TEST
                String simulatedCheck = checkIssuer(certs, Environment.TEST);
                if (simulatedCheck != null) {
                    if (errorBuffer.length() > 0) {
                        errorBuffer.append(";");
                    }
                    errorBuffer.append(simulatedCheck);
                } else {
                    errorBuffer.setLength(0);

                }
            }
        }

        if (errorBuffer.length() > 0) {
            com.connection.util.AppLog.error("Error: " + errorBuffer);
            return CipherResult.FAILURE;
        } else {

            // check signature of the first by the second
            try {
                // The leaf is checked here on its own, because the PKIX path below starts at the
                // second certificate.
                certs.get(0).verify(certs.get(1).getPublicKey());
            } catch (Exception e) {
                com.connection.util.AppLog.error("Error: first was not signed with second: " + e.getMessage());
                return CipherResult.FAILURE;
            }

            // verify cert chain
            try {
                final CertificateFactory cf = CertificateFactory.getInstance("X.509");
                // get working chain
                final List<X509Certificate> workingChain = certs.subList(1, n);
                // drop the anchor, keep target-first order
                final List<X509Certificate> revertedChain = new ArrayList<X509Certificate>();
                // Copies every element of the sublist except the last; for n = 4 the path is
                // certificates 1 and 2, and certificate 3 becomes the anchor.
                for (int i = 0; i <= workingChain.size() - 2; i++) {
                    revertedChain.add(workingChain.get(i));
                }
                final CertPath cp = cf.generateCertPath(revertedChain);

                // The anchor is the last certificate of the server's own chain.
                X509Certificate trustedCert = certs.get(n - 1);
                final TrustAnchor ta = new TrustAnchor(trustedCert, null);
                final PKIXParameters validatorParams = new PKIXParameters(Collections.singleton(ta));
                // With revocation off, PKIX checks only signatures, validity and constraints along
                // the path.
                validatorParams.setRevocationEnabled(false);
                final CertPathValidator cpv = CertPathValidator.getInstance("PKIX");
                cpv.validate(cp, validatorParams);
            } catch (Exception e) {
                com.connection.util.AppLog.error("Error: chain verification failed: " + e.getMessage());
                return CipherResult.FAILURE;
            }

            return CipherResult.SUCCESS;
        }

    }

    /**
     * Returns null when the names fit env, or else the first error text found. The leaf issuer
     * must start with env's issuer prefix. For TEST, the leaf subject must also start with the
     * subject prefix. The second certificate's subject must start with the issuer prefix as well.
     */
    private static String checkIssuer(final List<X509Certificate> certs, final Environment env) {
        String validationError = null;
        X509Certificate cert1 = certs.get(0);
        String firstIssuer = cert1.getIssuerDN().getName();

        final String issuerPrefix = env.getIssuerPrefix();
        if (!firstIssuer.startsWith(issuerPrefix)) {
            return String.format("the first cert '%s' is NOT %s cert",
                    firstIssuer, env.getLabel());
        }

        // for TEST the subject DN of the first cert is checked as well
        if (env == Environment.TEST) {
            String subjectDN = cert1.getSubjectDN().getName();
            final String limit = env.getSubjectPrefix();
            if ((subjectDN != null) && (limit != null)) {
                if (!subjectDN.startsWith(limit)) {
                    return String.format("the first '%s' cert(Subj DN)='%s' is invalid ", env.getLabel(), subjectDN);
                }
            }
        }

        X509Certificate cert2 = certs.get(1);
        // The second certificate's subject is compared, since it should name the leaf's issuer.
        String secondIssuer = cert2.getSubjectDN().getName();
        if (!secondIssuer.startsWith(issuerPrefix)) {
            String fault;
            // The prefix of the other environment, used only to word the error as a
            // test/production mix.
            final String otherLimit = env == Environment.TEST ? Environment.PROD.getIssuerPrefix() : Environment.TEST.getIssuerPrefix();
            if (secondIssuer.startsWith(otherLimit)) {
                fault = String.format("the second cert '%s' is invalid (NOT %s): test and production mixed", secondIssuer, env.getLabel());

            } else {

                fault = String.format("the second cert '%s' is invalid (NOT %s)", secondIssuer, env.getLabel());
            }
            return fault;
        }

        return validationError;
    }

    /**
     * Builds log text: the pattern yyyyMMdd-HH:mm:ss followed by the zone ID in parentheses.
     */
    private static String formatTimestamp(Date date) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HH:mm:ss");
        Calendar calendar = Calendar.getInstance();
        TimeZone tz = TimeZone.getTimeZone("Europe/London");
        calendar.setTimeZone(tz);
        calendar.setTime(date);
        return sdf.format(calendar.getTime()) + "(" + tz.getID() + ")";
    }

    /**
     * Fills 48 bytes from the PRF over the pre-master secret, with "master secret" as the label
     * and client random then server random, 32 bytes each, as the seed.
     */
    private boolean generateMasterSecret(final byte[] res) {
        final byte[] label = "master secret".getBytes();
        final byte[] seed1 = com.connection.util.BaseUtils.fitToLength(com.connection.auth2.AuthUtils.stripLeadingZeros(clientRandom.toByteArray()), 32);
        final byte[] seed2 = com.connection.util.BaseUtils.fitToLength(serverRandom, 32);

        return tlsPrf(preMasterSecret, label, seed1, seed2, res);
    }

    /**
     * Same seed order as the master secret, but keyed by the master secret and labelled "key
     * expansion".
     */
    private boolean generateKeyBlock(final byte[] res) {
        final byte[] label = "key expansion".getBytes();
        final byte[] seed1 = com.connection.util.BaseUtils.fitToLength(com.connection.auth2.AuthUtils.stripLeadingZeros(clientRandom.toByteArray()), 32);
        final byte[] seed2 = com.connection.util.BaseUtils.fitToLength(serverRandom, 32);
        return tlsPrf(masterSecret, label, seed1, seed2, res);
    }

    /**
     * The two halves overlap by one byte when the secret length is odd: a 129-byte secret gives
     * lookupKeyLength 64 and secLength 65, so MD5 uses bytes 0..64 and SHA1 uses bytes 64..128.
     * Output is XORed in place, so it must start zeroed; both callers pass fresh arrays.
     */
    private static boolean tlsPrf(final byte[] secret, final byte[] label, final byte[] seed1, final byte[] seed2, final byte[] output) {
        try {
            final MessageDigest[] mdArray = new MessageDigest[2];
            mdArray[0] = MessageDigest.getInstance("MD5");
            mdArray[1] = MessageDigest.getInstance("SHA1");

            final int lookupKeyLength = secret.length / 2;

            final byte[] result = new byte[output.length];

            for (int i = 0; i < 2; i++) {
                final int secLength = lookupKeyLength + (secret.length & 1);
                final byte[] sec = new byte[secLength];
                java.lang.System.arraycopy(secret, i * lookupKeyLength, sec, 0, secLength);

                if (!pHash(mdArray[i], sec, label, seed1, seed2, result)) {
                    return false; // indicates error
                }

                // pHash fills all of result on each pass, so reusing the array for the second hash
                // leaves no stale bytes.
                for (int j = 0; j < output.length; j++) {
                    output[j] ^= result[j];
                }
            }

            return true;

        } catch (NoSuchAlgorithmException ex) {
            // ignore
        }

        return false;
    }

    /**
     * Maps the digest name to its HMAC and throws for any other digest; the key is tagged with the
     * Mac's own algorithm name.
     */
    private static Mac createHmac(final MessageDigest digest, final byte[] secret) throws Exception {
        final Mac mac;

        if ("MD5".equals(digest.getAlgorithm())) {
            mac = Mac.getInstance("HMACMD5");
        } else if ("SHA1".equals(digest.getAlgorithm())) {
            mac = Mac.getInstance("HMACSHA1");
        } else {
            throw new Exception("Unexected digest algorithm:" + digest.getAlgorithm());
        }
        // init the HMac object with the secret
        mac.init(new SecretKeySpec(secret, mac.getAlgorithm()));
        return mac;
    }

    /**
     * A(0) is label+seed1+seed2, and A(i+1) = HMAC(A(i)). Each round appends
     * HMAC(A(i)+label+seeds) until the last partial chunk. For 104 bytes, MD5 writes 6×16 = 96
     * bytes plus a final 8, and SHA1 writes 5×20 = 100 bytes plus a final 4.
     */
    private static boolean pHash(final MessageDigest digest, final byte[] secret, final byte[] label, final byte[] seed1, final byte[] seed2, final byte[] output) {
        try {
            if (digest == null || com.connection.util.BaseUtils.isEmpty((Object) output)) {
                return false; // indicates error
            }

            final int digestLength = digest.getDigestLength();
            int total = output.length;

            Mac mac1 = createHmac(digest, secret);
            createHmac(digest, secret);

            int offset = 0;

            // A(1) = HMAC_hash(secret, A(0))
            mac1.update(label);
            mac1.update(seed1);
            mac1.update(seed2);
            byte[] buf = mac1.doFinal();
            int buflen = buf.length;

            do {
                // init hmac with secret
                mac1 = createHmac(digest, secret);

                // buf contains the current value A(x)
                mac1.update(buf, 0, buflen);
                // mac2 sees only A(x), so its result is the next A value, computed alongside mac1.
                final Mac mac2 = createHmac(digest, secret);
                mac2.update(buf, 0, buflen);

                mac1.update(label);
                mac1.update(seed1);
                mac1.update(seed2);
                // The else branch copies only the remaining total bytes and ends the loop, which
                // also covers total equal to the digest length.
                if (total > digestLength) {
                    // P_hash(secret, A_n + seed)
                    final byte[] hmacResultArray = mac1.doFinal();
                    buflen = hmacResultArray.length;
                    java.lang.System.arraycopy(hmacResultArray, 0, output, offset, buflen);
                    // update position in the output array and remaining
                    // length
                    offset += buflen;

                    total -= buflen;

                    // calculate value A
                    buf = mac2.doFinal();
                    buflen = buf.length;

                } else {
                    final byte[] hmacResultArray = mac1.doFinal();
                    java.lang.System.arraycopy(hmacResultArray, 0, output, offset, total);
                    break;
                }

            } while (true);

            return true; // indicates success
        } catch (Exception ex) {
            // ignoring
        }

        return false; // indicates error
    }

    /**
     * Each constant supplies DN prefixes that include the trailing comma, so only a whole CN value
     * matches; only TEST's subject prefix is checked by checkIssuer.
     */
    private static enum Environment {

        PROD {
                    @Override
                    public String getLabel() {
                        return "PROD";
                    }

                    @Override
                    public String getIssuerPrefix() {
                        return "CN=live.gateway.example,";
                    }

                    @Override
                    public String getSubjectPrefix() {
                        return "CN=client.gateway.example,";
                    }

                },
        TEST {
                    @Override
                    public String getLabel() {
                        return "TEST";
                    }

                    @Override
                    public String getIssuerPrefix() {
                        return "CN=staging.gateway.example,";
                    }

                    @Override
                    public String getSubjectPrefix() {
                        return "CN=client.gateway.example,";
                    }
                };

        public abstract String getLabel();

        public abstract String getIssuerPrefix();

        public abstract String getSubjectPrefix();

    }
}
