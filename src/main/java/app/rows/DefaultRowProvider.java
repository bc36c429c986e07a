/*
 * Provides a RowList made by a replaceable static factory; setFactory(null) restores the default
 * factory, which builds an empty RowList.
 */
package app.rows;

public class DefaultRowProvider extends RowProvider {
    private static final RowFactory DEFAULT_FACTORY = new RowFactory() {
        @Override
        public RowList create() {
            return new RowList();
        }
    };
    private static RowFactory factory = DEFAULT_FACTORY;
    /**
     * Built when the provider is constructed, so setFactory affects only providers created
     * afterwards.
     */
    private final RowList rows = factory.create();


    public static void setFactory(RowFactory rf) {
        factory = rf == null ? DEFAULT_FACTORY : rf;
    }


    @Override
    public RowList getRows() {
        return rows;
    }

    public interface RowFactory {

        RowList create();
    }
}
