package atws.shared.util;

/**
 * Link classification under the name some callers use; the checks themselves are those of
 * UriLinkHelper (isHttpLink, isFileLink, isAutoHelpLink, isTradingSettingsLink ...).
 */
public class UrlUtils extends UriLinkHelper {
}
