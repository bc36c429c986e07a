/*
 * Access to the alert form: title, contract selection, name, email and added conditions.
 */
package atws.shared.activity.alerts;

import atws.shared.activity.options.ContractSelection;

public interface AlertFormView {
  void setTitleResource(int resId);

  void setAlertData(ContractSelection alertData);

  void setName(String value);

  void addCondition(String type, String conditionName, String value);

  String getName();

  String getEmail();
}
