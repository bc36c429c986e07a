/*
 * Host screen contract AccountDataLogic needs: row store, runnable posting, errors, presenter.
 */
package app.accountdata;

import app.rows.RowModel;
import app.rows.RowProvider;

public interface AccountDataView {
    RowProvider getScreen();

    void post(Runnable runnable);

    void showError(String message);

    RowModel getPresenter();
}
