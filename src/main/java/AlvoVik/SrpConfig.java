/*
 * Holds SRP parameters and session values for one exchange. Every field is stored as the result of
 * store.getPrefValue and read back through store.getMappedValue, so the ApiLogger given to the
 * constructor handles each value in both directions. The constructor fills key size, prime,
 * generator, hash algorithm and multiplier from SrpDefaults; the remaining fields stay null until
 * their setters run. BigInteger-valued properties are kept as hex text and parsed with radix 16 on
 * each read.
 */
package AlvoVik;

import java.math.BigInteger;

public final class SrpConfig
{
    /**
     * These static fields are not final, so reassigning one changes the defaults for every
     * SrpConfig created afterwards.
     */
    static class SrpDefaults
    {
        static int keySizeBits = 2048;
        static String prime = "d4c7f8a2b32c11b8fba9581ec4ba4f1b04215642ef7355e37c0fc0443ef756ea2c6b8eeb755a1c723027663caa265ef785b8ff6a9b35227a52d86633dbdfca43";
        static String generator = "2";
        static String hashAlgorithm = "SHA-1";
        static String multiplier = "6";

        static String getPrime() {
            return prime;
        }

        static String getGenerator() {
            return generator;
        }
    };

    private String salt;
    private String verifier;
    private String identity;
    private String prime;
    private String generator;
    private String keySize;
    private String hashAlgorithm;
    private String multiplier;
    private String clientPublic;
    private String serverPublic;
    private String clientProof;
    private String clientPrivate;
    private String serverPrivate;
    private String sessionSecret;
    private String serverProof;
    private ApiLogger store;

    public String getPrime()
    {
        return store.getMappedValue(prime);
    }

    public void setPrime(final String value)
    {
        prime = store.getPrefValue(value);
    }

    public String getGenerator()
    {
        return store.getMappedValue(generator);
    }

    public void setGenerator(final String value)
    {
        generator = store.getPrefValue(value);
    }

    public String getHashAlgorithm()
    {
        return store.getMappedValue(hashAlgorithm);
    }

    public void setHashAlgorithm(final String value)
    {
        hashAlgorithm = store.getPrefValue(value);
    }

    public String getMultiplier()
    {
        return store.getMappedValue(multiplier);
    }

    public void setMultiplier(final String value)
    {
        multiplier = store.getPrefValue(value);
    }

    public String getSalt()
    {
        return store.getMappedValue(salt);
    }

    public void setSalt(final String value)
    {
        salt = store.getPrefValue(value);
    }

    public String getVerifier()
    {
        return store.getMappedValue(verifier);
    }

    public void setVerifier(final String value)
    {
        verifier = store.getPrefValue(value);
    }

    /**
     * If the mapped text is not valid hex, new BigInteger throws NumberFormatException.
     */
    public BigInteger getClientPublic()
    {
        return new BigInteger(store.getMappedValue(clientPublic), 16);
    }

    public void setClientPublic(final BigInteger value)
    {
        // value.toString(16) gives lowercase hex with no leading zeros and a minus sign for
        // negatives; for example, 255 is stored as "ff".
        clientPublic = store.getPrefValue(value.toString(16));
    }

    public BigInteger getServerPublic()
    {
        return new BigInteger(store.getMappedValue(serverPublic), 16);
    }

    public void setServerPublic(final BigInteger value)
    {
        serverPublic = store.getPrefValue(value.toString(16));
    }

    public String getClientProof()
    {
        return store.getMappedValue(clientProof);
    }

    public void setClientProof(final String value)
    {
        clientProof = store.getPrefValue(value);
    }

    public BigInteger getClientPrivate()
    {
        return new BigInteger(store.getMappedValue(clientPrivate), 16);
    }

    public void setClientPrivate(final BigInteger value)
    {
        clientPrivate = store.getPrefValue(value.toString(16));
    }

    public BigInteger getServerPrivate()
    {
        return new BigInteger(store.getMappedValue(serverPrivate), 16);
    }

    public void setServerPrivate(final BigInteger value)
    {
        serverPrivate = store.getPrefValue(value.toString(16));
    }

    public BigInteger getSessionSecret()
    {
        return new BigInteger(store.getMappedValue(sessionSecret), 16);
    }

    public void setSessionSecret(final BigInteger value)
    {
        sessionSecret = store.getPrefValue(value.toString(16));
    }

    public String getServerProof()
    {
        return store.getMappedValue(serverProof);
    }

    public String getIdentity()
    {
        return store.getMappedValue(identity);
    }

    public void setIdentity(final String value)
    {
        identity = store.getPrefValue(value);
    }

    /**
     * st must be non-null, because every accessor goes through it, including the default setters
     * called here.
     */
    SrpConfig(ApiLogger st)
    {
        super();

        store = st;

        keySize = store.getPrefValue(String.valueOf(SrpDefaults.keySizeBits)); // Set to the default
        // Defaults go through the setters, so they pass through store.getPrefValue just like
        // values set later.
        setPrime(SrpDefaults.prime); // Set to the default
        setGenerator(SrpDefaults.generator); // Set to the default
        setHashAlgorithm(SrpDefaults.hashAlgorithm); // Set to the default
        setMultiplier(SrpDefaults.multiplier); // Set to the default
    }
}
