package AlvoVik;

public interface RequestCallback extends ErrorListener {
    /**
     * Receives a single parsed payment request.
     */
    void onRequest(PaymentRequest paymentRequest);
}
