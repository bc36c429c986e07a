package atws.activity.contractdetails2;

/**
 * Column of the section editor: each row's cell shows the title of its contract details section,
 * as the section row factory's column shows it.
 */
public class BaseTableAdapter extends CdSectionRowFactory {
}
