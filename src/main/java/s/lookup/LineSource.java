package s.lookup;

import java.util.List;

import app.core.message.AndroidIntroFyi;
import app.core.message.FyiNotification;

/**
 * Loads lines for notifications and reports which key symbols it handles.
 */
public interface LineSource {
    public List<AndroidIntroFyi> load(List<FyiNotification> fyis);
    public boolean accepts(String keySymbol);
    public int count();
}
