package app;

public abstract class DeviceIdentity
{
    public abstract void refresh();

    public abstract String getImei();

    private static DeviceIdentity instance;

    public static DeviceIdentity getInstance()
    {
        return instance;
    }

    protected static void setInstance(DeviceIdentity instance)
    {
        DeviceIdentity.instance = instance;
    }

    public abstract String getModel();

    public abstract String getManufacturer();

    public abstract String getOsVersion();

    public abstract boolean isRooted();

    public abstract String getDeviceModel();

    public abstract String getDeviceManufacturer();

    public abstract String getAndroidId();

    public abstract String getScreenSize();

    public abstract String getBrand();

    public abstract String getSerial();

    public abstract String getHardwareId();

    public abstract boolean isNetworkConnected();

    public abstract boolean isSimulator();

    public abstract String getDeviceType();

    public String deviceId()
    {
        return getHardwareId();
    }

    /**
     * The tag the login names this device by: manufacturer and model, e.g. "Acme X1".
     */
    public String deviceTag()
    {
        return StringUtils.concat(LogUtils.nullToEmpty(getManufacturer()), " ", LogUtils.nullToEmpty(getModel())).trim();
    }

    /**
     * A rooted device runs in limited mode: data of the session is not kept off the device unless
     * the user accepted the disclaimer.
     */
    public boolean isLimitedMode()
    {
        return isRooted();
    }

    /**
     * Called when the connection to the server drops; the network state is read again so the log
     * shows it.
     */
    public void onDisconnected()
    {
        refresh();
    }

    /**
     * Debug features are offered only while the network is connected.
     */
    public boolean isDebugDevice()
    {
        return isNetworkConnected();
    }

    /**
     * Joins hardware id and serial with a pipe, e.g. "abc|123"; null unless both are non-empty.
     */
    public String getCompositeId()
    {
        String hardwareId = getHardwareId();
        String serial = getSerial();
        if(LogUtils.isNotEmpty(hardwareId)
            && LogUtils.isNotEmpty(serial))
            return StringUtils.concat(hardwareId, "|", serial);
        return null;
    }

    /**
     * derives a 48 bit address from the given value and formats it as colon separated hex pairs
     */
    public static String formatMacAddress(long mac)
    {
        // Folds the upper bits into the low 48, then clears bit 0 and sets bit 1 before splitting
        // into six bytes, lowest byte first.
        long deenc = ((mac >> 0x10) ^ (0x0000ffffffffffffL & mac)) & 0x0000fffffffffffeL | 0x2L;
        int[] enc = new int[0x6];
        for(int i = 0; i < enc.length; i++)
            enc[i] = (int)(0x00000000000000ff & (deenc >> (i * 8)));
        return formatHexBytes(enc);
    }

    /**
     * converts each byte of the provided array into 2 hex bytes and concatenates them
     * with colons in between where needed. expected to be of length 6.
     */
    protected static String formatHexBytes(int[] b)
    {
        StringBuffer addr = new StringBuffer();
        for(int i = 0; i < 6; i++)
        {
            String digit = Integer.toHexString(b[i]);
            // Pads single-digit values such as 0xa to "0a" so every pair has two characters.
            if(digit.length() == 1)
                digit = "0" + digit;
            else if(digit.length() == 0)
                digit = "00";
            addr.insert(0, digit);
            if(i < 5)
                addr.insert(0, ":");
        }
        return addr.toString();
    }

    /**
     * returns the device id if it has at least 8 characters, otherwise an 8-character hex id
     * derived from <arg>rand</arg>.
     */
    protected static String ensureIdentifier(String deviceId, long rand)
    {
        if(LogUtils.isEmpty(deviceId)
            || deviceId.length() < 8)
            return toHexId(rand);
        else
            return deviceId;
    }

    /**
     * XORs the high and low 32-bit halves into one int and renders it as unsigned hex, for example
     * 0x1_00000003 gives "00000002".
     */
    protected static String toHexId(long random)
    {
        return padHexId(Integer.toHexString((int)(random >> 0x20) ^ (int)(0x00000000ffffffffL & random)));
    }

    private static String padHexId(String id)
    {
        // Left-pads with zeros to 8 characters; longer strings are returned unchanged.
        if(id.length() < 8)
        {
            // pad the string, so that it is a fixed 8 character length.
            int padding = (8 - id.length());
            StringBuffer pad = new StringBuffer();
            for(int i = 0; i < padding; i++)
                pad.append("0");
            pad.append(id);
            id = pad.toString();
        }
        return id;
    }
}
