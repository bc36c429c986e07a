/*
 * Details request type; its protected constructor hands PdfRequest a null code.
 */
package app.pdf;

public class PdfStrategyDetailsRequest extends PdfRequest {

    public static String detailsCode = "PD";

    protected PdfStrategyDetailsRequest() {
        super(null);
    }
}
