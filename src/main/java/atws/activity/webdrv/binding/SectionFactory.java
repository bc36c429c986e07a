/*
 * Built by activities that create the web panel for a section from a request message type;
 * CdSectionWebApp.bind2 accepts a null result.
 */
package atws.activity.webdrv.binding;

import app.net2.ClientRequest;
import atws.activity.performance.PerformanceDetailsWebWrapper;

public interface SectionFactory {
    PerformanceDetailsWebWrapper createSection(ClientRequest.MessageType msg);
}
