package forms;

import java.util.List;
import java.util.Map;

/**
 * Receives a loaded form, its items grouped by section name, or why it could not be loaded.
 */
public interface FormCallback {
    void onLoaded(Map<String, List<FormItem>> formData);

    void onFailed(String errorMessage);
}
