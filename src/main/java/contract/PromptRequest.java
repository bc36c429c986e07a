package contract;

import app.LogUtils;
import app.StringUtils;
import app.order.OrderDetails;
import messages.FixFieldMap;
import messages.Message2;
import messages.MessageProxy;
import messages.Strings;
import messages.core.FixTags;
import pricing.IdRegistry;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class PromptRequest extends Message2 {

	private final List<String> urls = new ArrayList<String>();

	private final List<String> warnings = new ArrayList<String>();

	private final List<String> textParts = new ArrayList<String>();

	private String requestId;

	private String text;

	private String options;

	private String messageId;

	private Boolean advancedPrompt;


	/**
	 * Builds an outgoing reply; the read-side fields and lists stay empty in this form.
	 */
	public PromptRequest(String requestId, String options) {

		super("R");

		addField(FixTags.requestId.field(requestId));
		addField(FixTags.messageOptions.field(options));
	}


	/**
	 * Parses an incoming prompt; the warning, text and url fields are split into their lists.
	 */
	public PromptRequest(MessageProxy msg) {

		super("R");
		FixFieldMap ff = msg.getFields();
		this.requestId = FixTags.requestId.getValue(ff);
		this.text = FixTags.text.get(ff);
		this.options = FixTags.messageOptions.getValue(ff);
		this.messageId = FixTags.warningMessage.get(ff);
		this.advancedPrompt = FixTags.advancedPrompt.get(ff);
		{
			String tmp = FixTags.warningMessage.getValue(msg.getFields());
			if (LogUtils.isNotEmpty(tmp)) {
				// Warnings use the order separator, unlike text and urls.
				List<String> parts = StringUtils.splitToList(tmp, OrderDetails.separator);
				warnings.addAll(parts);
			}
			for (String warn : warnings) {
				// Every warning id is registered as it is parsed.
				IdRegistry.tryRegister(warn);
			}
		}
		{
			if (LogUtils.isNotEmpty(this.text)) {
				List<String> parts = StringUtils.splitToList(text, Strings.LIST_SEPARATOR);
				textParts.addAll(parts);
			}
		}
		{
			String tmp = FixTags.url.getValue(msg.getFields());
			if (LogUtils.isNotEmpty(tmp)) {
				List<String> parts = StringUtils.splitToList(tmp, Strings.LIST_SEPARATOR);
				urls.addAll(parts);
			}
		}
	}


	public PromptRequest(String requestId, String options, int shown) {

		this(requestId, options);
		addField(FixTags.shown.field(shown));
	}


	public String getRequestId() {

		return requestId;
	}


	public String getText() {

		return text;
	}


	public String getOptions() {

		return options;
	}


	public String getMessageId() {

		return messageId;
	}


	public boolean isAdvancedPrompt() {

		// A missing flag counts as false.
		return advancedPrompt != null && advancedPrompt;
	}


	public List<String> getUrls() {

		return urls;
	}


	public List<String> getTextParts() {

		return textParts;
	}


	public List<String> getWarnings() {

		return warnings;
	}


	public List<String> getOptionsList() {

		// Throws when options is null, as it is for outgoing prompts.
		String[] optionArr = options.split(";");
		ArrayList<String> optionList = new ArrayList<String>();
		Collections.addAll(optionList, optionArr);
		return optionList;

	}


	/**
	 * The buttons of the prompt: its options, separated by ';'.
	 */
	public String getButtons() {

		return options;
	}


	/**
	 * The options that carry a pipe field ("value|flag") can be suppressed; their values are
	 * returned in the order of the options.
	 */
	public List<String> getSuppressibleButtons() {

		List<String> result = new ArrayList<String>();
		if (options != null) {
			for (String option : options.split(";")) {
				String[] parts = option.split("\\|");
				if (parts.length > 1) {
					result.add(parts[0]);
				}
			}
		}
		return result;
	}


	/**
	 * The choices the user may tick to stop the prompt coming back: the suppressible buttons.
	 */
	public List<String> getCheckboxes() {

		return getSuppressibleButtons();
	}


	public String getMessage() {

		return text;
	}


	public List<String> getShortMessages() {

		return textParts;
	}


	public List<String> getLongMessages() {

		return warnings;
	}


	/**
	 * The link to the details of the prompt, or null when it has none.
	 */
	public String getDetails() {

		return urls.isEmpty() ? null : urls.get(0);
	}


	/**
	 * A prompt with a message id can be remembered, so it is not asked again.
	 */
	public boolean isRememberable() {

		return LogUtils.isNotEmpty(messageId);
	}


	/**
	 * An advanced prompt shows its remember choice above the buttons.
	 */
	public boolean isRememberableTop() {

		return isAdvancedPrompt();
	}


	public boolean hasPipeOptions() {

		return StringUtils.hasPipeField(options);
	}


	@Override
	public String toString() {

		return "PromptRequest [requestID=" + requestId + ", text=" + text + ", options=" + options + ", messageId="
				+ messageId + ", advancedPrompt=" + advancedPrompt + "]";
	}
}
