package AlvoVik;

public interface ErrorListener {

    // Notice that an error has occurred.
    void onError(ErrorCode error);

}
