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


	public boolean hasPipeOptions() {

		return StringUtils.hasPipeField(options);
	}


	@Override
	public String toString() {

		return "PromptRequest [requestID=" + requestId + ", text=" + text + ", options=" + options + ", messageId="
				+ messageId + ", advancedPrompt=" + advancedPrompt + "]";
	}
}
