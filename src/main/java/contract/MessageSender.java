package contract;

/**
 * Receives the contracts a mass contract request resolved, or the failure text.
 */
public interface MessageSender {

    void onResponse(TypeGroupSection response);

    void onFail(String errorResponse);

}
