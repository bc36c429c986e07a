/*
 * Base alert dialog that hosts a wheel editor: the constructor picks a light or dark non-dimming
 * style, inflates the content, lets the subclass build its wheel into the wheel_editor container,
 * then lays out the buttons from Intent extras. Pressing OK applies the wheel's text and calls
 * afterValueSet. Because createContentView and bindWheelEditor are called from this constructor,
 * subclass overrides run before the subclass's own fields are initialized.
 */
package atws.shared.activity.wheeleditor;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;

import atws.shared.AppResources;
import atws.shared.app.SafeAlertDialog;
import atws.shared.lang.ResourceLookup;
import atws.shared.ui.component.WheelPanel;
import atws.shared.util.ViewUtils;

/**
 * Base class for wheel editor dialogs.
 * 
 */
public abstract class WheelEditorDialog<T> extends SafeAlertDialog {

	/**
	 * Read by setupViews, so it is assigned before that call in the constructor.
	 */
	private final Intent intent;

	public WheelEditorDialog(Context context, Intent intent) {
		super(context, ViewUtils.isDarkTheme() ? AppResources.StyleIds.AppCompatIconDialogDarkNoneDimming : AppResources.StyleIds.AppCompatIconDialogNoneDimming);

		setCanceledOnTouchOutside(true);

		this.intent = intent;

		ViewGroup contentView = createContentView(getContext());
		setView(contentView);

		ViewGroup container = (ViewGroup) contentView.findViewById(AppResources.ViewIds.wheel_editor);
		// The layout from createContentView must include a view with the wheel_editor id, or
		// bindWheelEditor receives null.
		bindWheelEditor(container);
		setupViews(contentView);

		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.gravity = Gravity.CENTER;
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
	}

	protected ViewGroup createContentView(Context context) {
		return (ViewGroup) LayoutInflater.from(context).inflate(AppResources.LayoutIds.wheel_editor_container, null);
	}

	protected abstract WheelPanel<T> getWheelView();
	
	protected abstract void bindWheelEditor(ViewGroup containerView);
	
	protected void setupViews(ViewGroup dialogRootView) {
		Button okButton = (Button) findViewById(AppResources.ViewIds.button_ok);
		okButton.setOnClickListener(okClickListener);
		okButton.setText(ResourceLookup.getString(AppResources.StringRes.SELECT));

		if (intent != null) {
			// Both extras default to true, so a missing extra hides the step buttons and the
			// market data holder; a null intent hides neither.
			boolean hideStepButtons = intent.getBooleanExtra("atws.activity.wheeleditor.hideStepButtons", true);
			if (hideStepButtons) {
				findViewById(AppResources.ViewIds.button_minus).setVisibility(View.GONE);
				findViewById(AppResources.ViewIds.button_plus).setVisibility(View.GONE);
			}

			boolean hasMarketData = intent.getBooleanExtra("atws.activity.wheeleditor.hasMktData", true);
			if (hasMarketData) {
				dialogRootView.findViewById(AppResources.ViewIds.mkt_data_holder).setVisibility(View.GONE);
			}
		}

		RelativeLayout.LayoutParams inputLayoutParams = (RelativeLayout.LayoutParams) findViewById(AppResources.ViewIds.wheel_editor_container).getLayoutParams();
		// A subject of 0 removes the rule, which takes the input out of horizontal centering and
		// lets the OK button sit to its right, centered vertically.
		inputLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		inputLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;

		RelativeLayout.LayoutParams okLayoutParams = (RelativeLayout.LayoutParams) okButton.getLayoutParams();
		okLayoutParams.addRule(RelativeLayout.RIGHT_OF, AppResources.ViewIds.wheel_editor_container);
		okLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 0);
		okLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		okLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 0);
	}

	/**
	 * Field initializers run right after the superclass constructor, so this listener exists when
	 * the constructor body calls setupViews.
	 */
	private final View.OnClickListener okClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			onRefresh();
		}
	};

	private void onRefresh() {
		// The wheel's text is applied before afterValueSet, so subclasses see the applied value.
		getWheelView().applyText();
		afterValueSet();
	}

	@Override
	public void show() {
		super.show();
		// The content view height is adjusted only once the dialog is actually showing.
		if (isShowing()) {
			final View decorView = getContentView();
			final ViewGroup.LayoutParams params = decorView.getLayoutParams();
			params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
		}
	}

	protected abstract void afterValueSet();
}
