package pricing;

import contract.ComboContract;

/**
 * Cache of records shared between screens. Its records are marked shared, so they are
 * subscribed through this cache instead of the screen's own.
 */
public class SharedRecordCache extends MarketRecordCache {
    @Override
    protected MarketRecord createRecord(ComboContract lookup) {
        MarketRecord record = super.createRecord(lookup);
        record.setShared(true);
        return record;
    }
}
