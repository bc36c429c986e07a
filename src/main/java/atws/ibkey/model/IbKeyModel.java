/*
 * Abstract IB Key model typed by its flow listener; subclasses supply result handling and
 * key-value storing and updating, and only same-package classes can construct it.
 */
package atws.ibkey.model;

import atws.ibkey.model.auth.AuthFlowStateListener;

public abstract class IbKeyModel<C extends AuthFlowStateListener> extends BaseIbKeyModel {

    IbKeyModel(IbKeyModelManager service, String className) {
        super(service, className);
    }

    public abstract void handleResult(C result);

    public abstract void storeValue(String key, String value);

    public abstract void updateValue(String key, String value);

}
