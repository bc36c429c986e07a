package AlvoVik;

public interface SeamlessListener extends ErrorListener {

    // Result of a Seamless authentication.
    void onResult(boolean result);

}
